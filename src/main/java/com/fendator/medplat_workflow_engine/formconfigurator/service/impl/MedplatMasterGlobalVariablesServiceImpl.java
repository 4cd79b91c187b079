/*
 * Manages global variables held in a master table: create, update, read, search, and rollback to
 * an earlier logged state. Create maps the request to an entity and validates its name and type.
 * It rejects a name already used in any letter case, derives the parameter list from the
 * '#'-delimited tokens in the setter method, and saves the entity under a fresh UUID. Each update
 * first stores a JSON snapshot of the current state as a log record, then overwrites the fields
 * and derives the params again. If the set of params changes, every form version mapped to the
 * variable is flagged with an error. Rollback reads one of those snapshots back and copies its
 * fields onto the live entity.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service.impl;

import com.fendator.medplat_workflow_engine.exception.MedplatFormUserException;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.GlobalVariableRequestDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.GlobalVariableResponseDto;
import com.fendator.medplat_workflow_engine.formconfigurator.mapper.GlobalVariableMapper;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormVersionGlobalVariableMapping;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormVersionHistory;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatGlobalVariablesLog;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatMasterGlobalVariables;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.GlobalVariableMasterRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.GlobalVariablesLogRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.GlobalVariablesMappingRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormVersionHistoryRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.service.MedplatMasterGlobalVariablesService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.springframework.stereotype.Service;

/**
 * Class-level Transactional puts each public method in one transaction, so on update the log
 * record, the form-version flags and the entity change commit together, and an unchecked exception
 * such as MedplatFormUserException rolls them all back.
 */
@Service
@Transactional
public class MedplatMasterGlobalVariablesServiceImpl implements MedplatMasterGlobalVariablesService {

    private final GlobalVariableMasterRepository globalVariableMasterRepository;
    private final GlobalVariablesLogRepository globalVariablesLogRepository;
    private final GlobalVariablesMappingRepository globalVariablesMappingRepository;
    private final MedplatFormVersionHistoryRepository formVersionHistoryRepository;
    /**
     * Shared by toJson and fromJson, so snapshots are written and read back with the same default
     * settings.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public MedplatMasterGlobalVariablesServiceImpl(
            GlobalVariableMasterRepository globalVariableMasterRepository,
            GlobalVariablesLogRepository globalVariablesLogRepository,
            GlobalVariablesMappingRepository globalVariablesMappingRepository,
            MedplatFormVersionHistoryRepository formVersionHistoryRepository) {
        this.globalVariableMasterRepository = globalVariableMasterRepository;
        this.globalVariablesLogRepository = globalVariablesLogRepository;
        this.globalVariablesMappingRepository = globalVariablesMappingRepository;
        this.formVersionHistoryRepository = formVersionHistoryRepository;
    }

    @Override
    public GlobalVariableResponseDto createGlobalVariable(GlobalVariableRequestDto request) {
        MedplatMasterGlobalVariables entity = GlobalVariableMapper.toEntity(request);
        // Validation runs before the duplicate check, so a blank name fails with "Variable name is
        // required" and never reaches the repository query.
        validateVariable(entity);

        if (globalVariableMasterRepository.existsByVariableNameIgnoreCase(entity.getVariableName())) {
            throw new MedplatFormUserException("Variable name already exists : " + entity.getVariableName());
        }

        // For example, a setter method "calc(#age#, #sex#, #age#)" yields the params age and sex,
        // in no fixed order.
        List<String> params = extractParams(entity.getSetterMethod());
        entity.setParams(params);
        // The id is assigned here by the service, before save, and it is the key that the other
        // methods look up.
        entity.setUuid(UUID.randomUUID());
        globalVariableMasterRepository.save(entity);
        return GlobalVariableMapper.toDto(entity);
    }

    @Override
    public GlobalVariableResponseDto updateGlobalVariable(UUID uuid, GlobalVariableRequestDto request) {
        if (uuid == null) {
            throw new MedplatFormUserException("UUID is required");
        }
        MedplatMasterGlobalVariables existing = globalVariableMasterRepository.findById(uuid)
                .orElseThrow(() -> new MedplatFormUserException("Variable not found"));
        // A new name is checked as on create, ignoring case
        if (!existing.getVariableName().equalsIgnoreCase(request.getVariableName())
                && globalVariableMasterRepository.existsByVariableNameIgnoreCase(request.getVariableName())) {
            throw new MedplatFormUserException("Variable name already exists : " + request.getVariableName());
        }
        // The snapshot is taken before any field is touched, so the log holds the pre-update state
        // that rollbackGlobalVariable can restore.
        MedplatGlobalVariablesLog logRecord = new MedplatGlobalVariablesLog();
        logRecord.setUuid(UUID.randomUUID());
        logRecord.setGlobalVariable(existing);
        logRecord.setSnapshot(toJson(existing));
        globalVariablesLogRepository.save(logRecord);
        // The old list is kept before setParams replaces it, for the set comparison below.
        List<String> oldParams = existing.getParams();
        existing.setVariableName(request.getVariableName());
        existing.setVariableType(request.getVariableType());
        existing.setDescription(request.getDescription());
        existing.setSetterMethod(request.getSetterMethod());
        List<String> params = extractParams(request.getSetterMethod());
        existing.setParams(params);
        // A change in parameters invalidates every form version that uses this variable
        if (!new HashSet<>(oldParams).equals(new HashSet<>(params))) {
            List<MedplatFormVersionGlobalVariableMapping> mappings = globalVariablesMappingRepository.findByGlobalVariableUuid(existing.getUuid());
            for (MedplatFormVersionGlobalVariableMapping mapping : mappings) {

                MedplatFormVersionHistory history = formVersionHistoryRepository.findById(mapping.getFormVersionUUID())
                        .orElse(null);
                // A mapping whose form version id finds no history row is skipped.
                if (history != null) {
                    history.setHasError(true);
                    formVersionHistoryRepository.save(history);

                }
            }
        }
        // This runs after the log row and the flags were saved, so a blank name or type throws
        // here and the transaction discards those writes too.
        validateVariable(existing);
        globalVariableMasterRepository.save(existing);
        return GlobalVariableMapper.toDto(existing);
    }

    @Override
    public GlobalVariableResponseDto getGlobalVariable(UUID uuid) {
        if (uuid == null) {
            throw new MedplatFormUserException("UUID is required");
        }

        MedplatMasterGlobalVariables variable = globalVariableMasterRepository.findById(uuid)
                .orElseThrow(() -> new MedplatFormUserException("Variable not found"));
        return GlobalVariableMapper.toDto(variable);
    }

    @Override
    public List<GlobalVariableResponseDto> getAllGlobalVariables() {
        // The repository returns DTOs directly, so the mapper is not used on this path.
        return globalVariableMasterRepository.retrieveAllGlobalVariables();
    }

    @Override
    public List<GlobalVariableResponseDto> searchVariablesByName(String variableName) {
        // A null or whitespace-only term is rejected; any other term matches as a case-insensitive
        // substring of the name.
        if (variableName == null || variableName.isBlank()) {
            throw new MedplatFormUserException("Search name cannot be empty");
        }
        return globalVariableMasterRepository.findByVariableNameContainingIgnoreCase(variableName).stream()
                .map(GlobalVariableMapper::toDto)
                .collect(Collectors.toList());
    }

    @Override
    public void rollbackGlobalVariable(UUID globalVariableUuid, UUID logRecordUuid) {
        MedplatMasterGlobalVariables existing = globalVariableMasterRepository.findById(globalVariableUuid)
                .orElseThrow(() -> new MedplatFormUserException("Variable not found for UUID: " + globalVariableUuid));

        MedplatGlobalVariablesLog logRecord = globalVariablesLogRepository.findById(logRecordUuid)
                .filter(log -> globalVariableUuid.equals(log.getGlobalVariable().getUuid()))
                .orElseThrow(() -> new MedplatFormUserException("Log record not found for UUID: " + logRecordUuid));

        // The log stores the entity as JSON, and this parses that JSON back into a detached entity
        // used only as a source of field values.
        MedplatMasterGlobalVariables snapshot = fromJson(logRecord.getSnapshot());


        // Only these five fields are copied, so the live entity keeps its own UUID; unlike update,
        // no new log row is written and no form version is flagged, even if the restored params
        // differ.
        existing.setVariableName(snapshot.getVariableName());
        existing.setVariableType(snapshot.getVariableType());
        existing.setDescription(snapshot.getDescription());
        existing.setSetterMethod(snapshot.getSetterMethod());
        existing.setParams(snapshot.getParams());

        globalVariableMasterRepository.save(existing);
    }

    /**
     * Only name and type are required; description and setter method may be null or blank.
     */
    private void validateVariable(MedplatMasterGlobalVariables globalVariables) {
        if (globalVariables == null) {
            throw new MedplatFormUserException("Variable payload is missing");
        }
        if (globalVariables.getVariableName() == null || globalVariables.getVariableName().isBlank()) {
            throw new MedplatFormUserException("Variable name is required");
        }
        if (globalVariables.getVariableType() == null || globalVariables.getVariableType().isBlank()) {
            throw new MedplatFormUserException("Variable Type is required");
        }
    }

    private String toJson(MedplatMasterGlobalVariables entity) {
        try {
            // Any serialization error becomes a user exception; the original cause is not
            // attached.
            return objectMapper.writeValueAsString(entity);
        } catch (Exception e) {
            throw new MedplatFormUserException("Failed to create variable snapshot");
        }
    }

    private MedplatMasterGlobalVariables fromJson(String json) {
        try {
            return objectMapper.readValue(json, MedplatMasterGlobalVariables.class);
        } catch (Exception e) {
            throw new MedplatFormUserException("Failed to parse variable snapshot");
        }
    }

    // Collects the distinct parameter names written between '#' markers in the setter method
    private List<String> extractParams(String setterMethod) {
        // A null setter method gives an empty list, which update then compares as an empty set.
        if (setterMethod == null) return Collections.emptyList();
        // The reluctant group stops at the nearest '#': "#a# and #b#" gives a and b, "#a#b#" gives
        // only a, and "##" gives an empty-string param.
        Pattern pattern = Pattern.compile("#(.*?)#");
        Matcher matcher = pattern.matcher(setterMethod);
        Set<String> params = new HashSet<>();
        while (matcher.find()) {
            params.add(matcher.group(1));
        }
        // The HashSet removes duplicates, and the result is a new mutable list in the set's
        // iteration order.
        return new ArrayList<>(params);
    }
}
