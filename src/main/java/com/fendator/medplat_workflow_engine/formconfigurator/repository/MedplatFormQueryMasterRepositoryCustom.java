/*
 * Declares two plain-SQL lookups, implemented in MedplatFormQueryMasterRepositoryImpl: query codes
 * per version history, and current version history UUIDs per form code.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormConfigurationDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormQueryMasterDto;

import java.util.List;
import java.util.UUID;

public interface MedplatFormQueryMasterRepositoryCustom {
    List<MedplatFormQueryMasterDto> getAssignedQueriesToUser(List<UUID> versionHistoryUuidList);

    List<MedplatFormConfigurationDto> getAssignedFormsToUser(List<String> uniqueFormCode);
}
