package com.fendator.medplat_workflow_engine.formconfigurator.validation.rules;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Checks a field's events. Each step in them (an object with type and value, as in the execution
 * sequence) must name something the form has: a FORM_VARIABLE_SETTER a formVm variable
 * ("events:VARIABLE"), a FORM_QUERY one of the form's queries ("events:QUERY"), a FORM_API one of
 * its APIs ("events:API"). Condition operands anywhere in them are checked as in conditions
 * ("events:FIELD", "events:VARIABLE", "events:ROUTE").
 */
@Component
@RequiredArgsConstructor
public class EventValidatorHelper {

    private final ConditionValidatorHelper conditionValidatorHelper;

    public void validate(JsonNode events, FormValidationContext context, ValidationResponse response, String fieldId) {
        if (events == null || events.isNull()) {
            return;
        }
        Set<String> codes = new LinkedHashSet<>();
        collect(events, context, codes);
        if (!codes.isEmpty()) {
            response.addError(new FieldError(fieldId, codes));
        }
    }

    private void collect(JsonNode node, FormValidationContext context, Set<String> codes) {
        if (node.isObject()) {
            String value = node.path("value").asText("");
            switch (node.path("type").asText("")) {
                case "FORM_VARIABLE_SETTER" -> {
                    if (!context.getFormVmVariablesWithoutObject().contains(value)) codes.add("events:VARIABLE");
                }
                case "FORM_QUERY" -> {
                    if (context.getFetchedQueries().stream().noneMatch(q -> value.equals(q.getQueryCode()))) codes.add("events:QUERY");
                }
                case "FORM_API" -> {
                    if (!context.getInternalApiCodes().contains(value) && !context.getExternalApiCodes().contains(value)) codes.add("events:API");
                }
                default -> { }
            }
            for (String position : new String[]{"operand", "operand1", "operand2"}) {
                String missing = conditionValidatorHelper.missingSource(node.path(position).asText(null), context);
                if (missing != null) codes.add("events:" + missing);
            }
        }
        if (node.isContainerNode()) {
            node.forEach(child -> collect(child, context, codes));
        }
    }
}
