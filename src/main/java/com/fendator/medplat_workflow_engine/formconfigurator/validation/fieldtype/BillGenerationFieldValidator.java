/*
 * Validates a bill-generation field's JSON config. It first runs the shared bind-to, condition and
 * event helpers. It then checks that the field names a table found in the context's field config
 * node, and that every billing column and the total price column are keys of that table's fields.
 * Each problem is appended to the shared ValidationResponse as a FieldError carrying one bill:
 * code, and validation stops early when the table reference is blank or cannot be resolved.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.fieldtype;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.BindToValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ConditionValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.EventValidatorHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Spring bean whose only constructor receives the three helpers by injection.
 */
@Component
public class BillGenerationFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;

    private final ConditionValidatorHelper conditionValidatorHelper;

    private final BindToValidatorHelper bindToValidatorHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        // Returns an immutable list holding just the BILL_GENERATION type code.
        return Collections.singletonList("BILL_GENERATION");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {

        // An absent id becomes an empty string, and that empty id is attached to every error this
        // field produces.
        String fieldId = config.has("id") ? config.get("id").asText() : "";
        // The helpers run before any bill-specific check, so their errors are recorded even when
        // the early returns below fire.
        bindToValidatorHelper.validate(config, context, response, fieldId);
        conditionValidatorHelper.validate(config, context, response, fieldId);
        // Jackson's get returns null rather than a missing node when events is absent, so the
        // helper then receives null.
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);

        // path followed by asText("") turns a missing key into an empty string instead of
        // throwing.
        String selectedTableId = config.path("selectedTable").asText("");
        JsonNode billingCols = config.path("billingColumn");
        String totalColumn = config.path("totalPriceColumn").asText("");

        // 1. Initial check for basic configuration
        if (selectedTableId.isEmpty() || !billingCols.isArray()) {
            // One CONFIGURATION error covers both a blank table id and a non-array billingColumn,
            // since nothing further can be checked without them.
            addConfigurationError(response, fieldId);
            return;
        }

        // 2. Find the table node in the configuration
        JsonNode tableData = context.getFieldConfigNode().path(selectedTableId);
        if (tableData.isMissingNode()) {
            addError(response, fieldId, "bill:TABLE");
            return;
        }

        // 3. Extract the set of valid keys from the table fields
        JsonNode tableFields = tableData.path("tableConfig").path("fields");
        // Fields lacking a key, or with a null key, are skipped. A table with no fields array
        // leaves the set empty, so every listed billing column and the total column then fail.
        Set<String> availableKeys = new HashSet<>();
        if (tableFields.isArray()) {
            for (JsonNode f : tableFields) {
                if (f.hasNonNull("key")) {
                    availableKeys.add(f.get("key").asText());
                }
            }
        }

        // 4. Validate the configuration against available keys
        boolean allKeysExist = true;
        // Stops at the first unknown column. An empty billingColumn array never enters the loop
        // and so passes. Example: columns [qty, price] with keys {qty, amount} sets the flag false
        // at price.
        for (JsonNode col : billingCols) {
            if (!availableKeys.contains(col.asText())) {
                allKeysExist = false;
                break;
            }
        }
        // An absent totalPriceColumn was read as "" and is looked up like any other name.
        boolean totalExists = availableKeys.contains(totalColumn);

        // The two checks report independently, so one config can yield two FieldErrors for the
        // same field id.
        if (!allKeysExist) {
            addError(response, fieldId, "bill:BILLING_COLUMN");
        }
        if (!totalExists) {
            addError(response, fieldId, "bill:TOTAL_PRICE_COLUMN");
        }

    }

    /**
     * Builds a new FieldError holding exactly one code per call; repeated calls add separate
     * entries rather than merging codes.
     */
    private void addError(ValidationResponse response, String fieldId, String code) {
        FieldError error = new FieldError();
        error.setFieldId(fieldId);
        Set<String> codes = new HashSet<>();
        codes.add(code);
        error.setErrorCodes(codes);
        response.addError(error);
    }

    private void addConfigurationError(ValidationResponse response, String fieldId) {
        addError(response, fieldId, "bill:CONFIGURATION");
    }

    public BillGenerationFieldValidator(final EventValidatorHelper eventValidatorHelper,
                                        final ConditionValidatorHelper conditionValidatorHelper,
                                        final BindToValidatorHelper bindToValidatorHelper) {
        this.eventValidatorHelper = eventValidatorHelper;
        this.conditionValidatorHelper = conditionValidatorHelper;
        this.bindToValidatorHelper = bindToValidatorHelper;
    }
}
