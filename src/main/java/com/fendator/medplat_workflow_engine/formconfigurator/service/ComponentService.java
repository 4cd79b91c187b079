/*
 * Declares one operation that turns a ProfileQueryRequestDto into a map of string keys to Boolean
 * results.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.ProfileQueryRequestDto;

import java.util.Map;

public interface ComponentService {

    Map<String, Boolean> evaluateChipQueries(ProfileQueryRequestDto requestDto);
}
