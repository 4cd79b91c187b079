/*
 * Records one outgoing API call as a JPA entity in external_api_logs: the API name, the form
 * version it ran for, the request sent (URL, method, headers, payload), the response status and
 * body, a success flag, an error message and the elapsed time. Instances are filled through plain
 * setters and then saved. The class holds no logic, so the caller decides which fields a
 * successful call or a failed call fills.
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
@Table(name = "external_api_logs")
public class ExternalApiLogs extends EntityAuditInfo {

    /**
     * No generator is declared, so the caller must set uuid before the log is persisted.
     */
    @Id
    @Column(name = "uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID uuid;

    /**
     * Apart from the id, this is the only column declared non-null, so every log row needs at
     * least an API name.
     */
    @Column(name = "api_name", nullable = false)
    private String apiName;

    @Column(name = "form_version_history_uuid")
    private UUID formVersionHistoryUuid;

    /**
     * requestUrl and httpMethod stay empty in the error log of a request that never had them (an
     * unknown managed API). The method is limited to 10 characters.
     */
    @Column(name = "request_url", columnDefinition = "TEXT")
    private String requestUrl;

    @Column(name = "http_method", length = 10)
    private String httpMethod;

    /**
     * Headers and payload are plain text, so the caller must serialize any structured value before
     * setting it.
     */
    @Column(name = "request_headers", columnDefinition = "TEXT")
    private String requestHeaders;

    @Column(name = "request_payload", columnDefinition = "TEXT")
    private String requestPayload;

    /**
     * Boxed, so the status code stays null until one is set instead of reading as zero.
     */
    @Column(name = "response_status_code")
    private Integer responseStatusCode;

    @Column(name = "response_data", columnDefinition = "TEXT")
    private String responseData;

    // Defaults to false
    @Column(name = "is_success")
    private Boolean isSuccess = false;

    /**
     * A TEXT column, so long messages fit without a length limit.
     */
    @Column(name = "error_message", columnDefinition = "TEXT")
    private String errorMessage;

    /**
     * Boxed like the status code, so null means no time was set rather than zero.
     */
    @Column(name = "execution_time_ms")
    private Long executionTimeMs;

    public UUID getUuid() {
        return uuid;
    }

    public String getApiName() {
        return apiName;
    }

    public UUID getFormVersionHistoryUuid() {
        return formVersionHistoryUuid;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getRequestHeaders() {
        return requestHeaders;
    }

    public String getRequestPayload() {
        return requestPayload;
    }

    public Integer getResponseStatusCode() {
        return responseStatusCode;
    }

    public String getResponseData() {
        return responseData;
    }

    public Boolean getIsSuccess() {
        return isSuccess;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Long getExecutionTimeMs() {
        return executionTimeMs;
    }

    /**
     * The setters store values as given, and nothing trims the HTTP method to its 10-character
     * limit, so a longer value fails only when the row is written.
     */
    public void setUuid(final UUID uuid) {
        this.uuid = uuid;
    }

    public void setApiName(final String apiName) {
        this.apiName = apiName;
    }

    public void setFormVersionHistoryUuid(final UUID formVersionHistoryUuid) {
        this.formVersionHistoryUuid = formVersionHistoryUuid;
    }

    public void setRequestUrl(final String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public void setHttpMethod(final String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setRequestHeaders(final String requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public void setRequestPayload(final String requestPayload) {
        this.requestPayload = requestPayload;
    }

    public void setResponseStatusCode(final Integer responseStatusCode) {
        this.responseStatusCode = responseStatusCode;
    }

    public void setResponseData(final String responseData) {
        this.responseData = responseData;
    }

    public void setIsSuccess(final Boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setExecutionTimeMs(final Long executionTimeMs) {
        this.executionTimeMs = executionTimeMs;
    }
}
