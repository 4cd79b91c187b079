/*
 * Validates an ICON field configuration. The shared bindTo, condition and event helpers run first;
 * then each clickConfig entry whose action is FORM_API has its API code and config checked through
 * ApiValidatorHelper. Every helper writes into the one response passed in, so findings accumulate
 * rather than stopping at the first problem.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.fieldtype;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ApiValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.BindToValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ConditionValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.EventValidatorHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Validator for ICON field type.
 * <p>
 * Validates API references in clickConfig configurations.
 *
 */
@Component
@AllArgsConstructor
public class IconFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;
    private final BindToValidatorHelper bindToValidatorHelper;
    private final ApiValidatorHelper apiValidatorHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        return Collections.singletonList("ICON");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // There is no fieldKey fallback here, so a field without an id is reported under an empty
        // string.
        String fieldId = config.has("id") ? config.get("id").asText() : "";

        // Shared validations
        bindToValidatorHelper.validate(config, context, response, fieldId);
        conditionValidatorHelper.validate(config, context, response, fieldId);
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);

        // 1. clickConfig validations (FORM_API)
        if (config.has("clickConfig") && config.get("clickConfig").isArray()) {
            for (JsonNode clickCfg : config.get("clickConfig")) {
                // path never returns null, so an entry with no action yields an empty string and
                // is skipped; actions other than FORM_API are not checked here at all.
                if ("FORM_API".equals(clickCfg.path("action").asText())) {
                    // A missing value becomes an empty API code, and a missing config becomes a
                    // MissingNode; both are still handed to the helper.
                    String apiCode = clickCfg.path("value").asText();
                    apiValidatorHelper.validateApiAction(apiCode, clickCfg.path("config"), context, response, fieldId, "");
                }
            }
        }
    }
}
