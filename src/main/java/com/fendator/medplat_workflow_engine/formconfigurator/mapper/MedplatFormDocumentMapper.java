/*
 * Builds the rows that link uploaded files to form versions: a bucket row describes one stored
 * file, and a relation row ties a bucket's media UUID to a version reference UUID. bucketToDto
 * combines a bucket with a version reference for a response, and duplicateRelWithNewVersion points
 * each relation at another version while reusing the same buckets, so no bucket row is duplicated.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.mapper;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormDocumentDto;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormDocumentBucket;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormDocumentRel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Builds document bucket and relation rows and turns a bucket into a DTO. A copied relation has
 * no id, so the database gives it a new one.
 */
public class MedplatFormDocumentMapper {

    private MedplatFormDocumentMapper() {
    }

    /**
     * A new bucket row with a new media UUID.
     */
    public static MedplatFormDocumentBucket bucketEntityMaker(String fileName, String fileNameTh, String extension,
                                                              String actualFileName, Integer moduleId) {
        MedplatFormDocumentBucket bucket = new MedplatFormDocumentBucket();
        // The media UUID is what relations point to; it is made here, not taken from the caller,
        // so two uploads of the same file get separate buckets.
        bucket.setMediaUUID(UUID.randomUUID());
        bucket.setFileName(fileName);
        bucket.setFileNameTh(fileNameTh);
        bucket.setExtension(extension);
        bucket.setActualFileName(actualFileName);
        bucket.setModuleId(moduleId);
        return bucket;
    }

    /**
     * Used both for a fresh link and for each copy in duplicateRelWithNewVersion.
     */
    public static MedplatFormDocumentRel relEntityMaker(UUID bucketMediaUUID, UUID versionReferenceUUID) {
        MedplatFormDocumentRel rel = new MedplatFormDocumentRel();
        rel.setBucketMediaUUID(bucketMediaUUID);
        rel.setVersionReferenceUUID(versionReferenceUUID);
        return rel;
    }

    /**
     * The version reference comes from the caller, not the bucket, so the same bucket can be
     * reported under any version it is linked to.
     */
    public static MedplatFormDocumentDto bucketToDto(MedplatFormDocumentBucket bucket, UUID versionReferenceUUID) {
        MedplatFormDocumentDto dto = new MedplatFormDocumentDto();
        dto.setMediaUUID(bucket.getMediaUUID());
        dto.setVersionReferenceUUID(versionReferenceUUID);
        dto.setFileName(bucket.getFileName());
        dto.setFileNameTh(bucket.getFileNameTh());
        dto.setExtension(bucket.getExtension());
        dto.setActualFileName(bucket.getActualFileName());
        dto.setModuleId(bucket.getModuleId());
        dto.setModifiedOn(bucket.getModifiedOn());
        return dto;
    }

    public static List<MedplatFormDocumentRel> duplicateRelWithNewVersion(List<MedplatFormDocumentRel> rels,
                                                                         UUID versionReferenceUUID) {
        List<MedplatFormDocumentRel> copies = new ArrayList<>();
        if (rels == null) {
            return copies;
        }
        // Example: two relations on version V1 copied to V2 give two new relations on V2 pointing
        // at the same two buckets; the originals are left unchanged.
        for (MedplatFormDocumentRel rel : rels) {
            copies.add(relEntityMaker(rel.getBucketMediaUUID(), versionReferenceUUID));
        }
        return copies;
    }
}
