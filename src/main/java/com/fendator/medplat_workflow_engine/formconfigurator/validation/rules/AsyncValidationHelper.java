/*
 * Applies one rule to a single field config and reports through the shared ValidationResponse; the
 * context argument is not read.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.rules;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * A field with hasAsyncValidation switched on needs an asyncValidation config; a missing, null or
 * empty one gives "asyncValidation".
 */
@Component
public class AsyncValidationHelper {

    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response, String fieldId) {
        // A missing hasAsyncValidation counts as off.
        if (!config.path("hasAsyncValidation").asBoolean(false)) {
            return;
        }
        JsonNode asyncValidation = config.path("asyncValidation");
        // For Jackson a string, number or boolean node is also empty, so "asyncValidation": "x" is
        // an error; only a non-empty object or array passes.
        if (asyncValidation.isMissingNode() || asyncValidation.isNull() || asyncValidation.isEmpty()) {
            response.addError(new FieldError(fieldId, Set.of("asyncValidation")));
        }
    }
}
