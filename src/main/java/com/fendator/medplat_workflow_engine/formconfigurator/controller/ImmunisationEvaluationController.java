/*
 * Exposes two POST endpoints under the immunisation path that take the same evaluation request
 * body and return the same response type. Each one delegates straight to the immunisation
 * evaluation service: /list calls getImmunisationList and /revalidate calls
 * revalidateImmunisationList. Any difference between listing and revalidating therefore lives in
 * the service.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.controller;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.ImmunisationEvaluationRequestDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.ImmunisationEvaluationResponseDto;
import com.fendator.medplat_workflow_engine.formconfigurator.service.ImmunisationEvaluationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/medplatform/v2/immunisation")
public class ImmunisationEvaluationController {

    @Autowired
    private ImmunisationEvaluationService immunisationEvaluationService;

    @PostMapping("/list")
    public ImmunisationEvaluationResponseDto getImmunisationList(@RequestBody ImmunisationEvaluationRequestDto request) {
        return immunisationEvaluationService.getImmunisationList(request);
    }

    /**
     * Uses the same request and response types as /list, so a change to either DTO affects both
     * endpoints.
     */
    @PostMapping("/revalidate")
    public ImmunisationEvaluationResponseDto revalidateImmunisationList(@RequestBody ImmunisationEvaluationRequestDto request) {
        return immunisationEvaluationService.revalidateImmunisationList(request);
    }
}
