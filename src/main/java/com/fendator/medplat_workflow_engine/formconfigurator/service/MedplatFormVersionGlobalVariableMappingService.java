/*
 * Declares syncing a form version's global variable mappings with its formVm.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service;

import java.util.UUID;

public interface MedplatFormVersionGlobalVariableMappingService {

    void syncFormGlobalVariableMapping(UUID versionHistoryUuid, String formVm);
}
