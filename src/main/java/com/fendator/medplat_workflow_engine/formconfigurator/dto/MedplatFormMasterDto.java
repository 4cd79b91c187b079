/*
 * Flat read model of a form master: state, formType and builderType are plain strings here, not
 * the enums the entity uses, so the row mapper copies the stored names as text.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of medplat_form_master as listed to the configurator, filled by BeanPropertyRowMapper.
 */
@Getter
@Setter
public class MedplatFormMasterDto {
    private UUID uuid;
    private String formName;
    private String formCode;
    private String currentVersion;
    private Integer menuConfigId;
    private String state;
    private String description;
    private Boolean isSeparateFeature;
    private String formType;
    private String builderType;
    /**
     * UUID of the form's newest migration script, as on the entity.
     */
    private UUID lastMigrationQueryUUID;
    private Integer createdBy;
    private Date createdOn;
    private Integer modifiedBy;
    private Date modifiedOn;
}
