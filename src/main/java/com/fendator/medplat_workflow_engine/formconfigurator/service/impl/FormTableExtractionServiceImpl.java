/*
 * Collects the table names that a form version's stored query texts mention and rewrites that
 * version's rows in medplat_form_version_attached_tables to match. It reads the query texts from
 * medplat_form_query_master, scans each with TABLE_PATTERN and reduces every match to a bare
 * lowercase name. It then deletes the version's old rows, keeps only names found in
 * information_schema.tables, and batch-inserts one row per kept name. The class-level
 * @Transactional puts the delete and the inserts in the same transaction.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service.impl;

import com.fendator.medplat_workflow_engine.formconfigurator.service.FormTableExtractionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Records in medplat_form_version_attached_tables the database tables that the web queries of a
 * form version read or write. The rows of the version are replaced on every call.
 */
@Service
@Transactional
public class FormTableExtractionServiceImpl implements FormTableExtractionService {

    /**
     * The name after FROM, JOIN, INTO or UPDATE, optionally schema-qualified and quoted.
     */
    private static final Pattern TABLE_PATTERN = Pattern.compile(
            "\\b(?:from|join|into|update)\\s+(\"?[a-z_][\\w$]*\"?(?:\\.\"?[a-z_][\\w$]*\"?)?)",
            Pattern.CASE_INSENSITIVE);

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public void updateTablesAttachedForVersion(UUID versionHistoryUuid) {
        // A null UUID returns before any query runs, so no rows are deleted.
        if (versionHistoryUuid == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("versionHistoryUuid", versionHistoryUuid);
        List<String> queries = jdbcTemplate.queryForList(
                "select query from medplat_form_query_master where form_version_history_uuid = :versionHistoryUuid",
                params, String.class);

        // The TreeSet sorts and de-duplicates, so a table named in several queries is looked up
        // and inserted once.
        Set<String> candidates = new TreeSet<>();
        for (String query : queries) {
            if (query == null) {
                continue;
            }
            Matcher matcher = TABLE_PATTERN.matcher(query);
            while (matcher.find()) {
                // Quotes are stripped and any schema part is dropped: "public"."Member" becomes
                // public.Member, then Member, then member.
                String name = matcher.group(1).replace("\"", "");
                candidates.add(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            }
        }

        // The delete runs before the empty check, so a version whose queries name no table ends
        // with no rows.
        jdbcTemplate.update("delete from medplat_form_version_attached_tables where form_version_history_uuid = :versionHistoryUuid",
                params);
        if (candidates.isEmpty()) {
            return;
        }
        // Only names of existing tables are kept: this drops CTE names, aliases and words such as
        // the field of extract(... from field).
        params.put("names", new ArrayList<>(candidates));
        // The name is matched in every non-system schema, and distinct keeps a table that exists
        // in two schemas to one row.
        List<String> tableNames = jdbcTemplate.queryForList(
                "select distinct table_name from information_schema.tables where table_name in (:names) " +
                        "and table_schema not in ('pg_catalog', 'information_schema') order by table_name",
                params, String.class);
        List<MapSqlParameterSource> rows = new ArrayList<>();
        for (String tableName : tableNames) {
            rows.add(new MapSqlParameterSource()
                    .addValue("versionHistoryUuid", versionHistoryUuid)
                    .addValue("tableName", tableName));
        }
        jdbcTemplate.batchUpdate("insert into medplat_form_version_attached_tables (form_version_history_uuid, table_name) " +
                "values (:versionHistoryUuid, :tableName)", rows.toArray(new MapSqlParameterSource[0]));
    }
}
