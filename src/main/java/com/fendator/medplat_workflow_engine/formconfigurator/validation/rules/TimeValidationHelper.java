package com.fendator.medplat_workflow_engine.formconfigurator.validation.rules;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class TimeValidationHelper {

    public void validateTimeBound(String val, FormValidationContext context, ValidationResponse response, String fieldId) {
        // A time bound referencing a variable or field must point to an existing one
        if (val.startsWith("__utilityData__.") && !context.getFormVariableNames().contains(val)) {
            addError(response, fieldId, "timeVariable");
        }
        // Field names are compared including the "__formData__." prefix.
        if (val.startsWith("__formData__.") && context.getAllFieldsWithBindTo().stream().noneMatch(f -> f.getName().equals(val))) {
            addError(response, fieldId, "timeField");
        }
    }
    private void addError(ValidationResponse response, String fieldId, String code) {
        FieldError error = new FieldError();
        error.setFieldId(fieldId);
        Set<String> codes = new HashSet<>();
        codes.add(code);
        error.setErrorCodes(codes);
        response.addError(error);
    }
}
