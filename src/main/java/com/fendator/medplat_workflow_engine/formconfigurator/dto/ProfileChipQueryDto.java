/*
 * Names a chip and holds one query with its parameter values by name.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import lombok.Data;

import java.util.Map;

@Data
public class ProfileChipQueryDto {

    private String chipName;

    private String query;

    private Map<String, Object> params;
}
