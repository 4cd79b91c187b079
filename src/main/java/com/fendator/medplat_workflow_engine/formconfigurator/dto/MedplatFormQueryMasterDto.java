/*
 * Holds the fields of one form query record, with mobile variants for the query, params and
 * columns; Lombok's @Data generates getters, setters, equals, hashCode and toString.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import lombok.Data;

import java.util.UUID;

@Data
public class MedplatFormQueryMasterDto {

    private UUID uuid;

    private UUID formMasterUuid;

    private UUID formVersionHistoryUuid;

    private String version;

    private String value;

    private String queryCode;

    private String query;

    private String queryMobile;

    private String params;

    private String paramsMobile;

    /**
     * Boxed Boolean, so it may be null as well as true or false.
     */
    private Boolean isPagination;

    private String queryType;

    private String queryColumns;

    private String queryColumnsMobile;

    private String preValidationConfig;

}
