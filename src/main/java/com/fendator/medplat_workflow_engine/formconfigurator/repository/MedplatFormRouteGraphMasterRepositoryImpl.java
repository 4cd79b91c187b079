/*
 * Loads route graph edges with one SQL statement through NamedParameterJdbcTemplate. It keeps only
 * edges whose source version is the highest published version of the source form, and fills the
 * fields of new entity objects by hand from each row.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormRouteGraphMaster;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class MedplatFormRouteGraphMasterRepositoryImpl implements MedplatFormRouteGraphMasterRepositoryCustom {
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;
    @Override
    public List<MedplatFormRouteGraphMaster> retrieveAllByLatestVersions() {
        // The CTE finds each form code's highest non-DRAFT version. It casts versions to int for
        // the max, so '2' and '10' give '10' instead of the text maximum '2', then casts back to
        // text to compare with the stored string. Every non-DRAFT version must therefore be an
        // integer string, or the cast fails. A source form whose only versions are DRAFT has no
        // CTE row, so its edges are dropped.
        String sql ="with form_max_data as (" +
                "  select mfm.form_code, cast(max(cast(mfvh.version as int)) as text) as max_version " +
                "  from medplat_form_master mfm " +
                "  inner join medplat_form_version_history mfvh on mfm.uuid = mfvh.form_master_uuid " +
                "  where mfvh.version <> 'DRAFT' " +
                "  group by mfm.form_code" +
                ") " +
                "select " +
                "  cast(mfrgm.uuid as text) as uuid, " +
                "  mfrgm.source_form_code as sourceFormCode, " +
                "  cast(mfrgm.source_version_history_uuid as text) as sourceVersionHistoryUUID, " +
                "  mfrgm.destination_form_code as destinationFormCode " +
                "from medplat_form_route_graph_master mfrgm " +
                "inner join form_max_data fmd on mfrgm.source_form_code = fmd.form_code " +
                "inner join medplat_form_version_history mfvh on mfrgm.source_version_history_uuid = mfvh.uuid " +
                "and mfvh.version = fmd.max_version";

        // The entities are built directly from the row and are not loaded through the persistence
        // context.
        RowMapper<MedplatFormRouteGraphMaster> rowMapper = (rs, rowNum) -> {
            MedplatFormRouteGraphMaster entity = new MedplatFormRouteGraphMaster();
            entity.setUuid(UUID.fromString(rs.getString("uuid")));
            entity.setSourceFormCode(rs.getString("sourceFormCode"));
            entity.setSourceVersionHistoryUUID(UUID.fromString(rs.getString("sourceVersionHistoryUUID")));
            entity.setDestinationFormCode(rs.getString("destinationFormCode"));
            return entity;
        };

        // No parameters are bound; the whole table is filtered in SQL.
        return jdbcTemplate.query(sql, rowMapper);
    }
}
