/*
 * Checks a TIME field's configuration by running the bindTo, condition, event and label-media
 * helpers against the shared context and response. When the field is marked "DYNAMIC", it also
 * passes its minTime and maxTime strings to the time-bound helper. All findings accumulate in the
 * caller's ValidationResponse, and nothing is returned.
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
 * Validator for TIME (Time Component) fields.
 *
 * <p>Checks: events, conditions, bindTo, label/media binding,
 * dynamic min/max time bounds.</p>
 */
@Component
@RequiredArgsConstructor
public class TimeFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;
    private final BindToValidatorHelper bindToValidatorHelper;
    private final TimeValidationHelper timeValidationHelper;
    private final LabelMediaValidationHelper labelMediaValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        // Registers this validator for the exact type key "TIME" only.
        return Collections.singletonList("TIME");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // There is no "fieldKey" fallback here, so a config without "id" reports its errors under
        // the empty string.
        String fieldId = config.has("id") ? config.get("id").asText() : "";

        bindToValidatorHelper.validate(config, context, response, fieldId);
        conditionValidatorHelper.validate(config, context, response, fieldId);
        // get() returns Java null when "events" is missing, and that null is passed straight to
        // the helper.
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);

        labelMediaValidationHelper.validate(config, context, response, fieldId);

        // path() never returns null. A missing flag has empty text and the comparison is false.
        // The match is case-sensitive, so "dynamic" skips the bound checks.
        if ("DYNAMIC".equals(config.path("isStaticOrDynamic").asText())) {
            // asText("") turns a missing or JSON-null bound into "", and that value is still
            // passed to the helper below.
            String minTime = config.path("minTime").asText("");
            String maxTime = config.path("maxTime").asText("");

            // Each bound is checked separately with the same helper. This method does not compare
            // minTime against maxTime.
            timeValidationHelper.validateTimeBound(minTime, context, response, fieldId);
            timeValidationHelper.validateTimeBound(maxTime, context, response, fieldId);
        }
    }
}
