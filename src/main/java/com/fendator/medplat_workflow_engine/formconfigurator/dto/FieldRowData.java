/*
 * Holds one form field row with its options. The public fields can be read directly as well as
 * through the Lombok getters and setters.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class FieldRowData {
    public String question;
    public String type;
    public Boolean isMandatory;
    public Integer length;
    public List<FieldOptionData> options;
}
