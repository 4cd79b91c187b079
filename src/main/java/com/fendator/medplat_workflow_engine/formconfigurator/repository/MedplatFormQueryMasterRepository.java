/*
 * JPA repository for form query entities keyed by UUID. Queries are found through a form version
 * history UUID or through a form master UUID plus version string, and can be narrowed by query
 * code or query type. It also takes the SQL lookups of MedplatFormQueryMasterRepositoryCustom.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormQueryType;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormQueryMaster;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface MedplatFormQueryMasterRepository extends JpaRepository<MedplatFormQueryMaster, UUID>, MedplatFormQueryMasterRepositoryCustom {

    List<MedplatFormQueryMaster> findByFormVersionHistoryUuid(UUID uuid);

    /**
     * Passing null as queryType turns the type check into true, so every query of that version
     * history comes back. A non-null type keeps only the queries of that type.
     */
    @Query("SELECT q FROM MedplatFormQueryMaster q " +
            "WHERE q.formVersionHistoryUuid = :versionHistoryUUID " +
            "AND (:queryType IS NULL OR q.queryType = :queryType)")
    List<MedplatFormQueryMaster> findByVersionHistoryUuidAndOptionalQueryType(@Param("versionHistoryUUID") UUID versionHistoryUUID,
                                                                              @Param("queryType") FormQueryType queryType);

    /**
     * Returns null when no query has this code in the version history. Spring Data throws if the
     * code appears more than once.
     */
    MedplatFormQueryMaster findByFormVersionHistoryUuidAndQueryCode(UUID versionHistoryUUID, String queryCode);

    MedplatFormQueryMaster findByFormVersionHistoryUuidAndQueryCodeAndQueryType(UUID versionHistoryUUID, String queryCode, FormQueryType queryType);

    List<MedplatFormQueryMaster> findByFormMasterUuidAndVersion(UUID formMasterUuid, String version);

    List<MedplatFormQueryMaster> findByFormMasterUuidAndVersionAndQueryType(UUID formMasterUuid, String formVersion, FormQueryType queryType);

    /**
     * True as soon as any one of the given codes already exists under this version history, for
     * example when one of three codes is already taken.
     */
    boolean existsByFormVersionHistoryUuidAndQueryCodeIn(UUID formVersionHistoryUuid, List<String> distinctQueryCodes);
}
