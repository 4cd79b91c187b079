/*
 * Carries the client-supplied description of a global variable; Lombok generates the getters and
 * setters.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GlobalVariableRequestDto {
    private String variableName;
    private String variableType;
    private String description;
    private String setterMethod;
}
