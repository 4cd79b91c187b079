package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One node of a submission flow (webQueryConfig): a QUERY node names a stored query, an API node
 * a URL and method. queryPath locates its data in the submitted form data; subQueries run for
 * each element it reaches.
 */
@Getter
@Setter
public class MedplatFormDataQueryConfigDto {
    private String queryCode;
    private String apiCode;
    private String nodeType;
    private String queryPath;
    private Boolean hasLoop;
    private String apiUrl;
    private String apiMethod;
    private List<MedplatFormDataQueryParamDto> params;
    private List<MedplatFormDataQueryParamDto> requestBody;
    private List<MedplatFormDataQueryConfigDto> subQueries;
}
