/*
 * Checks a RADIO field's JSON configuration by running shared helper checks in a fixed order
 * against one FormValidationContext, writing every problem into the caller's ValidationResponse.
 * validate resolves a field identifier once and hands that value to each helper so their errors
 * name the same field. The optionsType value decides whether the query configuration is checked as
 * well.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.fieldtype;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.BindToValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ConditionValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.DropdownValidationHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.EventValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.LabelMediaValidationHelper;
import com.fasterxml.jackson.databind.JsonNode;
import lombok.RequiredArgsConstructor;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

// Validator for RADIO fields
// Validates radio-specific configuration including queryBuilder and static options
@Component
@RequiredArgsConstructor
public class RadioFieldValidator implements FieldTypeValidator {

    /**
     * The fields are final, so Lombok's generated constructor takes all five and Spring supplies
     * them; the class keeps no other state between calls.
     */
    private final EventValidatorHelper eventValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;
    private final BindToValidatorHelper bindToValidatorHelper;
    private final DropdownValidationHelper dropdownValidationHelper;
    private final LabelMediaValidationHelper labelMediaValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        return Collections.singletonList("RADIO");
    }

    /**
     * No helper result is inspected between calls, so a later check still runs after an earlier
     * one has added errors.
     */
    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // Prefers id, then fieldKey, then the literal "unknown"; for example {"fieldKey":"gender"}
        // with no id yields "gender".
        String fieldId = config.has("id") ? config.get("id").asText() :
                (config.has("fieldKey") ? config.get("fieldKey").asText() : "unknown");
        // An absent optionsType becomes the empty string, which skips the query check below but is
        // still passed to the static-options check.
        String optionsType = config.path("optionsType").asText("");

        // Validate bindTo
        bindToValidatorHelper.validate(config, context, response, fieldId);

        // Validate conditions
        conditionValidatorHelper.validate(config, context, response, fieldId);

        // Validate events
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);

        // Validate label and media
        labelMediaValidationHelper.validate(config, context, response, fieldId);

        // Validate query config if queryBuilder
        if ("queryBuilder".equals(optionsType)) {
            // Runs only for the exact, case-sensitive value queryBuilder; the static-options check
            // after it runs in every case.
            dropdownValidationHelper.validateQueryConfig(config, context, response, fieldId);
        }

        // Validate static options
        dropdownValidationHelper.validateStaticOptions(config, response, fieldId, optionsType);
    }
}
