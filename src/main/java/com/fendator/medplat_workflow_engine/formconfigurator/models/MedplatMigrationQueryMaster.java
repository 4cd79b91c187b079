/*
 * Maps one row of medplat_migration_query_master: a stored SQL query text tied to a form master
 * UUID, plus flags and a message that record whether it ran and whether it failed. It is a plain
 * JPA entity with hand-written accessors, and it inherits its audit columns from EntityAuditInfo.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.models;

import com.fendator.medplat_workflow_engine.common.model.EntityAuditInfo;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "medplat_migration_query_master")
public class MedplatMigrationQueryMaster extends EntityAuditInfo implements Serializable {

    /**
     * No generator is declared, so the uuid must be set through setUuid before the entity is
     * persisted.
     */
    @Id
    @Column(name = "uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID uuid;

    @NotNull(message = "Form master UUID cannot be null")
    @Column(name = "form_master_uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID formMasterUUID;

    @Column(name = "previous_migration_uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID previousMigrationUUID;

    @NotNull(message = "query cannot be null")
    @Column(name = "query")
    private String query;

    /**
     * Boolean wrappers let these flags be null, which is different from false, so callers should
     * check for null before unboxing.
     */
    @Column(name = "is_executed")
    private Boolean isExecuted;

    @Column(name = "is_error")
    private Boolean isError;

    @Column(name = "error_message")
    private String errorMessage;

    public MedplatMigrationQueryMaster() {
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getFormMasterUUID() {
        return formMasterUUID;
    }

    public void setFormMasterUUID(UUID formMasterUUID) {
        this.formMasterUUID = formMasterUUID;
    }

    public UUID getPreviousMigrationUUID() {
        return previousMigrationUUID;
    }

    public void setPreviousMigrationUUID(UUID previousMigrationUUID) {
        this.previousMigrationUUID = previousMigrationUUID;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Boolean getIsExecuted() {
        return isExecuted;
    }

    public void setIsExecuted(Boolean isExecuted) {
        this.isExecuted = isExecuted;
    }

    public Boolean getIsError() {
        return isError;
    }

    public void setIsError(Boolean error) {
        isError = error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
