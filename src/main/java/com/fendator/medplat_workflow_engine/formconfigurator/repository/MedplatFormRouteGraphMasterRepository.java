/*
 * JPA repository for route graph edges that link a source form code and version history to a
 * destination form code. It also carries the latest-version query from
 * MedplatFormRouteGraphMasterRepositoryCustom.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormRouteGraphMaster;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MedplatFormRouteGraphMasterRepository extends JpaRepository<MedplatFormRouteGraphMaster, UUID>, MedplatFormRouteGraphMasterRepositoryCustom {

    List<MedplatFormRouteGraphMaster> findBySourceFormCodeAndSourceVersionHistoryUUID(String sourceFormCode, UUID sourceVersionHistoryUUID);

    List<MedplatFormRouteGraphMaster> findBySourceVersionHistoryUUID(UUID sourceVersionHistoryUUID);

    /**
     * Matches on the destination code alone, so edges from every source version are returned.
     */
    List<MedplatFormRouteGraphMaster> findByDestinationFormCode(String destinationFormCode);
}
