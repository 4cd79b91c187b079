/*
 * Lombok @Data holder pairing a source form code with a linked form's uuid, code, name, versions
 * string and its migration query records.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatMigrationQueryMaster;
import lombok.Data;

import java.util.List;

@Data
public class MedplatFormLinkedFormsDto {
    private String sourceFormCode;
    private String uuid;
    private String formCode;
    private String formName;
    private String versions;
    private List<MedplatMigrationQueryMaster> migrationList;
}
