package com.fendator.medplat_workflow_engine.formconfigurator.validation.rules;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Checks a dynamic date bound (minDate or maxDate) by the same rule as a dynamic time bound: a
 * "__utilityData__." bound must name a form variable ("dateVariable"), a "__formData__." bound a
 * field with bindTo ("dateField"). Any other value, "" included, passes.
 */
@Component
@RequiredArgsConstructor
public class DateValidationHelper {

    private final TimeValidationHelper timeValidationHelper;

    public void validateBound(String val, FormValidationContext context, ValidationResponse response, String fieldId) {
        timeValidationHelper.validateBound(val, context, response, fieldId, "date");
    }
}
