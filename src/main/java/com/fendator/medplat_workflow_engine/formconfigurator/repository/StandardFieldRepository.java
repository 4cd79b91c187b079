/*
 * JPA repository for standard field definitions keyed by UUID, with lookup by field code and the
 * DTO listing from StandardFieldRepositoryCustom.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormStandardFieldMaster;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StandardFieldRepository extends JpaRepository<MedplatFormStandardFieldMaster, UUID>, StandardFieldRepositoryCustom {

    /**
     * Returns null for an unknown field code.
     */
    MedplatFormStandardFieldMaster findByFieldCode(String fieldCode);
}
