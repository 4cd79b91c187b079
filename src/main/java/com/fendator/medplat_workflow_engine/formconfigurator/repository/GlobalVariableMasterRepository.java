/*
 * Spring Data repository for global variables that adds case-insensitive name lookups to the CRUD
 * methods and also exposes retrieveAllGlobalVariables through the custom fragment that
 * GlobalVariableMasterRepositoryImpl implements.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatMasterGlobalVariables;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface GlobalVariableMasterRepository extends JpaRepository<MedplatMasterGlobalVariables, UUID>, GlobalVariableMasterRepositoryCustom {

    boolean existsByVariableNameIgnoreCase(String variableName);

    List<MedplatMasterGlobalVariables> findByVariableNameContainingIgnoreCase(String variableName);

}
