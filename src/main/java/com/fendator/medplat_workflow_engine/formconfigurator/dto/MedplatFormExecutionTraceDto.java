package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One row in a form-submission execution trace.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class MedplatFormExecutionTraceDto {

    /** Global step number across the full execution. */
    private Integer sequenceNo;

    /** DEPENDENCY or API_CALL */
    private String nodeType;

    /** Dependency code (DEPENDENCY rows) or query_code (API_CALL rows). */
    private String code;

    /** Human-readable hierarchy path. */
    private String queryPath;

    // ─── DEPENDENCY-only fields ───────────────────────────────────────────────

    /** True when the dependency iterates multiple rows. */
    private Boolean hasLoop;

    /** Row index during iteration. */
    private Integer loopIndex;

    // ─── API_CALL-only fields ─────────────────────────────────────────────────

    /** The external API URL called by this query. */
    private String apiUrl;

    /** HTTP method used for the call (GET, POST, etc.). */
    private String apiMethod;

    /** Request body sent to the external API. */
    private Object requestData;

    /** Response body received from the external API. */
    private Object responseData;

    /** Time spent executing this query in milliseconds. */
    private Long executionTimeMs;

    /** The query_code of the DEPENDENCY that owns this API call. */
    private String parentQueryCode;
}
