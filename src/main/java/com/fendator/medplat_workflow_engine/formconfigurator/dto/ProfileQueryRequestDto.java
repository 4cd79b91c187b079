/*
 * Wraps the list of chip queries for a profile query request.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import lombok.Data;

import java.util.List;

@Data
public class ProfileQueryRequestDto {

    private List<ProfileChipQueryDto> chips;
}
