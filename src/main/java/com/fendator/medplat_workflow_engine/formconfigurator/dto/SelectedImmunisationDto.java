package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * One element of selected_immunisations: a dose chosen in the current request.
 */
@Data
public class SelectedImmunisationDto {

    @JsonProperty("code")
    private String code;

    @JsonProperty("dose_index")
    private String doseIndex;

    @JsonProperty("date")
    private String date;
}
