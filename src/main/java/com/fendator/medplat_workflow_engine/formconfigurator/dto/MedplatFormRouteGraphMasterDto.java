/*
 * Holds route fields linking a source form code and version to destination codes; Lombok's @Data
 * generates accessors and equality.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import lombok.Data;

import java.util.List;
import java.util.UUID;

@Data
public class MedplatFormRouteGraphMasterDto {
    private UUID uuid;
    private String sourceFormCode;
    private UUID sourceVersionHistoryUUID;
    private String destinationFormCode;
    private List<String> destinationFormCodes;
}
