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
 * One version of a form's configuration: "1", "2", ... and "DRAFT". The configuration parts are
 * JSON held as text.
 */
@Getter
@Setter
@Entity
@Table(name = "medplat_form_version_history")
public class MedplatFormVersionHistory extends EntityAuditInfo implements Serializable {

    /**
     * No generator, so the caller assigns the UUID before the first save.
     */
    @Id
    @Column(name = "uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID uuid;

    /**
     * A plain column: versions are saved before their form master.
     */
    @Column(name = "form_master_uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID formMasterUuid;

    @Column(name = "version")
    private String version;

    @Column(name = "version_description", columnDefinition = "TEXT")
    private String versionDescription;

    @Column(name = "template_config", columnDefinition = "TEXT")
    private String templateConfig;

    @Column(name = "mobile_template_config", columnDefinition = "TEXT")
    private String mobileTemplateConfig;

    @Column(name = "template_css", columnDefinition = "TEXT")
    private String templateCss;

    @Column(name = "field_config", columnDefinition = "TEXT")
    private String fieldConfig;

    @Column(name = "form_object", columnDefinition = "TEXT")
    private String formObject;

    @Column(name = "form_vm", columnDefinition = "TEXT")
    private String formVm;

    @Column(name = "form_api", columnDefinition = "TEXT")
    private String formAPI;

    @Column(name = "execution_sequence", columnDefinition = "TEXT")
    private String executionSequence;

    @Column(name = "query_config", columnDefinition = "TEXT")
    private String queryConfig;

    @Column(name = "page_params", columnDefinition = "TEXT")
    private String pageParams;

    @Column(name = "offline_settings", columnDefinition = "TEXT")
    private String offlineSettings;

    @Column(name = "list_value_field_keys", columnDefinition = "TEXT")
    private String listValueFieldKeys;

    @Column(name = "return_object", columnDefinition = "TEXT")
    private String returnObject;

    @Column(name = "has_error")
    private Boolean hasError;

    /**
     * The last validation result as JSON, or null when the version has no errors.
     */
    @Column(name = "error_description", columnDefinition = "TEXT")
    private String errorDescription;
}
