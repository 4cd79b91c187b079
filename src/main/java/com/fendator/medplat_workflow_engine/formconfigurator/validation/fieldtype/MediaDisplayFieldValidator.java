/*
 * Validates a media-display field. The shared condition helper checks its conditions first, then
 * the media source is checked against the context according to two config switches. Dynamic
 * sources must name a form variable that holds the URL or upload UUID. A static local upload must
 * reference a UUID the context knows as media. Other combinations, such as a static URL, get no
 * source check.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.fieldtype;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ConditionValidatorHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Validator for MEDIA_DISPLAY field type.
 * Validates conditions and the configured media source (dynamic variables or static upload).
 */
@Component
public class MediaDisplayFieldValidator implements FieldTypeValidator {

    private final ConditionValidatorHelper conditionValidatorHelper;

    public MediaDisplayFieldValidator(final ConditionValidatorHelper conditionValidatorHelper) {
        this.conditionValidatorHelper = conditionValidatorHelper;
    }

    @Override
    public List<String> getSupportedFieldTypes() {
        return Collections.singletonList("MEDIA_DISPLAY");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // path().asText() gives "" for a missing key, so an absent mode or source type reads as
        // empty, and then no source branch matches.
        String fieldId = config.path("id").asText();
        String isStaticOrDynamic = config.path("isStaticOrDynamic").asText();
        String mediaSourceType = config.path("mediaSourceType").asText();

        conditionValidatorHelper.validate(config, context, response, fieldId);

        // Example: mode DYNAMIC with source URL and mediaUrlVariable "photoLink" records
        // mediaUrlVariable unless photoLink is among the form variable names.
        if ("DYNAMIC".equals(isStaticOrDynamic)) {
            if ("URL".equals(mediaSourceType)) {
                String mediaUrlVariable = config.path("mediaUrlVariable").asText("");
                if (!context.getFormVariableNames().contains(mediaUrlVariable)) {
                    addError(response, fieldId, "mediaUrlVariable");
                }
            }
            if ("LOCAL_UPLOAD".equals(mediaSourceType)) {
                String mediaUUIDVariable = config.path("mediaUUIDVariable").asText("");
                if (!context.getFormVariableNames().contains(mediaUUIDVariable)) {
                    addError(response, fieldId, "mediaUUIDVariable");
                }
            }
        } else if ("STATIC".equals(isStaticOrDynamic)) {
            if ("LOCAL_UPLOAD".equals(mediaSourceType)) {
                JsonNode mediaUpload = config.path("mediaUpload");
                // An absent or null upload is skipped without error, as is one whose uuid is
                // missing or empty. Only a non-empty uuid is checked against the context's media
                // UUIDs.
                if (!mediaUpload.isMissingNode() && !mediaUpload.isNull()) {
                    String uuid = mediaUpload.path("uuid").asText(null);
                    if (uuid != null && !uuid.isEmpty()) {
                        if (!context.getMediaUuids().contains(uuid)) {
                            addError(response, fieldId, "mediaUpload");
                        }
                    }
                }
            }
        }
    }

    // <editor-fold defaultstate="collapsed" desc="private methods">
    private void addError(ValidationResponse response, String fieldId, String code) {
        // Adds one new FieldError for this field carrying only the given code.
        FieldError error = new FieldError();
        error.setFieldId(fieldId);
        Set<String> codes = new HashSet<>();
        codes.add(code);
        error.setErrorCodes(codes);
        response.addError(error);
    }
    // </editor-fold>
}
