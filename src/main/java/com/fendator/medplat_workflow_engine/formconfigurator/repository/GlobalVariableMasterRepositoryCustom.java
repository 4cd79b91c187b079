package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.GlobalVariableResponseDto;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring Data merges this into GlobalVariableMasterRepository through the class with the same name
 * plus the Impl suffix.
 */
@Repository
public interface GlobalVariableMasterRepositoryCustom {

    /**
     * This method is used for retrieve All global Variables
     * <p>
     *
     * @return Return list of Global variables
     */
    List<GlobalVariableResponseDto> retrieveAllGlobalVariables();
}
