/*
 * Checks every step of a form's execution sequence against what the form and its context actually
 * define. FORM_VARIABLE_SETTER steps must name a known variable. FORM_QUERY steps must name a
 * fetched query, supply exactly its parameters and write to a suitable variable. FORM_API steps
 * must name a known API, supply exactly its path and query parameters, and either write data to a
 * suitable variable or, when returning a file, carry a valid file name. All lookup sets are read
 * from the context once, shared by every step, and errors are keyed by step id.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.global;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormConfigurationDto;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormQueryMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ValidationRule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Global validator for the form's execution sequence steps
 * (FORM_VARIABLE_SETTER, FORM_QUERY, FORM_API).
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ExecutionSequenceValidator implements ValidationRule<Object> {

    private final ObjectMapper objectMapper;

    /**
     * These parameter names are exempt from the "requires a value" checks for queries and APIs.
     * They are still reported if stored but absent from the definition.
     */
    private static final Set<String> SPECIAL_PARAMS = Set.of(
            "loggedInUserId", "limit_offset", "searchString",
            "loggedInUserLocation", "__fieldValue__", "modalValue"
    );

    @Override
    @SuppressWarnings("unchecked")
    public void validate(Object target, FormValidationContext context, ValidationResponse response) {
        // The check runs only for a MedplatFormConfigurationDto, and null fails instanceof as
        // well. The target is otherwise unused, because everything else comes from the context.
        if (!(target instanceof MedplatFormConfigurationDto)) {
            return;
        }

        List<Map<String, Object>> execSeq = context.getExecutionSequence();
        // A null or empty sequence means no steps to check and no errors.
        if (execSeq == null || execSeq.isEmpty()) return;

        // Query codes from all fetched queries are collected once so each FORM_QUERY step can be
        // checked with a set lookup.
        Set<String> formQueryCodes = context.getFetchedQueries().stream()
                .map(MedplatFormQueryMaster::getQueryCode)
                .collect(Collectors.toSet());

        // Internal and external API codes are merged, so a FORM_API step passes the name check if
        // its value appears in either list.
        Set<String> formApiNames = new HashSet<>();
        formApiNames.addAll(context.getInternalApiCodes());
        formApiNames.addAll(context.getExternalApiCodes());

        Set<String> formVariablesWithoutObject = context.getFormVmVariablesWithoutObject();
        Set<String> formVariablesArraysForContainers = context.getFormVariablesArraysForContainers();
        Set<String> formVariablesNonArray = context.getFormVmVariablesNonArray();
        Set<String> bindToObjectKeys = context.getBindToObjectKeys();
        Set<String> bindPathsNoIndex = context.getBindPathsNoIndex();

        // Each step is checked independently, so one step's errors never stop the rest from being
        // checked.
        for (Map<String, Object> step : execSeq) {
            validateStep(step, context, response, formVariablesWithoutObject, formQueryCodes, formApiNames,
                    formVariablesArraysForContainers, formVariablesNonArray, bindToObjectKeys, bindPathsNoIndex);
        }
    }

    private void validateStep(
            Map<String, Object> step, 
            FormValidationContext context, 
            ValidationResponse response,
            Set<String> formVariablesWithoutObject,
            Set<String> formQueryCodes,
            Set<String> formApiNames,
            Set<String> formVariablesArraysForContainers,
            Set<String> formVariablesNonArray,
            Set<String> bindToObjectKeys,
            Set<String> bindPathsNoIndex) {

        // These entries must be strings or absent, which gives null, and "config" must be a map.
        // Any other type throws ClassCastException from these casts.
        String type = (String) step.get("type");
        String id = (String) step.get("id");
        String value = (String) step.get("value");
        String displayValue = (String) step.get("displayValue");
        Map<String, Object> config = (Map<String, Object>) step.get("config");

        // The check uses value, while displayValue only labels the message. An unrecognised type,
        // or a null type, matches no branch and produces no error.
        if ("FORM_VARIABLE_SETTER".equals(type)) {
            if (!formVariablesWithoutObject.contains(value)) {
                String msg = String.format("(%s) [%s] is not available in variables", type, displayValue);
                addError(response, id, msg);
            }

        } else if ("FORM_QUERY".equals(type)) {
            if (!formQueryCodes.contains(value)) {
                String msg = String.format("(%s) [%s] is not available in queries", type, displayValue);
                addError(response, id, msg);
            }

            if (config != null) {
                // The definition is matched on either displayValue or value, and the first hit
                // wins. With no match, latestParams is empty, so every stored parameter is
                // reported as extra.
                Optional<MedplatFormQueryMaster> queryOpt = context.getFetchedQueries().stream()
                        .filter(q -> q.getQueryCode().equals(displayValue) || q.getQueryCode().equals(value))
                        .findFirst();

                Set<String> latestParams = queryOpt.map(this::extractParams).orElse(Collections.emptySet());
                Map<String, Object> storedParams = (Map<String, Object>) config.get("queryParameters");
                // A missing queryParameters map counts as empty, so each required non-special
                // parameter is then reported as missing.
                if (storedParams == null) storedParams = new HashMap<>();

                // This is the extra-parameter check. For example, stored {a, b} against definition
                // {a} gives one error for 'b'. Special names are not exempt here.
                for (String paramKey : storedParams.keySet()) {
                    if (!latestParams.contains(paramKey)) {
                        String msg = String.format("(%s) [%s] has extra parameter '%s' which is not in query definition", type, displayValue, paramKey);
                        addError(response, id, msg);
                    }
                }

                // This is the required-value check. A key that is absent, null or only whitespace
                // is reported. For example, definition {loggedInUserId, id} with stored {id:" "}
                // reports only 'id'.
                for (String paramKey : latestParams) {
                    if (SPECIAL_PARAMS.contains(paramKey)) continue;
                    Object paramValue = storedParams.get(paramKey);
                    String paramValueStr = paramValue != null ? String.valueOf(paramValue).trim() : "";
                    if (!storedParams.containsKey(paramKey) || paramValueStr.isEmpty()) {
                        String msg = String.format("(%s) [%s] requires a value for parameter '%s'", type, displayValue, paramKey);
                        addError(response, id, msg);
                    }
                }

                // Response path validation
                boolean isResultArray = Boolean.TRUE.equals(config.get("isResultArray"));
                String respPath = (String) config.get("queryResponsePath");
                // Only Boolean.TRUE marks an array result, so the string "true" counts as false.
                // An array result must target a container array variable or an index-free bind
                // path. A single result must target a non-array variable or a bindTo object key.
                if (isResultArray) {
                    if (!formVariablesArraysForContainers.contains(respPath) && !bindPathsNoIndex.contains(respPath)) {
                        String msg = String.format("(%s) [%s]'s response path is not available", type, displayValue);
                        addError(response, id, msg);
                    }
                } else {
                    if (!formVariablesNonArray.contains(respPath) && !bindToObjectKeys.contains(respPath)) {
                        String msg = String.format("(%s) [%s]'s response path is not available", type, displayValue);
                        addError(response, id, msg);
                    }
                }
            }

        } else if ("FORM_API".equals(type)) {
            // The API name must be among the merged internal and external codes.
            if (!formApiNames.contains(value)) {
                String msg = String.format("(%s) [%s] is not available in APIs", type, displayValue);
                addError(response, id, msg);
            }

            if (config != null) {
                // Each flag is true only when it is exactly Boolean.TRUE. A missing flag, or a
                // string flag, counts as false.
                boolean returnsData = Boolean.TRUE.equals(config.get("returnsData"));
                boolean returnsFile = Boolean.TRUE.equals(config.get("returnsFile"));
                boolean isResultArray = Boolean.TRUE.equals(config.get("isResultArray"));

                // The response path is checked only for data results that are not files. Array
                // results here are checked against getFormVariableArrayNames, not the
                // container-array set used for queries.
                if (returnsData && !returnsFile) {
                    String respPath = (String) config.get("apiResponsePath");
                    if (isResultArray) {
                        Set<String> formArrays = context.getFormVariableArrayNames();
                        if (!formArrays.contains(respPath) && !bindPathsNoIndex.contains(respPath)) {
                            String msg = String.format("(%s) [%s]'s response path is not available", type, displayValue);
                            addError(response, id, msg);
                        }
                    } else {
                        if (!formVariablesNonArray.contains(respPath) && !bindToObjectKeys.contains(respPath)) {
                            String msg = String.format("(%s) [%s]'s response path is not available", type, displayValue);
                            addError(response, id, msg);
                        }
                    }
                }

                // A file-returning API needs a file name with no slash or backslash and a dot
                // followed by an alphanumeric extension. For example, "report.pdf" passes, but
                // "dir/report.pdf" and "report" fail.
                if (returnsData && returnsFile) {
                    String fileName = (String) config.get("fileName");
                    String regex = "^[^/\\\\\\\\]+?\\.[a-zA-Z0-9]+$";
                    // The null test comes first, so matches() is never called on null.
                    if (fileName == null || !fileName.matches(regex) || fileName.trim().isEmpty()) {
                        String msg = String.format("(%s) [%s]'s fileName is not valid.", type, displayValue);
                        addError(response, id, msg);
                    }
                }

                // Check parameters
                JsonNode apiDef = context.getApiDefinitions().get(value);
                // Definitions are looked up by the step's value. An unknown API leaves both sets
                // empty, so every stored parameter becomes an "extra" error.
                Set<String> latestPathParams = new HashSet<>();
                Set<String> latestQueryParams = new HashSet<>();
                if (apiDef != null) {
                    if (apiDef.has("pathParameters")) {
                        JsonNode pathParamNode = apiDef.get("pathParameters");
                        // A definition may list parameters as object keys or as comma-separated
                        // text. For example, " id, , code " gives {id, code}, because blank pieces
                        // are dropped.
                        if (pathParamNode.isObject()) {
                            pathParamNode.fieldNames().forEachRemaining(latestPathParams::add);
                        } else if (pathParamNode.isTextual()) {
                            String raw = pathParamNode.asText().trim();
                            if (!raw.isEmpty()) Arrays.stream(raw.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(latestPathParams::add);
                        }
                    }
                    // Query parameters are parsed the same two ways as path parameters.
                    if (apiDef.has("queryParameters")) {
                        JsonNode queryParamNode = apiDef.get("queryParameters");
                        if (queryParamNode.isObject()) {
                            queryParamNode.fieldNames().forEachRemaining(latestQueryParams::add);
                        } else if (queryParamNode.isTextual()) {
                            String raw = queryParamNode.asText().trim();
                            if (!raw.isEmpty()) Arrays.stream(raw.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(latestQueryParams::add);
                        }
                    }
                }

                Map<String, Object> storedPathParams = (Map<String, Object>) config.get("pathParameters");
                // A missing map counts as empty, so every required non-special parameter is then
                // reported.
                if (storedPathParams == null) storedPathParams = new HashMap<>();
                Map<String, Object> storedQueryParams = (Map<String, Object>) config.get("queryParameters");
                if (storedQueryParams == null) storedQueryParams = new HashMap<>();

                // Stored path parameter names not in the definition are reported one error per
                // name.
                for (String paramKey : storedPathParams.keySet()) {
                    if (!latestPathParams.contains(paramKey)) {
                        String msg = String.format("(%s) [%s] has extra path parameter '%s' which is not in API definition", type, displayValue, paramKey);
                        addError(response, id, msg);
                    }
                }
                // Stored query parameter names are compared against their own definition set,
                // never against the path parameter set.
                for (String paramKey : storedQueryParams.keySet()) {
                    if (!latestQueryParams.contains(paramKey)) {
                        String msg = String.format("(%s) [%s] has extra query parameter '%s' which is not in API definition", type, displayValue, paramKey);
                        addError(response, id, msg);
                    }
                }

                // A missing value, a null value or one that is blank after trimming counts as
                // unsupplied. Special names are skipped.
                for (String paramKey : latestPathParams) {
                    if (SPECIAL_PARAMS.contains(paramKey)) continue;
                    Object paramValue = storedPathParams.get(paramKey);
                    String paramValueStr = paramValue != null ? String.valueOf(paramValue).trim() : "";
                    if (!storedPathParams.containsKey(paramKey) || paramValueStr.isEmpty()) {
                        String msg = String.format("(%s) [%s] requires a value for path parameter '%s'", type, displayValue, paramKey);
                        addError(response, id, msg);
                    }
                }

                // The same required-value rule applies to query parameters, checked against the
                // stored query map only.
                for (String paramKey : latestQueryParams) {
                    if (SPECIAL_PARAMS.contains(paramKey)) continue;
                    Object paramValue = storedQueryParams.get(paramKey);
                    String paramValueStr = paramValue != null ? String.valueOf(paramValue).trim() : "";
                    if (!storedQueryParams.containsKey(paramKey) || paramValueStr.isEmpty()) {
                        String msg = String.format("(%s) [%s] requires a value for query parameter '%s'", type, displayValue, paramKey);
                        addError(response, id, msg);
                    }
                }
            }
        }
    }

    /**
     * The query's allowed names are built from its web and mobile lists. If only one list is
     * non-blank, its comma-split, trimmed names are used. If both are non-blank, only names
     * present in both are kept; for example, params "a,b" with mobile "b,c" gives {b}. Unlike API
     * parsing, empty pieces are kept, so "a,,b" adds "".
     */
    private Set<String> extractParams(MedplatFormQueryMaster query) {
        Set<String> availableParams = new HashSet<>();
        // A null query gives an empty set, and the same happens when both lists are blank.
        if (query == null) return availableParams;
        String params = query.getParams();
        String paramsMobile = query.getParamsMobile();
        boolean hasParams = params != null && !params.trim().isEmpty();
        boolean hasParamsMobile = paramsMobile != null && !paramsMobile.trim().isEmpty();

        if (hasParams && !hasParamsMobile) {
            Arrays.stream(params.split(",")).map(String::trim).forEach(availableParams::add);
        } else if (!hasParams && hasParamsMobile) {
            Arrays.stream(paramsMobile.split(",")).map(String::trim).forEach(availableParams::add);
        } else if (hasParams && hasParamsMobile) {
            Set<String> mobile = Arrays.stream(paramsMobile.split(",")).map(String::trim).collect(Collectors.toSet());
            Arrays.stream(params.split(",")).map(String::trim).filter(mobile::contains).forEach(availableParams::add);
        }
        return availableParams;
    }

    /**
     * Errors go to the response's execution-sequence list under the step id as plain messages, not
     * as FieldError codes.
     */
    private void addError(ValidationResponse response, String fieldId, String message) {
        response.addExecutionSequenceError(fieldId, message);
    }

}
