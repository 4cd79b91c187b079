/*
 * Holds one field's identifier together with the set of error codes raised for it, with
 * Lombok-generated accessors and builder.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.result;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FieldError {
    private String fieldId;
    private Set<String> errorCodes;
}
