/*
 * Binds one dose configuration from snake_case JSON keys. The explicit annotated setters take the
 * place of the ones Lombok @Data would otherwise generate.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class ImmunisationDoseConfigDto {
    /**
     * This field has no annotation, so Jackson binds it from the key index.
     */
    private String index;
    @JsonProperty("dose_label")
    private String doseLabel;
    @JsonProperty("min_date")
    private String minDate;
    @JsonProperty("max_date")
    private String maxDate;
    /**
     * Because this is a primitive, it stays false when the key is absent.
     */
    @JsonProperty("overdue")
    private boolean overdue;

    @JsonProperty("dose_label")
    public void setDoseLabel(String doseLabel) {
        this.doseLabel = doseLabel;
    }

    @JsonProperty("min_date")
    public void setMinDate(String minDate) {
        this.minDate = minDate;
    }

    @JsonProperty("max_date")
    public void setMaxDate(String maxDate) {
        this.maxDate = maxDate;
    }

    @JsonProperty("overdue")
    public void setOverdue(boolean overdue) {
        this.overdue = overdue;
    }
}
