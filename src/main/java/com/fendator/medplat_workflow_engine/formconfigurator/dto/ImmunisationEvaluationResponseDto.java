/*
 * Holds the result of an immunisation evaluation as a Lombok @Data bean that Jackson serialises
 * under snake_case keys.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class ImmunisationEvaluationResponseDto {

    /**
     * All three lists start empty, so any list that is never set serialises as [] rather than
     * null.
     */
    @JsonProperty("immunisation_list")
    private List<ImmunisationRenderDto> immunisationList = new ArrayList<>();

    @JsonProperty("immunisation_history")
    private List<ImmunisationHistoryDto> immunisationHistory = new ArrayList<>();

    @JsonProperty("affected_codes")
    private List<String> affectedCodes = new ArrayList<>();
}
