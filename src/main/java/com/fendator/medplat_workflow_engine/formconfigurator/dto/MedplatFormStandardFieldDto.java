package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A standard field. The list query fills it with BeanPropertyRowMapper, so the property names
 * must match the column aliases there.
 */
@Getter
@Setter
public class MedplatFormStandardFieldDto {
    private UUID uuid;
    private String fieldCode;
    private String fieldName;
    private String fieldType;
    private String fieldConfig;
    private String user;
    private String listValueFieldKeys;
    private Date createdOn;
    private Integer createdBy;
    private Date modifiedOn;
    private Integer modifiedBy;
}
