/*
 * Spring Data repository for rows that link form versions to global variables, queried from either
 * side of the link.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormVersionGlobalVariableMapping;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface GlobalVariablesMappingRepository extends JpaRepository<MedplatFormVersionGlobalVariableMapping, UUID> {

    List<MedplatFormVersionGlobalVariableMapping> findByFormVersionUUID(UUID formVersionUUID);

    /**
     * Both values must match the same row.
     */
    boolean existsByFormVersionUUIDAndGlobalVariableUuid(UUID formVersionUUID, UUID globalVariableUUID);

    /**
     * Looks up from the variable side and returns all its mappings, or an empty list when no form
     * version uses it.
     */
    List<MedplatFormVersionGlobalVariableMapping> findByGlobalVariableUuid(UUID uuid);
}
