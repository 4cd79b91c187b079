package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatGlobalVariablesLog;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Log rows for one global variable. The sort comes from the derived method name, so renaming the
 * method changes the ordering.
 */
@Repository
public interface GlobalVariablesLogRepository extends JpaRepository<MedplatGlobalVariablesLog, UUID> {

    /**
     * This method is used for retrieve log history of global variables
     * <p>
     *
     * @return Return list of global variable logs, newest first
     */
    List<MedplatGlobalVariablesLog> findByGlobalVariableUuidOrderByModifiedOnDesc(UUID globalVariableUUID);
}
