package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;

/**
 * Working state of one submission: the submitted data, the params and response of each query by
 * code, and the execution trace with its running step number. The collections start empty.
 */
@Getter
@Setter
public class MedplatFormDataDto {
    private JsonElement formDataElement;
    private JsonElement formMetaDataElement;
    private JsonElement formProtectedData;
    private Map<String, MedplatFormDataQueryDto> queries = new LinkedHashMap<>();
    private List<MedplatFormExecutionTraceDto> executionTrace = new ArrayList<>();
    private AtomicInteger traceSequence = new AtomicInteger(0);
}
