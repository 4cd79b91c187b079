/*
 * Declares two operations with the same shape: each takes an ImmunisationEvaluationRequestDto and
 * returns an ImmunisationEvaluationResponseDto, so callers of either handle the same result type.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.ImmunisationEvaluationRequestDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.ImmunisationEvaluationResponseDto;

public interface ImmunisationEvaluationService {

    ImmunisationEvaluationResponseDto getImmunisationList(ImmunisationEvaluationRequestDto request);

    ImmunisationEvaluationResponseDto revalidateImmunisationList(ImmunisationEvaluationRequestDto request);
}
