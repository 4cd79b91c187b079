package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormDocumentBucket;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Looks up rows by media UUID and file name. findFirst returns one arbitrary row when several
 * share both values.
 */
public interface MedplatFormDocumentBucketRepository extends JpaRepository<MedplatFormDocumentBucket, UUID> {

    MedplatFormDocumentBucket findFirstByMediaUUIDAndFileName(UUID mediaUUID, String fileName);

    /**
     * Checks the file name alone, across all media.
     */
    boolean existsByFileName(String fileName);
}
