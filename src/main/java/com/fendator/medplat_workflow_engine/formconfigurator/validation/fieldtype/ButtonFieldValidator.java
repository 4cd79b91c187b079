/*
 * Validates a button field's JSON config by running the shared bind-to, condition, event and
 * label-media helpers, then checking each click action that calls a form API. Every clickConfig
 * entry whose action is FORM_API passes its value, as the API code, together with its config
 * sub-node, to the API helper, which reports into the same response. The validator adds no errors
 * of its own, so every finding comes from a helper.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.fieldtype;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ApiValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.BindToValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ConditionValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.EventValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.LabelMediaValidationHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Spring bean assembled from five helpers.
 */
@Component
public class ButtonFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;

    private final ConditionValidatorHelper conditionValidatorHelper;

    private final BindToValidatorHelper bindToValidatorHelper;

    private final ApiValidatorHelper apiValidatorHelper;

    private final LabelMediaValidationHelper labelMediaValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        // Returns an immutable list holding only BUTTON.
        return Collections.singletonList("BUTTON");
    }

    /**
     * Spring uses this only constructor to inject all five helpers.
     */
    public ButtonFieldValidator(final EventValidatorHelper eventValidatorHelper,
                                final ConditionValidatorHelper conditionValidatorHelper,
                                final BindToValidatorHelper bindToValidatorHelper,
                                final ApiValidatorHelper apiValidatorHelper,
                                final LabelMediaValidationHelper labelMediaValidationHelper) {
        this.eventValidatorHelper = eventValidatorHelper;
        this.conditionValidatorHelper = conditionValidatorHelper;
        this.bindToValidatorHelper = bindToValidatorHelper;
        this.apiValidatorHelper = apiValidatorHelper;
        this.labelMediaValidationHelper = labelMediaValidationHelper;
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // Without an id the field id is an empty string; there is no fieldKey fallback here.
        String fieldId = config.has("id") ? config.get("id").asText() : "";
        bindToValidatorHelper.validate(config, context, response, fieldId);
        conditionValidatorHelper.validate(config, context, response, fieldId);
        // get returns null when events is absent, and that null is passed straight to the helper.
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);
        labelMediaValidationHelper.validate(config, context, response, fieldId);
        // Validate API actions triggered on click
        if (config.has("clickConfig") && config.get("clickConfig").isArray()) {
            for (JsonNode clickCfg : config.get("clickConfig")) {
                // Entries with any other action, or none, are ignored; path keeps a missing action
                // from throwing.
                if ("FORM_API".equals(clickCfg.path("action").asText())) {
                    String apiCode = clickCfg.path("value").asText();
                    // A missing value or config reaches the helper as an empty string or a missing
                    // node, and the final argument is always an empty string here.
                    apiValidatorHelper.validateApiAction(apiCode, clickCfg.path("config"), context, response, fieldId, "");
                }
            }
        }
    }
}
