/*
 * Resolves a version history UUID to its form master UUID, form code and own UUID with one joined
 * SQL query through NamedParameterJdbcTemplate.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormConfigurationDto;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class MedplatFormVersionHistoryRepositoryImpl implements MedplatFormVersionHistoryRepositoryCustom {

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public MedplatFormConfigurationDto getMedplatFormUUIDByVersionHistoryUUID(UUID versionHistoryUUID) {

        // The inner join means a version history whose form master row is gone yields no row, just
        // like an unknown UUID.
        String sql = "select " +
                "  cast(mfm.uuid as text) as formMasterUuid, " +
                "  mfm.form_code as formCode, " +
                "  cast(mfvh.uuid as text) as versionHistoryUuid " +
                "from medplat_form_version_history mfvh " +
                "inner join medplat_form_master mfm on mfvh.form_master_uuid = mfm.uuid " +
                "where mfvh.uuid = :versionHistoryUuid";

        Map<String, Object> params = new HashMap<>();
        params.put("versionHistoryUuid", versionHistoryUUID);

        RowMapper<MedplatFormConfigurationDto> rowMapper = (rs, rowNum) -> {
            MedplatFormConfigurationDto dto = new MedplatFormConfigurationDto();
            dto.setFormMasterUuid(UUID.fromString(rs.getString("formMasterUuid")));
            dto.setFormCode(rs.getString("formCode"));
            dto.setVersionHistoryUuid(UUID.fromString(rs.getString("versionHistoryUuid")));
            return dto;
        };

        // queryForObject throws EmptyResultDataAccessException when there are no rows, which
        // becomes a null return. More than one row still throws.
        try {
            return jdbcTemplate.queryForObject(sql, params, rowMapper);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }
}
