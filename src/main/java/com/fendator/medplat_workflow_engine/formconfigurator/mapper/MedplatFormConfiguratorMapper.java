/*
 * Turns incoming query DTOs into entities and clones stored queries onto a new version, or onto a
 * new form and version. Both clone methods loop through copyQuery, which sets fresh identity and
 * version fields and copies every other column as it is; they differ only in whether each copy
 * keeps its original's form master UUID or gets the given one. A null list gives an empty list in
 * all three public methods, so a caller can save the result without a check.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.mapper;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormQueryMasterDto;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormQueryType;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormQueryMaster;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Converts form queries between DTO and entity and copies them to another version. Every copy
 * gets a new UUID, because saving an entity with an existing UUID would overwrite the original.
 */
public class MedplatFormConfiguratorMapper {

    private MedplatFormConfiguratorMapper() {
    }

    /**
     * A DTO without a UUID gets a new one.
     */
    public static List<MedplatFormQueryMaster> convertMedplatFormQueryMasterDtoToMedplatFormQueryMaster(
            List<MedplatFormQueryMasterDto> medplatFormQueryMasterDtos) {
        List<MedplatFormQueryMaster> medplatFormQueryMasters = new ArrayList<>();
        if (medplatFormQueryMasterDtos == null) {
            return medplatFormQueryMasters;
        }
        // The returned list keeps the order of the DTOs.
        for (MedplatFormQueryMasterDto dto : medplatFormQueryMasterDtos) {
            MedplatFormQueryMaster entity = new MedplatFormQueryMaster();
            // Keeping a given UUID means saving the entity updates that existing row; only DTOs
            // without a UUID become new rows.
            entity.setUuid(dto.getUuid() != null ? dto.getUuid() : UUID.randomUUID());
            entity.setFormMasterUuid(dto.getFormMasterUuid());
            entity.setFormVersionHistoryUuid(dto.getFormVersionHistoryUuid());
            entity.setVersion(dto.getVersion());
            entity.setValue(dto.getValue());
            entity.setQueryCode(dto.getQueryCode());
            entity.setQuery(dto.getQuery());
            entity.setQueryMobile(dto.getQueryMobile());
            entity.setParams(dto.getParams());
            entity.setParamsMobile(dto.getParamsMobile());
            entity.setIsPagination(dto.getIsPagination());
            // valueOf needs the exact constant name: "FORM_QUERY" maps, while "form_query" or any
            // unknown text throws IllegalArgumentException; a null type stays null.
            entity.setQueryType(dto.getQueryType() != null ? FormQueryType.valueOf(dto.getQueryType()) : null);
            entity.setQueryColumns(dto.getQueryColumns());
            entity.setQueryColumnsMobile(dto.getQueryColumnsMobile());
            entity.setPreValidationConfig(dto.getPreValidationConfig());
            medplatFormQueryMasters.add(entity);
        }
        return medplatFormQueryMasters;
    }

    /**
     * Same form, new version: each copy keeps its own original's form master UUID, so a query of
     * form A stays on form A while its version history UUID and version become the given ones.
     */
    public static List<MedplatFormQueryMaster> convertMedplatFormQueryMasterFromNewVersionHistoryUUIDAndVersion(
            List<MedplatFormQueryMaster> medplatFormQueryMasters, UUID versionHistoryUUID, String version) {
        List<MedplatFormQueryMaster> copies = new ArrayList<>();
        if (medplatFormQueryMasters == null) {
            return copies;
        }
        for (MedplatFormQueryMaster original : medplatFormQueryMasters) {
            copies.add(copyQuery(original, original.getFormMasterUuid(), versionHistoryUUID, version));
        }
        return copies;
    }

    /**
     * New form and version: every copy moves to formMasterUUID, whatever form its original
     * belonged to.
     */
    public static List<MedplatFormQueryMaster> convertMedplatFormQueryMasterFromNewFormMasterUUIDAndVersionHistoryUUIDAndVersion(
            List<MedplatFormQueryMaster> medplatFormQueryMasters, UUID formMasterUUID, UUID versionHistoryUUID,
            String version) {
        List<MedplatFormQueryMaster> copies = new ArrayList<>();
        if (medplatFormQueryMasters == null) {
            return copies;
        }
        for (MedplatFormQueryMaster original : medplatFormQueryMasters) {
            copies.add(copyQuery(original, formMasterUUID, versionHistoryUUID, version));
        }
        return copies;
    }

    /**
     * Audit fields are not copied, so createdOn and modifiedOn are null on the copy and
     * EntityAuditInfo stamps them again on its first save.
     */
    private static MedplatFormQueryMaster copyQuery(MedplatFormQueryMaster original, UUID formMasterUUID,
                                                    UUID versionHistoryUUID, String version) {
        MedplatFormQueryMaster copy = new MedplatFormQueryMaster();
        copy.setUuid(UUID.randomUUID());
        copy.setFormMasterUuid(formMasterUUID);
        copy.setFormVersionHistoryUuid(versionHistoryUUID);
        copy.setVersion(version);
        copy.setValue(original.getValue());
        copy.setQueryCode(original.getQueryCode());
        copy.setQuery(original.getQuery());
        copy.setQueryMobile(original.getQueryMobile());
        copy.setParams(original.getParams());
        copy.setParamsMobile(original.getParamsMobile());
        copy.setIsPagination(original.getIsPagination());
        // The enum is copied as it is; no name conversion happens between entities.
        copy.setQueryType(original.getQueryType());
        copy.setQueryColumns(original.getQueryColumns());
        copy.setQueryColumnsMobile(original.getQueryColumnsMobile());
        copy.setPreValidationConfig(original.getPreValidationConfig());
        return copy;
    }
}
