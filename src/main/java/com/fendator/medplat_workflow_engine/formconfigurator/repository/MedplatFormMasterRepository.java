/*
 * JPA repository for form master entities keyed by UUID. It adds lookups by form code or menu
 * config id to the methods declared in MedplatFormMasterRepositoryCustom.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.enums.State;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormMaster;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MedplatFormMasterRepository extends JpaRepository<MedplatFormMaster, UUID>, MedplatFormMasterRepositoryCustom {
    /**
     * The single-result finders return null when no row matches, and throw when several do.
     */
    MedplatFormMaster findByFormCode(String formCode);
    /**
     * Matches regardless of letter case, so "abc" also finds a form stored as "ABC".
     */
    MedplatFormMaster findByFormCodeIgnoreCase(String formCode);
    MedplatFormMaster findByMenuConfigId(Integer menuConfigId);
    List<MedplatFormMaster> findByMenuConfigIdIn(List<Integer> menuConfigId);
    /**
     * Only forms that have a menu config id and are in the given state.
     */
    List<MedplatFormMaster> findByMenuConfigIdIsNotNullAndState(State state);
}
