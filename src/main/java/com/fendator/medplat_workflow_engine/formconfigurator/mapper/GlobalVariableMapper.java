/*
 * toEntity builds a new entity holding only the name, type, description and setter method, so the
 * audit fields are unset on it too; toDto copies every field back, UUID, params and audit data
 * included.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.mapper;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.GlobalVariableRequestDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.GlobalVariableResponseDto;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatMasterGlobalVariables;

/**
 * Converts global variables between request, entity and response. UUID and params are not taken
 * from the request.
 */
public class GlobalVariableMapper {

    /**
     * Private, so the static helpers are the only entry points.
     */
    private GlobalVariableMapper() {
    }

    public static MedplatMasterGlobalVariables toEntity(GlobalVariableRequestDto request) {
        // A null request gives a null entity, so a caller must check before saving it.
        if (request == null) {
            return null;
        }
        MedplatMasterGlobalVariables entity = new MedplatMasterGlobalVariables();
        entity.setVariableName(request.getVariableName());
        entity.setVariableType(request.getVariableType());
        entity.setDescription(request.getDescription());
        entity.setSetterMethod(request.getSetterMethod());
        return entity;
    }

    /**
     * Unlike toEntity there is no null check: a null entity throws NullPointerException on the
     * first getter.
     */
    public static GlobalVariableResponseDto toDto(MedplatMasterGlobalVariables entity) {
        GlobalVariableResponseDto dto = new GlobalVariableResponseDto();
        dto.setUuid(entity.getUuid());
        dto.setVariableName(entity.getVariableName());
        dto.setVariableType(entity.getVariableType());
        dto.setDescription(entity.getDescription());
        dto.setSetterMethod(entity.getSetterMethod());
        dto.setParams(entity.getParams());
        dto.setCreatedBy(entity.getCreatedBy());
        dto.setCreatedOn(entity.getCreatedOn());
        dto.setModifiedBy(entity.getModifiedBy());
        dto.setModifiedOn(entity.getModifiedOn());
        return dto;
    }
}
