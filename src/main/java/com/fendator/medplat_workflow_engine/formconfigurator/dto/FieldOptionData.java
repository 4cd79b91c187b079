package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One option (key and value) of a field read from an uploaded question sheet.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class FieldOptionData {
    public String key;
    public String value;
}
