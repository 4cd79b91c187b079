/*
 * JPA repository for mappings between a form and a destination server, keyed by UUID. Its one
 * finder returns every mapping for a form code and destination server code, as a list that may be
 * empty.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormServerSyncVersionMapMaster;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MedplatFormServerSyncVersionMapMasterRepository extends JpaRepository<MedplatFormServerSyncVersionMapMaster, UUID> {

    List<MedplatFormServerSyncVersionMapMaster> findByFormCodeAndDestinationServerCode(String formCode, String destinationServerCode);
}
