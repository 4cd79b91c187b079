/*
 * Declares a lookup of route edges limited to each form's latest published version.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormRouteGraphMaster;

import java.util.List;

public interface MedplatFormRouteGraphMasterRepositoryCustom {
    List<MedplatFormRouteGraphMaster> retrieveAllByLatestVersions();
}
