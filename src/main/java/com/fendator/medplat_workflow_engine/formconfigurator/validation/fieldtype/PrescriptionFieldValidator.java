/*
 * Validates a PRESCRIPTION field's configuration: after four shared rule helpers it checks the
 * prescription item list, the title and date references, and whether a required prescription has
 * anything to require. Every check appends to the same ValidationResponse and none returns early
 * for the others, so one config can yield many errors. References resolve the same way throughout:
 * names starting "__formData__." must match the name of a field with a bindTo, and names starting
 * "__utilityData__." must appear among the form variable names. Item-level codes end with the
 * item's index so the faulty entry can be found.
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
public class PrescriptionFieldValidator implements FieldTypeValidator {

  private final EventValidatorHelper eventValidatorHelper;
  private final ConditionValidatorHelper conditionValidatorHelper;
  private final BindToValidatorHelper bindToValidatorHelper;
  private final LabelMediaValidationHelper labelMediaValidationHelper;

  @Override
  public List<String> getSupportedFieldTypes() {
    return Collections.singletonList("PRESCRIPTION");
  }

  @Override
  public void validate(
      JsonNode config, FormValidationContext context, ValidationResponse response) {
    // Unlike the other field validators, there is no "fieldKey" or "unknown" fallback: a config
    // without "id" tags its errors with an empty string.
    String fieldId = config.has("id") ? config.get("id").asText() : "";

    bindToValidatorHelper.validate(config, context, response, fieldId);

    conditionValidatorHelper.validate(config, context, response, fieldId);

    eventValidatorHelper.validate(config.get("events"), context, response, fieldId);

    labelMediaValidationHelper.validate(config, context, response, fieldId);

    this.validatePrescriptionDetails(config, context, response, fieldId);

    this.validatePrescriptionTitle(config, context, response, fieldId);

    this.validatePrescriptionDate(config, context, response, fieldId);

    this.validatePrescriptionRequirable(config, context, response, fieldId);
  }

  private void validatePrescriptionDetails(
      JsonNode config, FormValidationContext context, ValidationResponse response, String fieldId) {
    JsonNode prescriptionDetails = config.get("prescriptionData");
    // A missing, non-array or empty "prescriptionData" all lead to the single "prescription:EMPTY"
    // error.
    if (prescriptionDetails != null && prescriptionDetails.isArray() && !prescriptionDetails.isEmpty()) {
      for (int i = 0; i < prescriptionDetails.size(); i++) {
        JsonNode option = prescriptionDetails.get(i);
        // Entries without "itemType" default to "field", and any value other than "section" is
        // validated as one plain field.
        String itemType = option.path("itemType").asText("field").trim();
        if ("section".equals(itemType)) {
          String sectionTitle = option.path("title").asText("").trim();
          if (sectionTitle.isEmpty()) {
            this.addError(response, fieldId, "prescription:SECTION_TITLE_MISSING:" + i);
          }
          // A section whose "fields" is absent or not an array is checked only for its title.
          // Child indexes are "section.child", so the second field of the fourth entry reports as
          // "3.1".
          JsonNode sectionFields = option.get("fields");
          if (sectionFields != null && sectionFields.isArray()) {
            for (int j = 0; j < sectionFields.size(); j++) {
              JsonNode child = sectionFields.get(j);
              this.validatePrescriptionField(child, context, response, fieldId, i + "." + j);
            }
          }
        } else {
          this.validatePrescriptionField(option, context, response, fieldId, String.valueOf(i));
        }
      }
    } else {
      this.addError(response, fieldId, "prescription:EMPTY");
    }
  }

  private void validatePrescriptionTitle(
      JsonNode config, FormValidationContext context, ValidationResponse response, String fieldId) {
    // Nothing is flagged when the title is empty or starts with neither prefix; the "CUSTOM"
    // marker just returns before the prefix checks.
    String prescriptionTitle = config.path("prescriptionTitle").asText("").trim();
    if ("CUSTOM".equals(prescriptionTitle)) {
      return; // custom title — no further validation needed
    }
    if (prescriptionTitle.startsWith("__formData__.")) {
      boolean fieldExists = context.getAllFieldsWithBindTo().stream()
          .anyMatch(f -> f.getName().equals(prescriptionTitle));
      if (!fieldExists) {
        this.addError(response, fieldId, "prescriptionTitle:FIELD");
      }
    } else if (prescriptionTitle.startsWith("__utilityData__.")) {
      if (!context.getFormVariableNames().contains(prescriptionTitle)) {
        this.addError(response, fieldId, "prescriptionTitle:VARIABLE");
      }
    }
  }

  private void validatePrescriptionDate(
      JsonNode config, FormValidationContext context, ValidationResponse response, String fieldId) {
    String prescriptionDate = config.path("prescriptionDate").asText("").trim();
    // Unlike the title, the date is mandatory: an empty or whitespace-only value records
    // "prescriptionDate:EMPTY" and skips the reference checks.
    if (prescriptionDate.isEmpty()) {
      this.addError(response, fieldId, "prescriptionDate:EMPTY");
      return;
    }
    if (prescriptionDate.startsWith("__formData__.")) {
      boolean fieldExists = context.getAllFieldsWithBindTo().stream()
          .anyMatch(f -> f.getName().equals(prescriptionDate));
      if (!fieldExists) {
        this.addError(response, fieldId, "prescriptionDate:FIELD");
      }
    } else if (prescriptionDate.startsWith("__utilityData__.")) {
      if (!context.getFormVariableNames().contains(prescriptionDate)) {
        this.addError(response, fieldId, "prescriptionDate:VARIABLE");
      }
    }
  }

  private void validatePrescriptionRequirable(
      JsonNode config, FormValidationContext context, ValidationResponse response, String fieldId) {
    // A boolean true and the string "true" both read as "true" here, so either makes the field
    // required; anything else, including absence, skips this check.
    String isRequired = config.path("isRequired").asText("false");
    if ("true".equals(isRequired)) {
      boolean hasMedicines = false;
      JsonNode suggestedMedicines = config.get("suggestedMedicines");
      // A non-blank string, a non-empty array or boolean true count as medicines, and any other
      // non-null node such as a number or object also counts. For example "  " and [] both leave
      // it false.
      if (suggestedMedicines != null && !suggestedMedicines.isNull()) {
        if (suggestedMedicines.isTextual()) {
          hasMedicines = !suggestedMedicines.asText().trim().isEmpty();
        } else if (suggestedMedicines.isArray()) {
          hasMedicines = suggestedMedicines.size() > 0;
        } else if (suggestedMedicines.isBoolean()) {
          hasMedicines = suggestedMedicines.asBoolean();
        } else {
          hasMedicines = true;
        }
      }

      boolean hasOptionalCondition = false;
      JsonNode requirable = config.get("requirable");
      // The required field also passes when "requirable.conditions.options" is a non-empty array,
      // even with no suggested medicines.
      if (requirable != null && requirable.has("conditions")) {
        JsonNode conditions = requirable.get("conditions");
        if (conditions.has("options") && conditions.get("options").isArray()
            && conditions.get("options").size() > 0) {
          hasOptionalCondition = true;
        }
      }

      if (!hasMedicines && !hasOptionalCondition) {
        this.addError(response, fieldId, "prescription:REQUIRABLE");
      }
    }
  }

  /**
   * Checks one prescription item: label presence, then a fieldKey rule chosen by bindTo. For FIELD
   * and VARIABLE an empty fieldKey is not flagged; only CUSTOM demands one. Any other bindTo value
   * gets the label check alone.
   */
  private void validatePrescriptionField(
      JsonNode field,
      FormValidationContext context,
      ValidationResponse response,
      String fieldId,
      String index) {
    String bindTo = field.path("bindTo").asText("").trim();
    String fieldKey = field.path("fieldKey").asText("").trim();
    String label = field.path("label").asText("").trim();

    if (label.isEmpty()) {
      this.addError(response, fieldId, "prescription:LABEL_MISSING:" + index);
    }

    if ("FIELD".equals(bindTo)) {
      if (!fieldKey.isEmpty()) {
        boolean fieldExists = context.getAllFieldsWithBindTo().stream()
            .anyMatch(f -> f.getName().equals(fieldKey));
        if (!fieldExists) {
          // These reference codes carry no index, unlike the label and custom codes, so several
          // failing items produce identical codes.
          this.addError(response, fieldId, "prescription:FIELD");
        }
      }
    } else if ("VARIABLE".equals(bindTo)) {
      if (!fieldKey.isEmpty() && !context.getFormVariableNames().contains(fieldKey)) {
        this.addError(response, fieldId, "prescription:VARIABLE");
      }
    } else if ("CUSTOM".equals(bindTo)) {
      if (fieldKey.isEmpty()) {
        this.addError(response, fieldId, "prescription:CUSTOM_MISSING:" + index);
      }
    }
  }

  /**
   * Each call adds one FieldError with one code, so a field with several problems appears once per
   * problem.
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
