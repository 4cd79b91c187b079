/*
 * Validates an immunisation field under both the original and the V2 type string, after the shared
 * bindTo and label media helpers have run. It then confirms that names the config refers to exist
 * in the form context. baseDateCompare is checked against form variables, and each
 * baseDateConfiguration entry is checked against bound fields, variables or routes according to
 * its type prefix. A VARIABLE fetch path is checked against form variables. Each failed reference
 * adds its own error under the field id, with a code naming the setting that failed.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.fieldtype;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.BindToValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.LabelMediaValidationHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Validator for IMMUNISATION_COMPONENT and IMMUNISATION_COMPONENT_V2 field
 * types.
 *
 */
@Component
@AllArgsConstructor
public class ImmunisationFieldValidator implements FieldTypeValidator {

    private final BindToValidatorHelper bindToValidatorHelper;
    private final LabelMediaValidationHelper labelMediaValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        return Arrays.asList("IMMUNISATION_COMPONENT", "IMMUNISATION_COMPONENT_V2");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // path yields a MissingNode when id is absent, and its text is empty, so errors then carry
        // an empty field id.
        String fieldId = config.path("id").asText();

        // Shared validations
        bindToValidatorHelper.validate(config, context, response, fieldId);
        labelMediaValidationHelper.validate(config, context, response, fieldId);

        // baseDateCompare must exist
        if (config.hasNonNull("baseDateCompare")) {
            String baseDateCompare = config.get("baseDateCompare").asText();
            if (!context.getFormVariableNames().contains(baseDateCompare)) {
                addError(response, fieldId, "baseDateCompare");
            }
        }

        // baseDateConfiguration references
        if (config.has("baseDateConfiguration") && config.get("baseDateConfiguration").isObject()) {
            JsonNode baseDateConfig = config.get("baseDateConfiguration");
            // Entry keys are ignored; only the type string of each entry decides which context
            // list it is checked against.
            Iterator<Map.Entry<String, JsonNode>> fields = baseDateConfig.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                JsonNode conf = entry.getValue();
                // A type that starts with none of the three prefixes, including a missing type,
                // passes without any check.
                String typeValue = conf.path("type").asText("");

                if (typeValue.startsWith("__formData__.")) {
                    // Matching is by substring, so __formData__.dob passes if any bound field's
                    // name, say dob, occurs anywhere in the type string. An empty list makes
                    // anyMatch false and always reports the error.
                    boolean exists = context.getAllFieldsWithBindTo().stream()
                            .anyMatch(f -> typeValue.contains(f.getName()));
                    if (!exists)
                        addError(response, fieldId, "baseDateConfiguration:FIELD");
                } else if (typeValue.startsWith("__utilityData__.")) {
                    boolean exists = context.getFormVariableNames().stream()
                            .anyMatch(v -> typeValue.contains(v));
                    if (!exists)
                        addError(response, fieldId, "baseDateConfiguration:VARIABLE");
                } else if (typeValue.startsWith("__routeData__.")) {
                    boolean exists = context.getRouteList().stream()
                            .anyMatch(r -> typeValue.contains(r.get("value").toString()));
                    if (!exists)
                        addError(response, fieldId, "baseDateConfiguration:ROUTE");
                }
            }
        }

        // Fetch type references
        String fetchTypePath = config.path("fetchTypePath").asText("");
        String immunisationFetchPath = config.path("immunisationFetchPath").asText("");

        // Only a non-empty fetch path with fetchTypePath VARIABLE is checked, and only when it
        // begins with the utility data prefix; other prefixes pass.
        if ("VARIABLE".equals(fetchTypePath) && !immunisationFetchPath.isEmpty()) {
            if (immunisationFetchPath.startsWith("__utilityData__.")) {
                boolean exists = context.getFormVariableNames().stream()
                        .anyMatch(v -> immunisationFetchPath.contains(v));
                if (!exists)
                    addError(response, fieldId, "fetchType:VARIABLE");
            }
        }
    }

    /**
     * Each call builds a new FieldError holding exactly one code and adds it to the response, so
     * one field can produce several errors, one per failed reference.
     */
    private void addError(ValidationResponse response, String fieldId, String code) {
        FieldError error = new FieldError();
        error.setFieldId(fieldId);
        Set<String> codes = new HashSet<>();
        codes.add(code);
        error.setErrorCodes(codes);
        response.addError(error);
    }
}
