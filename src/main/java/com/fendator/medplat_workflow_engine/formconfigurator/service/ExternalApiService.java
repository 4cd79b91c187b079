/*
 * Declares one operation that takes an ExternalApiRequestDto and returns its outcome as a Spring
 * ResponseEntity with an untyped body.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.ExternalApiRequestDto;

import org.springframework.http.ResponseEntity;

public interface ExternalApiService {

    ResponseEntity<Object> executeExternalApi(ExternalApiRequestDto requestDto);
}
