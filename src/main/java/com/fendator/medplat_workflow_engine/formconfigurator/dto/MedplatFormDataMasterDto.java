package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A form data row as listed with its version and the name of its user.
 */
@Getter
@Setter
public class MedplatFormDataMasterDto {
    private UUID uuid;
    private String formCode;
    private UUID formVersionHistoryUuid;
    private UUID flowUUID;
    private String state;
    private String type;
    private String error;
    private String version;
    private String user;
    private Integer createdBy;
    private Date createdOn;
    private Integer modifiedBy;
    private Date modifiedOn;
}
