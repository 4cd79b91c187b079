/*
 * Checks a form's variable definitions against what the form context and the global-variable
 * master data provide, recording problems in the response instead of throwing for missing
 * references. The first pass walks each variable flagged global and checks that each typed
 * parameter value (FIELD, VARIABLE, PROTECTED_FIELD, ROUTE) names something present in the
 * context. The second pass serialises the same variable list to JSON and extracts the referenced
 * global-variable UUIDs and the parameter keys filled in for each. It then looks each UUID up in
 * the repository and compares its declared params with those keys. Bad JSON or UUID text ends
 * validation with an exception.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.global;

import com.fendator.medplat_workflow_engine.exception.MedplatFormUserException;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatMasterGlobalVariables;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.GlobalVariableMasterRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ValidationRule;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class VariableValidator implements ValidationRule<Object> {

    private static final Logger log = LoggerFactory.getLogger(VariableValidator.class);
    private final GlobalVariableMasterRepository globalVariableMasterRepository;
    /**
     * A single mapper is reused both to serialise the form variables and to parse them back.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public VariableValidator(GlobalVariableMasterRepository globalVariableMasterRepository) {
        this.globalVariableMasterRepository = globalVariableMasterRepository;
    }

    @Override
    public void validate(Object target, FormValidationContext context, ValidationResponse response) {
        // 1️⃣ Validate formVariables and globalVariableParams
        List<Map<String, Object>> formVariables = context.getFormVariables();
        // With no variables the method returns before the UUID pass, so no repository lookups
        // happen.
        if (formVariables == null || formVariables.isEmpty()) return;

        // FIELD params are compared against bare field names, not "bindTo.value" paths.
        List<String> existingFieldNames = context.getAllFieldsWithBindTo().stream()
                .map(fieldInfo -> fieldInfo.getName())
                .collect(Collectors.toList());

        // VARIABLE params must match "bindTo.value". For example, bindTo "form" and value "age"
        // give "form.age". A missing key becomes the text "null" in the joined string.
        List<String> existingVariableNames = formVariables.stream()
                .map(v -> v.get("bindTo") + "." + v.get("value"))
                .collect(Collectors.toList());

        for (Map<String, Object> variable : formVariables) {
            Boolean isGlobal = (Boolean) variable.get("isGlobal");
            Object globalVariableParamsObj = variable.get("globalVariableParams");
            String variableName = (String) variable.get("value");

            // Only variables whose isGlobal is exactly TRUE and whose params are a List are
            // checked. A null isGlobal counts as not global.
            if (!Boolean.TRUE.equals(isGlobal) || !(globalVariableParamsObj instanceof List)) continue;

            List<Map<String, Object>> params = (List<Map<String, Object>>) globalVariableParamsObj;

            for (Map<String, Object> param : params) {
                // Params lacking a type or a value are skipped silently, so an empty reference
                // raises no error in this pass.
                if (param == null || param.get("type") == null) continue;

                String type = (String) param.get("type");
                String value = (String) param.get("value");

                if (value == null) continue;

                // Errors are keyed by the owning variable's name rather than the unresolved
                // reference. Each bad param makes its own addError call with that same name.
                if ("FIELD".equals(type) && !existingFieldNames.contains(value)) {
                    addError(response, variableName,
                            String.format("Field used in GlobalVariable: %s is not available", variableName));
                } else if ("VARIABLE".equals(type) && !existingVariableNames.contains(value)) {
                    addError(response, variableName,
                            String.format("Variable used in GlobalVariable: %s is not available", variableName));
                } else if ("PROTECTED_FIELD".equals(type)) {
                    // Protected fields are matched on the same "bindTo.value" form as variables. A
                    // type outside the four handled ones falls through with no error.
                    boolean matched = context.getProtectedFieldList().stream()
                            .anyMatch(pf -> (pf.get("bindTo") + "." + pf.get("value")).equals(value));
                    if (!matched) {
                        addError(response, variableName,
                                String.format("ProtectedField used in GlobalVariable: %s is not available", variableName));
                    }
                } else if ("ROUTE".equals(type)) {
                    boolean matched = false;
                    List<Map<String, String>> routeList = context.getRouteList();
                    if (routeList != null) {
                        matched = routeList.stream().anyMatch(route -> {
                            // Route entries carry label and value; the value is already the full
                            // "__routeData__.param" path. A route lacking a value can never match.
                            String routeValue = route.get("value");
                            return routeValue != null && routeValue.equals(value);
                        });
                    }
                    if (!matched) {
                        addError(response, variableName,
                                String.format("Route used in GlobalVariable: %s is not available", variableName));
                    }
                }
            }
        }

        // 2️⃣ Validate global variable UUIDs and params in formVm
        String formVm;
        try {
            // The variables are serialised back to JSON text so both extractors can read the same
            // input.
            formVm = objectMapper.writeValueAsString(context.getFormVariables());
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to process JSON for form variables", e);
        }

        Set<UUID> usedGlobalVariableUuids = extractGlobalVariableUuids(formVm);
        Map<UUID, Set<String>> usedParamsMap = extractUsedGlobalVariableParams(formVm);

        // Each UUID is looked up only once because the extractor returns a set.
        for (UUID gvUuid : usedGlobalVariableUuids) {
            MedplatMasterGlobalVariables gv = globalVariableMasterRepository.findById(gvUuid).orElse(null);
            if (gv == null) {
                addError(response, gvUuid.toString(),
                        String.format("Global variable with UUID '%s' used in the form does not exist", gvUuid));
                continue;
            }

            // Comparing as sets ignores order and duplicates. A null params list becomes an empty
            // set, so a global variable with no params passes only when no param value is filled
            // in for it.
            Set<String> expectedParams = new HashSet<>(Optional.ofNullable(gv.getParams())
                    .orElse(Collections.emptyList()));
            // A UUID with no non-blank param values is absent from the map and compares against an
            // empty set.
            Set<String> usedParams = usedParamsMap.getOrDefault(gvUuid, Collections.emptySet());

            if (!expectedParams.equals(usedParams)) {
                addError(response, gv.getVariableName(),
                        String.format("Global variable '%s' parameter mismatch. Expected=%s, Actual=%s",
                                gv.getVariableName(), expectedParams, usedParams));
                // The loop stops at the first mismatch, so at most one mismatch error is added per
                // call. A missing UUID, by contrast, continues to the next one.
                break;
            }
        }
    }

    private Set<UUID> extractGlobalVariableUuids(String formVm) {
        Set<UUID> result = new HashSet<>();
        // Blank input yields an empty set rather than a parse error.
        if (formVm == null || formVm.isBlank()) return result;

        try {
            JsonNode rootNode = objectMapper.readTree(formVm);
            if (!rootNode.isArray()) return result;

            for (JsonNode variableNode : rootNode) {
                // A missing or non-boolean isGlobal reads as false.
                boolean isGlobal = variableNode.path("isGlobal").asBoolean(false);
                String uuidStr = variableNode.path("globalVariableUuid").asText(null);
                if (isGlobal && uuidStr != null && !uuidStr.isBlank()) {
                    result.add(UUID.fromString(uuidStr));
                }
            }
        } catch (Exception e) {
            // Any parse failure or malformed UUID string becomes this user-facing exception, and
            // the original cause is not attached.
            throw new MedplatFormUserException("FORM_VM contains invalid JSON");
        }

        return result;
    }

    private Map<UUID, Set<String>> extractUsedGlobalVariableParams(String formVm) {
        Map<UUID, Set<String>> result = new HashMap<>();
        // The text comes from serialising a List, so its root is a JSON array.
        JsonArray vmArray = JsonParser.parseString(formVm).getAsJsonArray();

        for (JsonElement element : vmArray) {
            JsonObject obj = element.getAsJsonObject();

            if (obj.has("isGlobal") && obj.get("isGlobal").getAsBoolean()) {
                // As in the first extractor, a missing or blank UUID is ignored
                JsonElement uuidElement = obj.get("globalVariableUuid");
                if (uuidElement == null || uuidElement.isJsonNull() || uuidElement.getAsString().isBlank()) continue;
                UUID gvUuid = UUID.fromString(uuidElement.getAsString());

                // A null parameter list, or a null entry in it, names no parameter
                if (!obj.has("globalVariableParams") || !obj.get("globalVariableParams").isJsonArray()) continue;

                JsonArray paramsArray = obj.getAsJsonArray("globalVariableParams");

                for (JsonElement paramEl : paramsArray) {
                    if (!paramEl.isJsonObject()) continue;
                    JsonObject paramObj = paramEl.getAsJsonObject();
                    // The key is read unconditionally, while the value may be absent or JSON null.
                    String key = paramObj.get("key").getAsString();
                    String value = paramObj.has("value") && !paramObj.get("value").isJsonNull()
                            ? paramObj.get("value").getAsString() : null;

                    // Only keys with a non-blank value count as used. For example, params
                    // [{key:"a",value:"x"},{key:"b",value:""}] record only "a" for that UUID.
                    if (value != null && !value.isBlank()) {
                        result.computeIfAbsent(gvUuid, k -> new HashSet<>()).add(key);
                    }
                }
            }
        }

        return result;
    }

    private void addError(ValidationResponse response, String variableName, String message) {
        // Every error from this validator goes into the response's variable errors under the given
        // name.
        response.addVariableError(variableName, message);
    }
}
