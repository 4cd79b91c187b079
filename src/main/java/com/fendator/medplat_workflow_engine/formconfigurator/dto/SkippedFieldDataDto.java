/*
 * Records which field was skipped and why. Instances are created through the Lombok builder.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@Builder
public class SkippedFieldDataDto {
    private String fieldId;
    private String fieldName;
    private String reason;
}
