package com.fendator.medplat_workflow_engine.formconfigurator.validation.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

/**
 * Everything one validation run found: field errors, one entry per addError; the other groups map
 * an id (variable, step, flow, destination form code or layout element) to its messages or codes.
 * It is stored as JSON in error_description and read back with a plain ObjectMapper, so hasErrors
 * is written out but ignored on reading, and a JSON null reads as an empty group.
 */
@Getter
@Setter
@JsonIgnoreProperties(value = "hasErrors", allowGetters = true)
public class ValidationResponse {

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<FieldError> fieldErrors = new ArrayList<>();

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private Map<String, List<String>> variableErrors = new LinkedHashMap<>();

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private Map<String, List<String>> executionSequenceErrors = new LinkedHashMap<>();

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private Map<String, List<String>> backendErrors = new LinkedHashMap<>();

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private Map<String, List<String>> routeErrors = new LinkedHashMap<>();

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private Map<String, List<String>> webLayoutErrors = new LinkedHashMap<>();

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private Map<String, List<String>> mobileLayoutErrors = new LinkedHashMap<>();

    public void addError(FieldError error) {
        fieldErrors.add(error);
    }

    public void addVariableError(String variableName, String message) {
        add(variableErrors, variableName, message);
    }

    public void addExecutionSequenceError(String stepId, String message) {
        add(executionSequenceErrors, stepId, message);
    }

    public void addBackendError(String flowId, String message) {
        add(backendErrors, flowId, message);
    }

    public void addRouteError(String destinationFormCode, String message) {
        add(routeErrors, destinationFormCode, message);
    }

    /**
     * True while any group holds an entry. A layout element mapped to an empty list still counts,
     * as the layout validators treat its key alone as the flag.
     */
    public boolean isHasErrors() {
        return !fieldErrors.isEmpty()
                || Stream.of(variableErrors, executionSequenceErrors, backendErrors, routeErrors,
                        webLayoutErrors, mobileLayoutErrors).anyMatch(group -> !group.isEmpty());
    }

    private static void add(Map<String, List<String>> group, String key, String message) {
        group.computeIfAbsent(key, k -> new ArrayList<>()).add(message);
    }
}
