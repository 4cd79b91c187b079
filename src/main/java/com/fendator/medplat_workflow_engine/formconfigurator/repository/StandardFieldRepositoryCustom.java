/*
 * Declares a listing of every standard field as DTOs.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormStandardFieldDto;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface StandardFieldRepositoryCustom {
    List<MedplatFormStandardFieldDto> retrieveAllStandardFields();
}
