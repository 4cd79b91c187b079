/*
 * One stored query of a form version as a JPA entity, with audit columns filled by EntityAuditInfo
 * on save. A row is tied to its version through formVersionHistoryUuid and also carries the form
 * master UUID and the version text, so copying to another version means writing new rows with
 * these three changed. The web text lives in query and params, with separate mobile columns beside
 * them.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.models;

import com.fendator.medplat_workflow_engine.common.model.EntityAuditInfo;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormQueryType;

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
 * A query stored for one form version, with its SQL for web and mobile and its parameter names
 * (comma separated).
 */
@Getter
@Setter
@Entity
@Table(name = "medplat_form_query_master")
public class MedplatFormQueryMaster extends EntityAuditInfo implements Serializable {

    /**
     * No generator, so the caller assigns the UUID before the first save.
     */
    @Id
    @Column(name = "uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID uuid;

    @Column(name = "form_master_uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID formMasterUuid;

    @Column(name = "form_version_history_uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID formVersionHistoryUuid;

    /**
     * Version text repeated from the version row; the mapper sets it together with
     * formVersionHistoryUuid when copying.
     */
    @Column(name = "version")
    private String version;

    @Column(name = "value", columnDefinition = "TEXT")
    private String value;

    @Column(name = "query_code")
    private String queryCode;

    @Column(name = "query", columnDefinition = "TEXT")
    private String query;

    @Column(name = "query_mobile", columnDefinition = "TEXT")
    private String queryMobile;

    /**
     * Each name here matches a #name# in the query text, which ConstantUtil.replaceParamWithValue
     * swaps for a bind parameter, or NULL when no value is given.
     */
    @Column(name = "params", columnDefinition = "TEXT")
    private String params;

    @Column(name = "params_mobile", columnDefinition = "TEXT")
    private String paramsMobile;

    @Column(name = "is_pagination")
    private Boolean isPagination;

    /**
     * Stored as the constant's name, so renaming a FormQueryType constant stops existing rows from
     * being read.
     */
    @Column(name = "query_type")
    @Enumerated(EnumType.STRING)
    private FormQueryType queryType;

    @Column(name = "query_columns", columnDefinition = "TEXT")
    private String queryColumns;

    @Column(name = "query_columns_mobile", columnDefinition = "TEXT")
    private String queryColumnsMobile;

    @Column(name = "pre_validation_config", columnDefinition = "TEXT")
    private String preValidationConfig;
}
