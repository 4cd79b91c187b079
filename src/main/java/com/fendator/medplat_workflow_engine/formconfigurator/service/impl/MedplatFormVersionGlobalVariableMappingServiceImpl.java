/*
 * Reconciles a form version's rows in the global variable mapping repository with the global
 * variable UUIDs that its formVm JSON references. syncFormGlobalVariableMapping first parses
 * formVm through extractGlobalVariableUuids, so invalid JSON throws before any row is read or
 * changed. It then deletes rows whose UUID is no longer used and saves a new row for each
 * remaining UUID. Calling it again with the same formVm deletes and saves nothing.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service.impl;

import com.fendator.medplat_workflow_engine.exception.MedplatFormUserException;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormVersionGlobalVariableMapping;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.GlobalVariablesMappingRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.service.MedplatFormVersionGlobalVariableMappingService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the mapping rows of a form version equal to the global variables its formVm uses: the
 * entries flagged isGlobal with a globalVariableUuid, as VariableValidator reads them.
 */
@Service
@Transactional
public class MedplatFormVersionGlobalVariableMappingServiceImpl implements MedplatFormVersionGlobalVariableMappingService {

    @Autowired
    private GlobalVariablesMappingRepository globalVariablesMappingRepository;

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void syncFormGlobalVariableMapping(UUID versionHistoryUuid, String formVm) {
        Set<UUID> usedGlobalVariableUuids = extractGlobalVariableUuids(formVm);
        List<MedplatFormVersionGlobalVariableMapping> existingMappings =
                globalVariablesMappingRepository.findByFormVersionUUID(versionHistoryUuid);
        for (MedplatFormVersionGlobalVariableMapping mapping : existingMappings) {
            // Whatever stays in the set afterwards has no row yet.
            if (!usedGlobalVariableUuids.remove(mapping.getGlobalVariableUuid())) {
                // A second row for the same UUID is deleted too, because the first row already
                // removed that UUID from the set.
                globalVariablesMappingRepository.delete(mapping);
            }
        }
        for (UUID globalVariableUuid : usedGlobalVariableUuids) {
            MedplatFormVersionGlobalVariableMapping mapping = new MedplatFormVersionGlobalVariableMapping();
            // Each new row gets a fresh random UUID as its own id.
            mapping.setUuid(UUID.randomUUID());
            mapping.setFormVersionUUID(versionHistoryUuid);
            mapping.setGlobalVariableUuid(globalVariableUuid);
            globalVariablesMappingRepository.save(mapping);
        }
    }

    /**
     * An empty or absent formVm uses no global variable; a missing or blank UUID is ignored.
     */
    private Set<UUID> extractGlobalVariableUuids(String formVm) {
        // The set keeps insertion order and collapses repeated references, so each UUID gets at
        // most one new row.
        Set<UUID> result = new LinkedHashSet<>();
        if (formVm == null || formVm.isBlank()) {
            return result;
        }
        JsonNode rootNode;
        try {
            rootNode = objectMapper.readTree(formVm);
        } catch (Exception e) {
            throw new MedplatFormUserException("FORM_VM contains invalid JSON");
        }
        // A root that is an object or a scalar counts as no variables, not as an error.
        if (rootNode == null || !rootNode.isArray()) {
            return result;
        }
        for (JsonNode variableNode : rootNode) {
            boolean isGlobal = variableNode.path("isGlobal").asBoolean(false);
            // A missing or JSON-null globalVariableUuid reads as null and is skipped.
            String uuidStr = variableNode.path("globalVariableUuid").asText(null);
            if (isGlobal && uuidStr != null && !uuidStr.isBlank()) {
                // A non-blank string that is not a UUID makes UUID.fromString throw
                // IllegalArgumentException, which is not wrapped here.
                result.add(UUID.fromString(uuidStr));
            }
        }
        return result;
    }
}
