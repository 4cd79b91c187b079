/*
 * Returns a global variable with audit data. Unlike the request type, it adds a UUID, a params
 * list, a user, and created and modified fields.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GlobalVariableResponseDto {
    private UUID uuid;
    private String variableName;
    private String variableType;
    private String description;
    private String setterMethod;
    private List<String> params;
    private String user;
    private Integer modifiedBy;
    private Date modifiedOn;
    private Integer createdBy;
    private Date createdOn;
}
