/*
 * Declares the operations on master global variables. Writes take a GlobalVariableRequestDto, and
 * reads return GlobalVariableResponseDto, either one by UUID or as a list of all or of those
 * matched by variable name. Rollback takes the variable's UUID and a log record's UUID and returns
 * nothing.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.GlobalVariableRequestDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.GlobalVariableResponseDto;

import java.util.List;
import java.util.UUID;

public interface MedplatMasterGlobalVariablesService {

    GlobalVariableResponseDto createGlobalVariable(GlobalVariableRequestDto request);

    GlobalVariableResponseDto updateGlobalVariable(UUID uuid, GlobalVariableRequestDto request);

    GlobalVariableResponseDto getGlobalVariable(UUID uuid);

    List<GlobalVariableResponseDto> getAllGlobalVariables();

    List<GlobalVariableResponseDto> searchVariablesByName(String variableName);

    void rollbackGlobalVariable(UUID globalVariableUuid, UUID logRecordUuid);
}
