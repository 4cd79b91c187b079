package com.fendator.medplat_workflow_engine.external.query.dto;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatPreValidationParameterDto;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored form query to run by code for a form version, with its parameter values and, after
 * running, its result rows.
 */
@Getter
@Setter
public class QueryWithSQLDto {
    private String code;
    private String query;
    private String params;
    private LinkedHashMap<String, Object> parameters;
    private Integer sequence;
    private UUID versionHistoryUUID;
    private String formCode;
    private String failureMessage;
    private List<MedplatPreValidationParameterDto> preValidationParameters;
    private List<LinkedHashMap<String, Object>> result;
}
