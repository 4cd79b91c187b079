/*
 * Declares one operation with no result, keyed by a form version history UUID.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service;

import java.util.UUID;

public interface FormTableExtractionService {

    void updateTablesAttachedForVersion(UUID versionHistoryUuid);
}
