/*
 * Mutable Lombok bean grouping response maps by string key, with a traceable identifier in three
 * forms and a sync state.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormDataState;
import lombok.Getter;
import lombok.Setter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

@Getter
@Setter
public class MedplatFormDataResponseDto {

  /**
   * Starts as an empty HashMap, so the order of its keys is unspecified, unlike the
   * insertion-ordered inner maps.
   */
  private Map<String, LinkedHashMap<String, Object>> responseData = new HashMap<>();
  private Integer traceableId;
  private UUID traceableUUID;
  private String traceableString;
  private FormDataState syncStatus;
}
