/*
 * Spring Data repository for MedplatFormDocumentMaster, keyed by Long, with each query derived
 * from its method name.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormDocumentMaster;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DocumentMasterRepository extends JpaRepository<MedplatFormDocumentMaster, Long> {

    /**
     * Returns null when nothing matches, and Spring Data throws if more than one row matches.
     */
    MedplatFormDocumentMaster findByMediaUUIDAndVersionReferenceUUID(UUID mediaUUID, UUID currentFormVersionUUID);


    MedplatFormDocumentMaster findFirstByMediaUUIDAndFileName(UUID mediaUUID, String fileName);


    List<MedplatFormDocumentMaster> findByVersionReferenceUUID(UUID currentFormVersionUUID);


    boolean existsByFileName(String fileName);
}
