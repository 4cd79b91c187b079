package com.fendator.medplat_workflow_engine.formconfigurator.validation.rules;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Media shown with a field's label must be one linked to the form version: a set labelMediaUUID
 * that is not among the version's media UUIDs gives "label:MEDIA".
 */
@Component
public class LabelMediaValidationHelper {

    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response, String fieldId) {
        String uuid = config.path("labelMediaUUID").asText("");
        if (!uuid.isEmpty() && !context.getMediaUuids().contains(uuid)) {
            response.addError(new FieldError(fieldId, Set.of("label:MEDIA")));
        }
    }
}
