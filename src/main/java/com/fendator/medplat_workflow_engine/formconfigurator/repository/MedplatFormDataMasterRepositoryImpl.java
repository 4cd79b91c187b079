/*
 * Runs the custom form data queries through NamedParameterJdbcTemplate with named parameters.
 * getFilteredFormData builds its SQL step by step, adding a clause and its parameter together only
 * when the caller supplies a value, and then maps rows by hand. The other methods each read a
 * value with a fixed query: a client secret, an active system setting, an active auth provider,
 * and the protected field key and IV merged into a map. They handle a missing row differently:
 * getClientSecret throws, while the others return null.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.AuthProviderMasterDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormDataMasterDto;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class MedplatFormDataMasterRepositoryImpl implements MedplatFormDataMasterRepositoryCustom {

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public List<MedplatFormDataMasterDto> getFilteredFormData(String formCode, String version, LocalDateTime startDate, LocalDateTime endDate, Integer limit, Integer offset) {
        StringBuilder query = new StringBuilder();

        // The fixed part always restricts rows to the given form code and to the states ERROR,
        // ERROR_HANDLED and INVALID_VALIDATION. The left joins keep rows whose version history or
        // creating user is missing.
        query.append("select \n" +
                "\tmedplat_form_data_master.\"uuid\",\n" +
                "\tmedplat_form_data_master.form_code as \"formCode\",\n" +
                "\tmedplat_form_data_master.form_version_history_uuid as \"formVersionHistoryUuid\",\n" +
                "\tmedplat_form_data_master.state as \"state\",\n" +
                "\tmedplat_form_data_master.error as \"error\",\n" +
                "\tmedplat_form_data_master.created_by as \"createdBy\",\n" +
                "\tmedplat_form_data_master.created_on as \"createdOn\",\n" +
                "\tmedplat_form_data_master.modified_by as \"modifiedBy\",\n" +
                "\tmedplat_form_data_master.modified_on as \"modifiedOn\",\n" +
                "\tmedplat_form_data_master.flow_uuid as \"flowUUID\",\n" +
                "\tmedplat_form_data_master.type as \"type\",\n" +
                "\tmedplat_form_version_history.version as \"version\",\n" +
                "\tconcat(concat_ws(' ', um_user.first_name, um_user.middle_name, um_user.last_name), '<br>',  '(', um_user.user_name, ')' ) as \"user\"\n" +
                "\tfrom medplat_form_data_master left join medplat_form_version_history on medplat_form_data_master.form_version_history_uuid = medplat_form_version_history.uuid \n" +
                "left join um_user on medplat_form_data_master.created_by = um_user.id \n" +
                "where medplat_form_data_master.form_code = :formCode\n" +
                "and \n" +
                "medplat_form_data_master.state in ('ERROR', 'ERROR_HANDLED', 'INVALID_VALIDATION') \n");

        // The names in this map must match the :placeholders appended below, which is why each
        // optional clause is added together with its value.
        Map<String, Object> params = new HashMap<>();
        params.put("formCode", formCode);

        if (version != null) {
            query.append(" and medplat_form_version_history.version = :version");
            params.put("version", version);
        }

        // The date range applies only when both ends are given, so a single bound is ignored.
        // BETWEEN includes both endpoints on modified_on.
        if (startDate != null && endDate != null) {
            query.append(" and medplat_form_data_master.modified_on between :startDate and :endDate");
            params.put("startDate", startDate);
            params.put("endDate", endDate);
        }

        // The ordering is appended before LIMIT and OFFSET, as SQL requires, so pages follow
        // newest-first order on modified_on.
        query.append(" order by medplat_form_data_master.modified_on desc");

        // With limit 20 and offset 40 the query returns rows 41 to 60 of that order, and a null
        // limit returns all rows past the offset.
        if (limit != null) {
            query.append(" LIMIT :limit \n");
            params.put("limit", limit);
        }

        if (offset != null) {
            query.append(" OFFSET :offset ");
            params.put("offset", offset);
        }

        return jdbcTemplate.query(query.toString(), params, (rs, rowNum) -> {
            MedplatFormDataMasterDto dto = new MedplatFormDataMasterDto();
            // getObject with UUID and Integer keeps null columns as null, unlike getInt, which
            // would give 0.
            dto.setUuid(rs.getObject("uuid", UUID.class));
            dto.setFormCode(rs.getString("formCode"));
            dto.setFormVersionHistoryUuid(rs.getObject("formVersionHistoryUuid", UUID.class));
            dto.setFlowUUID(rs.getObject("flowUUID", UUID.class));
            dto.setState(rs.getString("state"));
            dto.setType(rs.getString("type"));
            dto.setError(rs.getString("error"));
            dto.setVersion(rs.getString("version"));
            dto.setUser(rs.getString("user"));
            dto.setCreatedBy(rs.getObject("createdBy", Integer.class));
            dto.setModifiedBy(rs.getObject("modifiedBy", Integer.class));
            dto.setCreatedOn(rs.getTimestamp("createdOn"));
            dto.setModifiedOn(rs.getTimestamp("modifiedOn"));
            return dto;
        });
    }

    /**
     * This method is used to fetch client secret based on client id
     * <p>
     *
     * @param clientId client id
     * @return return client secret
     */
    @Override
    public String getClientSecret(String clientId) {

        // queryForObject expects exactly one row. No row becomes a RuntimeException naming the
        // client id, and more than one row raises Spring's IncorrectResultSizeDataAccessException
        // unchanged.
        String sql = "SELECT client_secret FROM oauth_client_details WHERE client_id = :clientId";
        Map<String, Object> params = new HashMap<>();
        params.put("clientId", clientId);
        try {
            return jdbcTemplate.queryForObject(sql, params, String.class);
        } catch (EmptyResultDataAccessException e) {
            throw new RuntimeException("Client Secret not found for Client ID: " + clientId);
        }
    }

    /**
     * This method is used to fetch system config value based on key
     * <p>
     *
     * @param key system key
     * @return return active config value, or null if none
     */
    @Override
    public String getSystemConfigValue(String key) {
        // A null key returns null at once without querying.
        if (key == null) {
            return null;
        }
        String sql = "SELECT key_value FROM system_configuration WHERE system_key = :key AND is_active = true";
        Map<String, Object> params = new HashMap<>();
        params.put("key", key);
        // Using query rather than queryForObject lets zero rows yield null. If several active rows
        // share the key, the first row the database returns is used.
        List<String> results = jdbcTemplate.query(sql, params, (rs, rowNum) -> rs.getString("key_value"));
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * This method is used to fetch active auth provider based on api code
     * <p>
     *
     * @param code api code
     * @return return AuthProviderMasterDto, or null if none
     */

    @Override
    public AuthProviderMasterDto getAuthProviderByCode(String code) {
        // The aliases match the DTO property names so BeanPropertyRowMapper can fill the DTO. Only
        // an active row with this api code counts, and no such row gives null.
        String sql = "SELECT api_code as \"apiCode\", api_url as \"apiUrl\", http_method as \"httpMethod\", auth_type as \"authType\", client_identifier as \"clientIdentifier\", meta_data as \"metaData\" FROM auth_provider_master WHERE api_code = :apiCode AND is_active = true";
        Map<String, Object> params = new HashMap<>();
        params.put("apiCode", code);
        try {
            return jdbcTemplate.queryForObject(sql, params, new BeanPropertyRowMapper<>(AuthProviderMasterDto.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public Map<String, String> getProtectedFieldKeyAndIV() {
        // jsonb_object_agg folds the two rows into one JSON object keyed by system_key. With no
        // matching rows the aggregate yields SQL null, and the method then returns null.
        String sql = "SELECT jsonb_object_agg(system_key, key_value) AS protected_keys " +
                "FROM ( " +
                "    SELECT system_key, key_value " +
                "    FROM system_configuration " +
                "    WHERE system_key IN ('PROTECTED_FIELD_KEY', 'PROTECTED_FIELD_IV') " +
                ") t";
        try {
            // The plain JdbcTemplate is used because this query takes no parameters.
            String json = jdbcTemplate.getJdbcTemplate().queryForObject(sql, String.class);
            if (json == null) {
                return null;
            }
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(json, new TypeReference<Map<String, String>>() {
            });
        } catch (Exception e) {
            return null;
        }
    }
}
