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
 * A field definition shared by all forms, found by its code.
 */
@Getter
@Setter
@Entity
@Table(name = "medplat_form_standard_field_master")
public class MedplatFormStandardFieldMaster extends EntityAuditInfo implements Serializable {

    /**
     * No generator, so the caller assigns the UUID before the first save.
     */
    @Id
    @Column(name = "uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID uuid;

    @Column(name = "field_code")
    private String fieldCode;

    @Column(name = "field_name")
    private String fieldName;

    @Column(name = "field_type")
    private String fieldType;

    @Column(name = "field_config", columnDefinition = "TEXT")
    private String fieldConfig;

    @Column(name = "list_value_field_keys", columnDefinition = "TEXT")
    private String listValueFieldKeys;
}
