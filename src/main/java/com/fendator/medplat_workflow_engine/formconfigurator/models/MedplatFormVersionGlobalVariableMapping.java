package com.fendator.medplat_workflow_engine.formconfigurator.models;

import com.fendator.medplat_workflow_engine.common.model.EntityAuditInfo;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Type;

/**
 * Records that a form version uses a global variable.
 */
@Getter
@Setter
@Entity
@Table(name = "medplat_form_version_global_variable_mapping")
public class MedplatFormVersionGlobalVariableMapping extends EntityAuditInfo implements Serializable {

    /**
     * No generator, so the caller assigns the UUID before the first save.
     */
    @Id
    @Column(name = "uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID uuid;

    @Column(name = "form_version_uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID formVersionUUID;

    @Column(name = "global_variable_uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID globalVariableUuid;
}
