/*
 * Declares a lookup from a version history UUID to its form master UUID and form code.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormConfigurationDto;

import java.util.UUID;

public interface MedplatFormVersionHistoryRepositoryCustom {

    MedplatFormConfigurationDto getMedplatFormUUIDByVersionHistoryUUID(UUID uuid);
}
