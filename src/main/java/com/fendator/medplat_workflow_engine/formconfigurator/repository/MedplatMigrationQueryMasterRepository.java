/*
 * JPA repository for migration query rows of a form master. It lists them as executed, pending or
 * executed without error, each sorted by creation time, and collects their UUIDs for a set of form
 * masters.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatMigrationQueryMaster;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface MedplatMigrationQueryMasterRepository extends JpaRepository<MedplatMigrationQueryMaster, UUID> {

    /**
     * Executed queries come newest first, while the two finders below sort oldest first.
     */
    List<MedplatMigrationQueryMaster> findByFormMasterUUIDAndIsExecutedTrueOrderByCreatedOnDesc(UUID formMasterUUID);

    List<MedplatMigrationQueryMaster> findByFormMasterUUIDAndIsExecutedFalseOrderByCreatedOnAsc(UUID formMasterUUID);

    List<MedplatMigrationQueryMaster>findByFormMasterUUIDAndIsErrorFalseAndIsExecutedTrueOrderByCreatedOnAsc(UUID uuid);

    /**
     * Returns bare UUIDs instead of entities, one per matching migration query row.
     */
    @Query("SELECT m.uuid FROM MedplatMigrationQueryMaster m WHERE m.formMasterUUID IN :formMasterUUIDs")
    List<UUID> findUuidsByFormMasterUUIDIn(@Param("formMasterUUIDs") List<UUID> formMasterUUIDs);

}
