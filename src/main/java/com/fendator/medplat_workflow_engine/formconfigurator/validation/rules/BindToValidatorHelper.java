package com.fendator.medplat_workflow_engine.formconfigurator.validation.rules;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * A field's bindTo must be one of the object paths of the form object (bindToObjectKeys, for
 * example "__formData__.details" or "__formData__.member[__i__]"); otherwise "bindTo". A field
 * without a bindTo stores nothing and passes.
 */
@Component
public class BindToValidatorHelper {

    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response, String fieldId) {
        String bindTo = config.path("bindTo").asText("");
        if (!bindTo.isEmpty() && !context.getBindToObjectKeys().contains(bindTo)) {
            response.addError(new FieldError(fieldId, Set.of("bindTo")));
        }
    }
}
