/*
 * Mutable Lombok bean pairing a query code with an event UUID and a resource-id key.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import lombok.Getter;
import lombok.Setter;

import java.util.UUID;

@Getter
@Setter
public class MedplatFormDataEventConfigDto {
  private String queryCode;
  private UUID eventUUID;
  private String eventResourceIdKey;
}
