/*
 * Validates a HOSPITAL_REFERRAL field's configuration. After the shared binding, condition, event
 * and label-media checks, it reads loadHospital to decide where the hospital comes from. For
 * VARIABLE, the named hospitalVariable must be a form variable; for FIELD, hospitalField must
 * match a bound field's name. Any other source value gets no further check, and each failure is
 * appended to the shared response as a FieldError.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.fieldtype;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.BindToValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ConditionValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.EventValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.LabelMediaValidationHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class HospitalReferralFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;

    private final ConditionValidatorHelper conditionValidatorHelper;

    private final BindToValidatorHelper bindToValidatorHelper;

    private final LabelMediaValidationHelper labelMediaValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        return Collections.singletonList("HOSPITAL_REFERRAL");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // A missing id gives "" here, with no fieldKey fallback.
        String fieldId = config.has("id") ? config.get("id").asText() : "";
        bindToValidatorHelper.validate(config, context, response, fieldId);
        conditionValidatorHelper.validate(config, context, response, fieldId);
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);
        labelMediaValidationHelper.validate(config, context, response, fieldId);

        String loadHospital = config.path("loadHospital").asText();
        // loadHospital can match at most one of the two branches, so a single call adds at most
        // one hospital error.
        if ("VARIABLE".equals(loadHospital)) {
            // A missing hospitalVariable reads as "", which fails unless "" is itself a form
            // variable name.
            String var = config.path("hospitalVariable").asText();
            if (!context.getFormVariableNames().contains(var)) {
                addError(response, fieldId, "hospitalVariable");
            }
        }

        if ("FIELD".equals(loadHospital)) {
            String field = config.path("hospitalField").asText();
            // Matched by field name, not id; if no fields have bindings, any FIELD source fails.
            if (context.getAllFieldsWithBindTo().stream().noneMatch(f -> f.getName().equals(field))) {
                addError(response, fieldId, "hospitalField");
            }
        }
    }

    /**
     * The error codes passed in are the config key names, hospitalVariable or hospitalField, so
     * the error points at the offending setting.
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
