/*
 * Spring Data JPA repository for form document relation rows keyed by a Long id. It finds every
 * relation for one version reference UUID, or the single row matching both a bucket media UUID and
 * a version reference UUID.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormDocumentRel;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MedplatFormDocumentRelRepository extends JpaRepository<MedplatFormDocumentRel, Long> {
    
    List<MedplatFormDocumentRel> findByVersionReferenceUUID(UUID versionReferenceUUID);
    
    /**
     * Returns null when nothing matches; if more than one row matches, Spring Data throws instead
     * of picking one.
     */
    MedplatFormDocumentRel findByBucketMediaUUIDAndVersionReferenceUUID(UUID bucketMediaUUID, UUID versionReferenceUUID);
}
