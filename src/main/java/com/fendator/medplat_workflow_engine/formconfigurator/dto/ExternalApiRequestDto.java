/*
 * Describes an outbound HTTP call: its target, method, body as a string-keyed map, and auth
 * options. The Boolean wrappers may be null, so check them before unboxing.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ExternalApiRequestDto {
    private String apiName;
    private String requestUrl;
    private String httpMethod;
    private Map<String, Object> requestBody;
    private String formVersionHistoryUuid;
    private Boolean authRequired;
    private String authProviderCode;
    private Boolean isManaged;
}
