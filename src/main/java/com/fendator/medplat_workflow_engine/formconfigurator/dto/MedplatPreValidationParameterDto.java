/*
 * Pairs a query code with named parameters, which LinkedHashMap keeps in insertion order.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import lombok.Getter;
import lombok.Setter;

import java.util.LinkedHashMap;

@Setter
@Getter
public class MedplatPreValidationParameterDto {

    private String queryCode;

    private LinkedHashMap<String, Object> parameters;
}
