/*
 * Runs native SQL through NamedParameterJdbcTemplate for the custom form-master repository. Master
 * rows come back as MedplatFormMasterDto through BeanPropertyRowMapper. Configuration lookups
 * build one JSON object per form version inside PostgreSQL and return it as text. Each lookup
 * joins the fixed fragments MASTER_COLUMNS or CONFIG_OBJECT and CONFIG_FROM with its own where
 * clause, and the single-version getters share queryForConfig, which returns the first row or
 * null. getMedplatFormConfigByFormCode then parses that text with the shared ObjectMapper to add
 * standard fields, and the language methods read and batch-insert rows of language_master and
 * label_master.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormMasterDto;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormStandardFieldMaster;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Native SQL behind MedplatFormMasterRepository. The config getters build their JSON in SQL: one
 * object per form version, its master row under "medplatFormMasterDto" and the version's columns
 * beside it as text.
 */
@Repository
public class MedplatFormMasterRepositoryImpl implements MedplatFormMasterRepositoryCustom {

    /**
     * Injected by field, so it stays null until Spring has built the bean. Values reach the SQL by
     * name, from a Map or from MapSqlParameterSource entries.
     */
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Only getMedplatFormConfigByFormCode uses it, to parse and re-serialise a configuration. It
     * is never reconfigured after construction, so concurrent calls share one instance.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The quoted aliases keep their camelCase so BeanPropertyRowMapper can match them to DTO
     * properties.
     */
    private static final String MASTER_COLUMNS = "select " +
            "  mfm.uuid as \"uuid\", " +
            "  mfm.form_name as \"formName\", " +
            "  mfm.form_code as \"formCode\", " +
            "  mfm.current_version as \"currentVersion\", " +
            "  mfm.menu_config_id as \"menuConfigId\", " +
            "  mfm.state as \"state\", " +
            "  mfm.description as \"description\", " +
            "  mfm.is_separate_feature as \"isSeparateFeature\", " +
            "  mfm.form_type as \"formType\", " +
            "  mfm.builder_type as \"builderType\", " +
            "  mfm.last_migration_query_uuid as \"lastMigrationQueryUUID\", " +
            "  mfm.created_by as \"createdBy\", " +
            "  mfm.created_on as \"createdOn\", " +
            "  mfm.modified_by as \"modifiedBy\", " +
            "  mfm.modified_on as \"modifiedOn\" " +
            "from medplat_form_master mfm ";

    /**
     * One form version with its master. hasError and errorDescription are the version's, so
     * MedplatFormServiceImpl can refresh them in the master node it reads.
     */
    private static final String CONFIG_OBJECT = "json_build_object(" +
            "  'medplatFormMasterDto', json_build_object(" +
            "    'uuid', mfm.uuid, " +
            "    'formName', mfm.form_name, " +
            "    'formCode', mfm.form_code, " +
            "    'currentVersion', mfm.current_version, " +
            "    'menuConfigId', mfm.menu_config_id, " +
            "    'state', mfm.state, " +
            "    'description', mfm.description, " +
            "    'isSeparateFeature', mfm.is_separate_feature, " +
            "    'formType', mfm.form_type, " +
            "    'builderType', mfm.builder_type, " +
            "    'hasError', mfvh.has_error, " +
            "    'errorDescription', mfvh.error_description), " +
            "  'formMasterUuid', mfm.uuid, " +
            "  'formCode', mfm.form_code, " +
            "  'versionHistoryUuid', mfvh.uuid, " +
            "  'version', mfvh.version, " +
            "  'versionDescription', mfvh.version_description, " +
            "  'templateConfig', mfvh.template_config, " +
            "  'mobileTemplateConfig', mfvh.mobile_template_config, " +
            "  'templateCss', mfvh.template_css, " +
            "  'fieldConfig', mfvh.field_config, " +
            "  'formObject', mfvh.form_object, " +
            "  'formVm', mfvh.form_vm, " +
            "  'formApi', mfvh.form_api, " +
            "  'executionSequence', mfvh.execution_sequence, " +
            "  'queryConfig', mfvh.query_config, " +
            "  'pageParams', mfvh.page_params, " +
            "  'offlineSettings', mfvh.offline_settings, " +
            "  'listValueFieldKeys', mfvh.list_value_field_keys, " +
            "  'returnObject', mfvh.return_object)";

    /**
     * The leading space keeps it apart from the select expression, and the trailing space keeps it
     * apart from the where clause appended after it. The inner join gives one row per version
     * history row, so a form with no versions yields nothing. A form with several versions yields
     * several rows, which is why every caller's where clause pins the version.
     */
    private static final String CONFIG_FROM = " from medplat_form_master mfm " +
            "inner join medplat_form_version_history mfvh on mfvh.form_master_uuid = mfm.uuid ";

    /**
     * A null menu id lists the forms of every menu. Inactive forms are left out unless
     * showInactives is true.
     */
    @Override
    public List<MedplatFormMasterDto> getMedplatForms(Integer menuId, Boolean showInactives) {
        // "where 1 = 1" lets each optional filter begin with "and", whichever filters apply.
        // MASTER_COLUMNS ends in a space, so the appended text joins cleanly.
        StringBuilder query = new StringBuilder(MASTER_COLUMNS).append("where 1 = 1 ");
        Map<String, Object> params = new HashMap<>();
        // Example: menuId 7 and showInactives null give "... where 1 = 1 and mfm.menu_config_id =
        // :menuId and mfm.state = 'ACTIVE' order by mfm.modified_on desc".
        if (menuId != null) {
            query.append("and mfm.menu_config_id = :menuId ");
            params.put("menuId", menuId);
        }
        // Boolean.TRUE.equals counts null as false, so a null showInactives also limits the list
        // to ACTIVE forms.
        if (!Boolean.TRUE.equals(showInactives)) {
            query.append("and mfm.state = 'ACTIVE' ");
        }
        // Most recently modified forms come first.
        query.append("order by mfm.modified_on desc");
        // When menuId is null the map stays empty, which matches the SQL because no placeholder
        // was added.
        return jdbcTemplate.query(query.toString(), params, new BeanPropertyRowMapper<>(MedplatFormMasterDto.class));
    }

    @Override
    public MedplatFormMasterDto getMedplatFormByUuid(UUID uuid) {
        Map<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        // A query followed by a first-row pick, rather than queryForObject, makes an unknown UUID
        // return null instead of throwing EmptyResultDataAccessException.
        List<MedplatFormMasterDto> results = jdbcTemplate.query(MASTER_COLUMNS + "where mfm.uuid = :uuid",
                params, new BeanPropertyRowMapper<>(MedplatFormMasterDto.class));
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * The form's current version.
     */
    @Override
    public String getMedplatFormConfigByUuid(UUID uuid) {
        Map<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        // The version string must equal the master's current_version. If current_version names no
        // stored version row, the result is null.
        return queryForConfig("where mfm.uuid = :uuid and mfvh.version = mfm.current_version", params);
    }

    /**
     * The current versions of all forms of one menu, as a JSON array ("[]" when there are none).
     */
    @Override
    public String getMedplatConfigsByMenuConfigId(Integer menuId) {
        // json_agg over zero rows gives SQL NULL, so coalesce substitutes an empty JSON array that
        // is cast to the text "[]". An aggregate with no group by yields exactly one row, so
        // queryForObject never meets an empty result here. There is no order by inside json_agg,
        // so the array follows whatever row order the database produces.
        String sql = "select cast(coalesce(json_agg(" + CONFIG_OBJECT + "), cast('[]' as json)) as text)" + CONFIG_FROM +
                "where mfm.menu_config_id = :menuId and mfvh.version = mfm.current_version";
        Map<String, Object> params = new HashMap<>();
        params.put("menuId", menuId);
        return jdbcTemplate.queryForObject(sql, params, String.class);
    }

    @Override
    public String getMedplatFormConfigByUuidAndVersion(UUID uuid, String version) {
        Map<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("version", version);
        // Matches the version text exactly, for example "2" or "DRAFT".
        return queryForConfig("where mfm.uuid = :uuid and mfvh.version = :version", params);
    }

    /**
     * Editing always works on the DRAFT version.
     */
    @Override
    public String getMedplatFormConfigByUuidForEdit(UUID uuid) {
        Map<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        // A form without a DRAFT row gives null.
        return queryForConfig("where mfm.uuid = :uuid and mfvh.version = 'DRAFT'", params);
    }

    /**
     * A null version gives the form's current version. The standard fields are added to the
     * configuration under "standardFields".
     */
    @Override
    public String getMedplatFormConfigByFormCode(String formCode, String version, List<MedplatFormStandardFieldMaster> standardFields) {
        Map<String, Object> params = new HashMap<>();
        params.put("formCode", formCode);
        params.put("version", version);
        // The cast tells PostgreSQL the parameter's type even when null is bound, and coalesce
        // then falls back to current_version. Example: a null version on a form whose
        // current_version is "3" matches the row with version "3", while "DRAFT" matches the
        // draft.
        String config = queryForConfig("where mfm.form_code = :formCode and mfvh.version = " +
                "coalesce(cast(:version as text), mfm.current_version)", params);
        // When no version matches, null is returned before any parsing, and no standard fields are
        // added.
        if (config == null) {
            return null;
        }
        try {
            // The cast to ObjectNode holds because CONFIG_OBJECT always builds a JSON object.
            ObjectNode rootNode = (ObjectNode) objectMapper.readTree(config);
            // The array is created even when standardFields is null or empty, so callers always
            // find the key, at worst holding [].
            ArrayNode fieldsNode = rootNode.putArray("standardFields");
            if (standardFields != null) {
                for (MedplatFormStandardFieldMaster field : standardFields) {
                    ObjectNode fieldNode = fieldsNode.addObject();
                    // A missing UUID is written as JSON null rather than the string "null".
                    fieldNode.put("uuid", field.getUuid() == null ? null : field.getUuid().toString());
                    fieldNode.put("fieldCode", field.getFieldCode());
                    fieldNode.put("fieldName", field.getFieldName());
                    fieldNode.put("fieldType", field.getFieldType());
                    fieldNode.put("fieldConfig", field.getFieldConfig());
                    fieldNode.put("listValueFieldKeys", field.getListValueFieldKeys());
                }
            }
            // The rewritten object keeps the SQL-built keys and adds standardFields after them.
            return objectMapper.writeValueAsString(rootNode);
        } catch (Exception e) {
            // Any parse or write failure becomes unchecked, with the form code in the message and
            // the cause kept.
            throw new RuntimeException("Invalid configuration JSON for form " + formCode, e);
        }
    }

    /**
     * Active languages of the host platform, with their id and language_key.
     */
    @Override
    public List<Map<String, Object>> getActiveLanguages() {
        // The query has no placeholders, so an empty map is passed. Rows are ordered by id.
        String sql = "select id, language_key from language_master where is_active = true order by id";
        return jdbcTemplate.queryForList(sql, new HashMap<>());
    }

    /**
     * English labels that have no label yet in the given language, at most batchSize of them. The
     * English text is the source_text.
     */
    @Override
    public List<Map<String, Object>> getMissingTranslations(Integer languageId, int batchSize) {
        // The join keeps only label rows whose language has the key 'en', and not exists drops
        // keys the target language already has. Ordering by label_key before limit makes
        // successive batches follow on. Example: with 120 missing keys and batchSize 50, the first
        // call returns the 50 alphabetically first keys; once those are inserted, the next call
        // returns the following 50.
        String sql = "select en.label_key, en.label_value as source_text " +
                "from label_master en " +
                "inner join language_master lm on lm.id = en.language_id and lm.language_key = 'en' " +
                "where not exists (select 1 from label_master lbl " +
                "  where lbl.language_id = :languageId and lbl.label_key = en.label_key) " +
                "order by en.label_key " +
                "limit :batchSize";
        Map<String, Object> params = new HashMap<>();
        params.put("languageId", languageId);
        params.put("batchSize", batchSize);
        return jdbcTemplate.queryForList(sql, params);
    }

    /**
     * Each parameter set carries langId, key and value.
     */
    @Override
    public void broadcastInsertTranslations(List<MapSqlParameterSource> params) {
        String sql = "insert into label_master (language_id, label_key, label_value) values (:langId, :key, :value)";
        // batchUpdate takes an array, so the list is converted to one. Each MapSqlParameterSource
        // supplies the values for one inserted row.
        jdbcTemplate.batchUpdate(sql, params.toArray(new MapSqlParameterSource[0]));
    }

    /**
     * The configuration of one form version, looked up by the version history UUID.
     */
    @Override
    public String getFormConfigByUuid(UUID uuid) {
        Map<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        // Unlike getMedplatFormConfigByUuid, this filters on mfvh.uuid, so it needs a version
        // history UUID, not a form master UUID.
        return queryForConfig("where mfvh.uuid = :uuid", params);
    }

    /**
     * Returns null when no form version matches.
     */
    private String queryForConfig(String whereClause, Map<String, Object> params) {
        // whereClause is appended as raw SQL. The callers in this class pass fixed text with named
        // placeholders and bind values only through params. The outer cast returns the JSON object
        // as a String.
        String sql = "select cast(" + CONFIG_OBJECT + " as text)" + CONFIG_FROM + whereClause;
        // When several rows match, for example two versions of one form sharing a version string,
        // only the first is returned, and with no order by which one is first is not fixed. Zero
        // rows give null.
        List<String> results = jdbcTemplate.query(sql, params, (rs, rowNum) -> rs.getString(1));
        return results.isEmpty() ? null : results.get(0);
    }
}
