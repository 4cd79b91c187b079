/*
 * Checks a TIME_RANGE field's configuration with the same helper sequence as a single time field:
 * bindTo, conditions, events and label-media. Only when "isStaticOrDynamic" is exactly "DYNAMIC"
 * does it also pass the minTime and maxTime strings to the time-bound helper. Errors go into the
 * shared ValidationResponse.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.fieldtype;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.BindToValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ConditionValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.EventValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.LabelMediaValidationHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.TimeValidationHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Validator for TIME_RANGE (Time Range Component) fields.
 *
 * <p>Checks: events, conditions, bindTo, label/media binding,
 * dynamic min/max time bounds.</p>
 */
@Component
@RequiredArgsConstructor
public class TimeRangeFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;
    private final BindToValidatorHelper bindToValidatorHelper;
    private final TimeValidationHelper timeValidationHelper;
    private final LabelMediaValidationHelper labelMediaValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        // This validator is chosen only for the exact key "TIME_RANGE".
        return Collections.singletonList("TIME_RANGE");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // Without an "id" key, errors are recorded under the empty string rather than a fallback
        // key.
        String fieldId = config.has("id") ? config.get("id").asText() : "";

        bindToValidatorHelper.validate(config, context, response, fieldId);
        conditionValidatorHelper.validate(config, context, response, fieldId);
        // When the config has no "events" key, the helper receives Java null.
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);

        labelMediaValidationHelper.validate(config, context, response, fieldId);

        // A missing or differently cased flag such as "Dynamic" yields false, so the bound checks
        // run only for the exact text "DYNAMIC".
        if ("DYNAMIC".equals(config.path("isStaticOrDynamic").asText())) {
            // A bound that is absent or JSON null becomes "", because asText with a default covers
            // both cases.
            String minTime = config.path("minTime").asText("");
            String maxTime = config.path("maxTime").asText("");

            // Both ends of the range go through the same single-bound check. Whether min precedes
            // max is not tested here.
            timeValidationHelper.validateTimeBound(minTime, context, response, fieldId);
            timeValidationHelper.validateTimeBound(maxTime, context, response, fieldId);
        }
    }
}
