/*
 * Runs the custom query-master lookups through NamedParameterJdbcTemplate instead of JPA. Both
 * methods return early on a null or empty input list, bind the list to a single IN parameter and
 * build DTOs by hand from each row. The SQL casts UUID columns to text, and the row mappers turn
 * them back into UUIDs with UUID.fromString.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormConfigurationDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormQueryMasterDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class MedplatFormQueryMasterRepositoryImpl implements MedplatFormQueryMasterRepositoryCustom {

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public List<MedplatFormQueryMasterDto> getAssignedQueriesToUser(List<UUID> formVersionHistoryUuids) {
        // A null or empty list returns a new empty list without a database call, so callers never
        // get null back.
        if(formVersionHistoryUuids == null || formVersionHistoryUuids.isEmpty()) {
            return new ArrayList<>();
        }

        String sql = "select " +
                "  cast(mfqm.form_version_history_uuid as text) as formVersionHistoryUuid, " +
                "  mfqm.query_code as queryCode " +
                "from medplat_form_query_master mfqm " +
                "where mfqm.form_version_history_uuid in (:formVersionHistoryUuids)";

        Map<String, Object> params = new HashMap<>();
        // NamedParameterJdbcTemplate expands a collection into one placeholder per element, so
        // three UUIDs become (?, ?, ?).
        params.put("formVersionHistoryUuids", formVersionHistoryUuids);

        RowMapper<MedplatFormQueryMasterDto> rowMapper = (rs, rowNum) -> {
            MedplatFormQueryMasterDto dto = new MedplatFormQueryMasterDto();
            dto.setQueryCode(rs.getString("queryCode"));
            // The column cannot be null here, because the row only matched through the IN filter
            // on that same column.
            dto.setFormVersionHistoryUuid(UUID.fromString(rs.getString("formVersionHistoryUuid")));
            return dto;
        };

        return jdbcTemplate.query(sql, params, rowMapper);
    }

    @Override
    public List<MedplatFormConfigurationDto> getAssignedFormsToUser(List<String> uniqueFormCodes) {
        if (uniqueFormCodes == null || uniqueFormCodes.isEmpty()) {
            return new ArrayList<>();
        }

        // The join keeps only the history row whose version equals the form's current_version. A
        // form code with no such row is simply absent from the result, not returned with a null
        // UUID.
        String sql = "select " +
                "mfm.form_code as formCode, " +
                "cast(mfvh.uuid as text) as versionHistoryUuid " +
                "from medplat_form_master mfm " +
                "inner join medplat_form_version_history mfvh on mfm.uuid = mfvh.form_master_uuid " +
                "where mfm.form_code in (:uniqueFormCodes) " +
                "and mfm.current_version = mfvh.version";

        Map<String, Object> params = new HashMap<>();
        params.put("uniqueFormCodes", uniqueFormCodes);

        RowMapper<MedplatFormConfigurationDto> rowMapper = (rs, rowNum) -> {
            MedplatFormConfigurationDto dto = new MedplatFormConfigurationDto();
            dto.setFormCode(rs.getString("formCode"));
            dto.setVersionHistoryUuid(UUID.fromString(rs.getString("versionHistoryUuid")));
            return dto;
        };

        // There is no ORDER BY, so the order of the list is whatever the database returns.
        return jdbcTemplate.query(sql, params, rowMapper);
    }
}
