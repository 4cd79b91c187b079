/*
 * Carries one migration query for a form master with its execution and error status. Lombok @Data
 * supplies accessors, equals, hashCode and toString.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import lombok.Data;

import java.util.UUID;

/**
 * <p>Description: Dto for MedplatMigrationQueryMaster entity</p>
 *
 */
@Data
public class MedplatMigrationQueryMasterDto {

    private UUID uuid;

    private UUID formMasterUUID;

    private UUID previousMigrationUUID;

    private String query;

    private Boolean isExecuted;

    private Boolean isError;

    private String errorMessage;

    private UUID startUUID;

    private UUID endUUID;
}
