/*
 * Mutable Lombok bean carrying a query's params and response as insertion-ordered maps.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import lombok.Getter;
import lombok.Setter;

import java.util.LinkedHashMap;

@Getter
@Setter
public class MedplatFormDataQueryDto {
  /**
   * Both maps start empty, so a new instance never returns a null map.
   */
  private LinkedHashMap<String, Object> params = new LinkedHashMap<>();
  private LinkedHashMap<String, Object> response = new LinkedHashMap<>();
}
