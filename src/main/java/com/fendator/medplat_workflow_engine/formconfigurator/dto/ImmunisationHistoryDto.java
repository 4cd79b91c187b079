/*
 * One given immunisation dose as a Lombok @Data bean with snake_case JSON keys; the dose number
 * and given date stay plain strings and are not parsed.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ImmunisationHistoryDto {

    @JsonProperty("immunisation_name")
    private String immunisationName;

    @JsonProperty("dose_no")
    private String doseNo;

    @JsonProperty("immunisation_given_date")
    private String immunisationGivenDate;
}
