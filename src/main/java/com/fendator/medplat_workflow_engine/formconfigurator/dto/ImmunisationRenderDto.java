/*
 * Describes one immunisation as a Lombok @Data bean for Jackson; both lists start empty, so they
 * serialise as [] when never set.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Data
public class ImmunisationRenderDto {

    private String code;

    private String name;

    @JsonProperty("dose_config")
    private List<ImmunisationDoseConfigDto> doseConfig = new ArrayList<>();

    @JsonProperty("total_dose_count")
    private Integer totalDoseCount;

    @JsonProperty("booster_count")
    private Integer boosterCount;

    @JsonProperty("affects_others")
    private Boolean affectsOthers;

    // Type-agnostic validation list.
    private List<Map<String, Object>> validations = new ArrayList<>();
}
