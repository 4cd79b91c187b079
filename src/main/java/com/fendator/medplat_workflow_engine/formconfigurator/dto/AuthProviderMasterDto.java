/*
 * Carries one auth provider record. Lombok generates accessors, equals, hashCode, toString, a
 * builder, and both no-argument and all-argument constructors.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AuthProviderMasterDto {
    private UUID uuid;
    private String apiCode;
    private String apiUrl;
    private String httpMethod;
    private String authType;
    private String clientIdentifier;
    private String metaData;
}
