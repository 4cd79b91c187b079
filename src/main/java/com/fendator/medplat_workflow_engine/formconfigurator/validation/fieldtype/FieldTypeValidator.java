/*
 * Contract for per-type field validators: each reports the field type strings it handles and adds
 * any problems found in a field's JSON config to the shared response.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.fieldtype;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public interface FieldTypeValidator {
    List<String> getSupportedFieldTypes();

    void validate(JsonNode config, FormValidationContext context, ValidationResponse response);
}
