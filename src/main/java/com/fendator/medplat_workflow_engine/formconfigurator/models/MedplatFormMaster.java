package com.fendator.medplat_workflow_engine.formconfigurator.models;

import com.fendator.medplat_workflow_engine.common.model.EntityAuditInfo;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormBuilderType;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormType;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.State;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Type;

/**
 * One form. Its configuration lives in medplat_form_version_history, one row per version, and
 * currentVersion names the version in use.
 */
@Getter
@Setter
@Entity
@Table(name = "medplat_form_master")
public class MedplatFormMaster extends EntityAuditInfo implements Serializable {

    /**
     * No generator, so the caller assigns the UUID before the first save.
     */
    @Id
    @Column(name = "uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID uuid;

    @Column(name = "form_name")
    private String formName;

    @Column(name = "form_code")
    private String formCode;

    @Column(name = "current_version")
    private String currentVersion;

    @Column(name = "menu_config_id")
    private Integer menuConfigId;

    @Column(name = "state")
    @Enumerated(EnumType.STRING)
    private State state;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "is_separate_feature")
    private Boolean isSeparateFeature;

    @Column(name = "form_type")
    @Enumerated(EnumType.STRING)
    private FormType formType;

    @Column(name = "builder_type")
    @Enumerated(EnumType.STRING)
    private FormBuilderType builderType;

    /**
     * The newest migration script of this form; a new script points back to it.
     */
    @Column(name = "last_migration_query_uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID lastMigrationQueryUUID;
}
