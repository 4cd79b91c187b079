/*
 * Validates a date field's JSON config. It runs the shared bind-to, condition, event and
 * label-media helpers, then, when the field's limits are DYNAMIC, passes the minDate and maxDate
 * values to the date helper for checking against the context. All findings land in the same
 * ValidationResponse, and the field id falls back from id to fieldKey to the literal unknown.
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

import org.springframework.stereotype.Component;

/**
 * Spring bean with five injected helpers.
 */
@Component
public class DateFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;

    private final ConditionValidatorHelper conditionValidatorHelper;

    private final BindToValidatorHelper bindToValidatorHelper;

    private final DateValidationHelper dateValidationHelper;

    private final LabelMediaValidationHelper labelMediaValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        // Immutable single-entry list with the DATE type code.
        return Collections.singletonList("DATE");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // Example: no id but fieldKey "dob" gives dob; with neither key present, unknown.
        String fieldId = config.has("id") ? config.get("id").asText() : (config.has("fieldKey") ? config.get("fieldKey").asText() : "unknown");
        bindToValidatorHelper.validate(config, context, response, fieldId);
        conditionValidatorHelper.validate(config, context, response, fieldId);
        // get returns null for an absent events key, so the helper then receives null.
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);
        labelMediaValidationHelper.validate(config, context, response, fieldId);
        // A missing key reads as an empty string, so only the exact text DYNAMIC enables the bound
        // checks and any other value skips them.
        String isStaticOrDynamic = config.path("isStaticOrDynamic").asText();
        if ("DYNAMIC".equals(isStaticOrDynamic)) {
            // Absent bounds are passed on as empty strings, and DateValidationHelper decides how
            // to treat them.
            String minDate = config.path("minDate").asText("");
            String maxDate = config.path("maxDate").asText("");
            // The call carries no marker of which bound it receives, so min and max go through
            // identical checks.
            dateValidationHelper.validateBound(minDate, context, response, fieldId);
            dateValidationHelper.validateBound(maxDate, context, response, fieldId);
        }
    }

    /**
     * The only constructor; Spring supplies the five helpers through it.
     */
    public DateFieldValidator(final EventValidatorHelper eventValidatorHelper,
                              final ConditionValidatorHelper conditionValidatorHelper,
                              final BindToValidatorHelper bindToValidatorHelper,
                              final DateValidationHelper dateValidationHelper,
                              final LabelMediaValidationHelper labelMediaValidationHelper) {
        this.eventValidatorHelper = eventValidatorHelper;
        this.conditionValidatorHelper = conditionValidatorHelper;
        this.bindToValidatorHelper = bindToValidatorHelper;
        this.dateValidationHelper = dateValidationHelper;
        this.labelMediaValidationHelper = labelMediaValidationHelper;
    }
}
