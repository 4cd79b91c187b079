/*
 * Maps one row of auth_provider_master to a JPA entity that holds, per API code, an endpoint URL,
 * HTTP method, authentication type, client identifier and free-text metadata, along with an active
 * flag. It has no logic of its own: the plain accessors read and write the fields, and Hibernate
 * moves them to and from the table.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.models;

import com.fendator.medplat_workflow_engine.common.model.EntityAuditInfo;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "auth_provider_master")
public class AuthProviderMaster extends EntityAuditInfo {

    /**
     * No generator is declared, so the caller must assign uuid before persisting; PostgresUUIDType
     * maps it to a native PostgreSQL uuid column.
     */
    @Id
    @Column(name = "uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID uuid;

    /**
     * Declared unique and non-null with at most 50 characters, so no two rows can share an api
     * code.
     */
    @Column(name = "api_code", nullable = false, unique = true, length = 50)
    private String apiCode;

    @Column(name = "api_url", length = 500)
    private String apiUrl;

    @Column(name = "http_method", length = 10)
    private String httpMethod;

    @Column(name = "auth_type", nullable = false, length = 50)
    private String authType;

    @Column(name = "client_identifier", length = 100)
    private String clientIdentifier;

    @Column(name = "meta_data", columnDefinition = "TEXT")
    private String metaData;

    /**
     * A new instance starts active, but a loaded row takes the stored value, which may be null
     * because the column allows it.
     */
    @Column(name = "is_active")
    private Boolean isActive = true;

    public UUID getUuid() {
        return uuid;
    }

    public String getApiCode() {
        return apiCode;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getAuthType() {
        return authType;
    }

    public String getClientIdentifier() {
        return clientIdentifier;
    }

    public String getMetaData() {
        return metaData;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    /**
     * The setters check nothing, so a null or over-length value shows up only when the row is
     * written.
     */
    public void setUuid(final UUID uuid) {
        this.uuid = uuid;
    }

    public void setApiCode(final String apiCode) {
        this.apiCode = apiCode;
    }

    public void setApiUrl(final String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setHttpMethod(final String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setAuthType(final String authType) {
        this.authType = authType;
    }

    public void setClientIdentifier(final String clientIdentifier) {
        this.clientIdentifier = clientIdentifier;
    }

    public void setMetaData(final String metaData) {
        this.metaData = metaData;
    }

    public void setIsActive(final Boolean isActive) {
        this.isActive = isActive;
    }
}
