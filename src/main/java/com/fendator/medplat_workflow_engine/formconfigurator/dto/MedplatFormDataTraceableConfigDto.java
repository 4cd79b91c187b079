/*
 * Mutable Lombok bean naming a query code plus the key and type of a traceable id.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MedplatFormDataTraceableConfigDto {
  private String queryCode;
  private String traceableIdKey;
  private String traceableIdType;
}
