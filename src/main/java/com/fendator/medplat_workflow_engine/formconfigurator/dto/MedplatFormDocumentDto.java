/*
 * Mutable Lombok bean describing one media file through UUIDs, names, extension, module id and
 * modification time.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.UUID;

@Setter
@Getter
@ToString
@EqualsAndHashCode
public class MedplatFormDocumentDto {

  private UUID mediaUUID;
  private UUID versionReferenceUUID;
  private UUID versionHistoryUUID;
  private String fileName;
  private String fileNameTh;
  private String extension;
  private String actualFileName;
  private Integer moduleId;
  private Date modifiedOn;

}
