package com.fendator.medplat_workflow_engine.formconfigurator.validation.rules;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.global.BackendFlowValidator;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Checks the operands of condition configs: an operand starting with "__formData__" must be the
 * "bindTo.fieldKey" name of a field, one starting with "__utilityData__" a form variable, and one
 * starting with "__routeData__" a route value. Empty, CUSTOM and unprefixed operands pass.
 */
@Component
@RequiredArgsConstructor
public class ConditionValidatorHelper {

    /**
     * The condition blocks of a field config, with the configurator key their errors are reported
     * under (FieldDescriptionUtil describes these keys).
     */
    private static final Map<String, String> FIELD_CONDITIONS = new LinkedHashMap<>();

    static {
        FIELD_CONDITIONS.put("visibility", "isVisible");
        FIELD_CONDITIONS.put("disability", "isDisabled");
        FIELD_CONDITIONS.put("requirable", "isRequired");
        FIELD_CONDITIONS.put("validity", "validity");
    }

    private final BackendFlowValidator backendFlowValidator;

    /**
     * Checks every condition block the field has; for example an unknown field in a visibility
     * condition gives "isVisible:FIELD".
     */
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response, String fieldId) {
        FIELD_CONDITIONS.forEach((key, code) -> {
            JsonNode block = config.get(key);
            if (block != null && !block.isNull()) {
                for (JsonNode condition : flattenConditions(block)) {
                    checkOperands(condition, context, response, fieldId, code);
                }
            }
        });
    }

    /**
     * The node and every nested config, condition and option node, parents first.
     */
    public List<JsonNode> flattenConditions(JsonNode conditions) {
        return backendFlowValidator.flattenConditions(conditions);
    }

    /**
     * The operands a condition node can hold, read from its fixed positions; absent ones are null.
     */
    public List<String> extractOperands(JsonNode condition) {
        return Arrays.asList(
                condition.path("operand").asText(null),
                condition.path("config").path("operand").asText(null),
                condition.path("config").path("operand1").asText(null),
                condition.path("config").path("operand2").asText(null),
                condition.path("config").path("config").path("operand").asText(null),
                condition.path("config").path("config").path("operand1").asText(null),
                condition.path("config").path("config").path("operand2").asText(null));
    }

    /**
     * Adds prefix + ":FIELD", ":VARIABLE" or ":ROUTE" for each kind of unknown operand in the node.
     */
    public void checkOperands(JsonNode condition, FormValidationContext context, ValidationResponse response,
                              String fieldId, String prefix) {
        Set<String> codes = new LinkedHashSet<>();
        for (String operand : extractOperands(condition)) {
            String missing = missingSource(operand, context);
            if (missing != null) {
                codes.add(prefix + ":" + missing);
            }
        }
        if (!codes.isEmpty()) {
            response.addError(new FieldError(fieldId, codes));
        }
    }

    /**
     * FIELD, VARIABLE or ROUTE when the operand names that kind of source and the form has no such
     * entry, else null.
     */
    String missingSource(String operand, FormValidationContext context) {
        if (operand == null || operand.isEmpty() || "CUSTOM".equals(operand)) {
            return null;
        }
        if (operand.startsWith("__formData__")) {
            return context.getAllFieldsWithBindTo().stream().anyMatch(f -> operand.equals(f.getName())) ? null : "FIELD";
        }
        if (operand.startsWith("__utilityData__")) {
            return context.getFormVariableNames().contains(operand) ? null : "VARIABLE";
        }
        if (operand.startsWith("__routeData__")) {
            return context.getRouteList().stream().anyMatch(r -> r.containsValue(operand)) ? null : "ROUTE";
        }
        return null;
    }
}
