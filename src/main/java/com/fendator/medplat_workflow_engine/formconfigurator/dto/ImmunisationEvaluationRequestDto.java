/*
 * Holds the input of an immunisation evaluation as a Lombok @Data bean, with Jackson binding each
 * snake_case JSON key through @JsonProperty; a key missing from the payload leaves its field null.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

@Data
public class ImmunisationEvaluationRequestDto {

    @JsonProperty("data_point")
    private String dataPoint;

    @JsonProperty("data_point_value")
    private String dataPointValue;

    @JsonProperty("recipient")
    private String recipient;

    @JsonProperty("base_date_categories")
    private List<String> baseDateCategories;

    @JsonProperty("base_date_value")
    private String baseDateValue;

    /**
     * A boxed Boolean, so an absent allow_past_entries stays null rather than becoming false.
     */
    @JsonProperty("allow_past_entries")
    private Boolean allowPastEntries;

    @JsonProperty("selected_immunisations")
    private List<SelectedImmunisationDto> selectedImmunisations;

    @JsonProperty("trigger_immunisation_code")
    private String triggerImmunisationCode;
}
