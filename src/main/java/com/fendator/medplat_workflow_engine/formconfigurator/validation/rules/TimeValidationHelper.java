/*
 * Checks date or time bound values that point at form variables or form fields, and reports an
 * error coded with the bound kind when the reference does not resolve.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.rules;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class TimeValidationHelper {

    /**
     * Passing "time" gives the codes timeVariable and timeField.
     */
    public void validateTimeBound(String val, FormValidationContext context, ValidationResponse response, String fieldId) {
        validateBound(val, context, response, fieldId, "time");
    }

    /**
     * Shared by time and date bounds: the codes are the kind followed by "Variable" or "Field".
     */
    public void validateBound(String val, FormValidationContext context, ValidationResponse response, String fieldId, String kind) {
        // A bound referencing a variable or field must point to an existing one
        if (val.startsWith("__utilityData__.") && !context.getFormVariableNames().contains(val)) {
            // Example: kind "date" and a __utilityData__. value missing from the variable names
            // yields "dateVariable".
            addError(response, fieldId, kind + "Variable");
        }
        // The two checks are independent. A value with neither prefix, such as a literal bound,
        // passes unchecked.
        if (val.startsWith("__formData__.") && context.getAllFieldsWithBindTo().stream().noneMatch(f -> f.getName().equals(val))) {
            addError(response, fieldId, kind + "Field");
        }
    }
    /**
     * Records exactly one code per FieldError for the given field.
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
