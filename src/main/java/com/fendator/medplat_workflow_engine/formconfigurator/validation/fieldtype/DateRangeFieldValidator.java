/*
 * Validates the configuration JSON of a DATE_RANGE form field and appends any problems to the
 * shared ValidationResponse instead of throwing. It resolves a field id, then runs the common
 * binding, condition, event and label-media helpers. Only when the range is dynamic does it pass
 * each bound string to the date helper. Errors from every step collect in the same response, so
 * one call can report several problems for one field.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.fieldtype;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.BindToValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ConditionValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.DateValidationHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.EventValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.LabelMediaValidationHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class DateRangeFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;

    private final ConditionValidatorHelper conditionValidatorHelper;

    private final BindToValidatorHelper bindToValidatorHelper;

    private final DateValidationHelper dateValidationHelper;

    private final LabelMediaValidationHelper labelMediaValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        return Collections.singletonList("DATE_RANGE");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // The id falls back to fieldKey and then to the literal "unknown", so errors can still be
        // attributed when both keys are absent; e.g. {"fieldKey":"visit"} yields "visit".
        String fieldId = config.has("id") ? config.get("id").asText()
                : config.has("fieldKey") ? config.get("fieldKey").asText() : "unknown";

        bindToValidatorHelper.validate(config, context, response, fieldId);
        conditionValidatorHelper.validate(config, context, response, fieldId);
        // config.get returns null when there is no events key, so in that case the event helper
        // receives null rather than a missing node.
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);
        labelMediaValidationHelper.validate(config, context, response, fieldId);

        //date + bounds
        String isStaticOrDynamic = config.path("isStaticOrDynamic").asText();
        // Static ranges skip the bound checks; a missing isStaticOrDynamic reads as "" and is
        // treated the same way.
        if ("DYNAMIC".equals(isStaticOrDynamic)) {
            // Missing bounds become "" and are still passed to the helper, so both min and max go
            // through validateBound even when only one is set.
            String minDate = config.path("minDate").asText("");
            String maxDate = config.path("maxDate").asText("");
            dateValidationHelper.validateBound(minDate, context, response, fieldId);
            dateValidationHelper.validateBound(maxDate, context, response, fieldId);
        }

    }


}
