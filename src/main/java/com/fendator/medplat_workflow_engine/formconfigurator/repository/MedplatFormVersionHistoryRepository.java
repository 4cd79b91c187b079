/*
 * JPA repository for form version history rows. It looks up one version by optional form master
 * UUID and version, finds a form's highest published version number, and writes error flags in
 * place. The custom interface adds a lookup from version history to form master.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormVersionHistory;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface MedplatFormVersionHistoryRepository extends JpaRepository<MedplatFormVersionHistory, UUID>, MedplatFormVersionHistoryRepositoryCustom {
    /**
     * A null parameter removes its own filter. With both null, every row matches, and the
     * single-entity return then throws when more than one row exists. It returns null when nothing
     * matches.
     */
    @Query("SELECT h FROM MedplatFormVersionHistory h WHERE (:formMasterUuid IS NULL OR h.formMasterUuid = :formMasterUuid) " +
            "AND (:version IS NULL OR h.version = :version)")
    MedplatFormVersionHistory retrieveMedplatForm(@Param("formMasterUuid") UUID formMasterUuid, @Param("version") String version);

    /**
     * DRAFT rows are skipped and the rest are compared as integers, so versions '1', '9' and '12'
     * give '12'. MAX over no rows yields SQL NULL, so a form with only a DRAFT returns null.
     */
    @Query(value = "SELECT CAST(MAX(CAST(version AS INTEGER)) AS VARCHAR) FROM medplat_form_version_history WHERE version <> 'DRAFT' AND form_master_uuid = :formMasterUuid", nativeQuery = true)
    String findMaxVersionByFormMasterUuid(@Param("formMasterUuid") UUID formMasterUuid);

    @Modifying
    @Query(value = """
                UPDATE medplat_form_version_history
                SET
                    has_error = :hasError,
                    error_description = :errorDescription
                WHERE uuid = :uuid
            """, nativeQuery = true)
    void updateErrorFields(@Param("uuid") UUID uuid,
                           @Param("hasError") Boolean hasError,
                           @Param("errorDescription") String errorDescription);
}
