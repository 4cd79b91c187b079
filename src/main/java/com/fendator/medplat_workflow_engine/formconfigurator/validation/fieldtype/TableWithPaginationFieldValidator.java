/*
 * Checks a TABLE_WITH_PAGINATION field's JSON configuration with the same sequence as
 * TableFieldValidator. The bindTo, condition and event helpers run first, then the
 * TableValidationHelper checks for actions, header buttons, loadBy and mobile configuration. Only
 * the claimed type string differs between the two classes.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.fieldtype;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.BindToValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ConditionValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.EventValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.TableValidationHelper;
import com.fasterxml.jackson.databind.JsonNode;
import lombok.RequiredArgsConstructor;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

// Validator for TABLE_WITH_PAGINATION fields
// Validates paginated table configuration including actions, headers, and loadBy
@Component
@RequiredArgsConstructor
public class TableWithPaginationFieldValidator implements FieldTypeValidator {

    /**
     * Final helpers supplied through the Lombok-generated constructor; no other state.
     */
    private final EventValidatorHelper eventValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;
    private final BindToValidatorHelper bindToValidatorHelper;
    private final TableValidationHelper tableValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        // The only type this validator claims; plain TABLE is claimed by TableFieldValidator.
        return Collections.singletonList("TABLE_WITH_PAGINATION");
    }

    /**
     * No helper result is checked between calls, so each check runs whether or not earlier ones
     * added errors.
     */
    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // A config with no id key is reported under the empty string, since no fieldKey fallback
        // is tried. The table helpers take fieldId before response, unlike the other three
        // helpers.
        String fieldId = config.has("id") ? config.get("id").asText() : "";

        // Validate bindTo
        bindToValidatorHelper.validate(config, context, response, fieldId);

        // Validate conditions
        conditionValidatorHelper.validate(config, context, response, fieldId);

        // Validate events
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);

        // Validate table actions
        tableValidationHelper.validateTableActions(config, context, fieldId, response);

        // Validate table header buttons
        tableValidationHelper.validateTableHeaderButtons(config, context, fieldId, response);

        // Validate table loadBy
        tableValidationHelper.validateTableLoadBy(config, context, fieldId, response);

        // Validate mobile config
        tableValidationHelper.validateTableMobileConfig(config, context, fieldId, response);
    }
}
