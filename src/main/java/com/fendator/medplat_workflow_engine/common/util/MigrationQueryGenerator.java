/*
 * Builds SQL text that moves a table from an existing column layout (destination) to a new one
 * (source), where each layout is a JSON object mapping column name to SQL type.
 * getMigrationQueryForMobile parses both layouts with the shared Gson instance and compares them
 * column by column. It then returns one of four results: null, a plain CREATE TABLE, ALTER TABLE
 * ADD COLUMN statements, or a full rebuild through a temporary copy table.
 * generateCreateTableQuery writes every CREATE TABLE statement, so the first-time and rebuild
 * paths produce the same column definitions. Nothing is executed here; the result is only text.
 */
package com.fendator.medplat_workflow_engine.common.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class MigrationQueryGenerator {

    /**
     * Gson is thread-safe, so one static instance serves every call.
     */
    private static final Gson gson = new Gson();

    /**
     * Returns null when the two layouts already match, and otherwise the SQL that brings the table
     * to the source layout.
     */
    public static String getMigrationQueryForMobile(
            String tableName,
            String sourceColumnInfoJson,
            String sourcePrimaryKey,
            String destinationColumnInfoJson,
            String destinationPrimaryKey,
            Boolean createOnly) {
        Map<String, String> sourceColumns = parseColumnInfo(sourceColumnInfoJson);
        // A null destination layout leaves destinationColumns null, which sends control to the
        // single CREATE TABLE at the end.
        Map<String, String> destinationColumns = (destinationColumnInfoJson == null) ? null : parseColumnInfo(destinationColumnInfoJson);

        StringBuilder queryBuilder = new StringBuilder();

        // The comparison runs only when createOnly is false and an existing layout was given;
        // otherwise the destination is ignored and only a CREATE TABLE for the source layout is
        // returned.
        if (!createOnly && destinationColumns != null) {
            boolean hasSchemaChange = false;
            List<String> newColumns = new ArrayList<>();
            List<String> typeChangedColumns = new ArrayList<>();
            // Objects.equals treats two null keys as equal, so a table with no key on either side
            // does not count as a key change.
            boolean primaryKeyChanged = !Objects.equals(sourcePrimaryKey, destinationPrimaryKey);
            boolean columnsRemoved = false;

            // The union of both column sets lets one pass find the columns that are only in the
            // source, only in the destination, or in both.
            Set<String> allColumns = new HashSet<>();
            allColumns.addAll(sourceColumns.keySet());
            allColumns.addAll(destinationColumns.keySet());

            for (String column : allColumns) {
                String sourceType = sourceColumns.get(column);
                String destType = destinationColumns.get(column);

                // Present only in source means a new column, and present only in destination means
                // it would be dropped. Present in both with types that differ ignoring case means
                // a type change: "text" against "TEXT" is no change, "TEXT" against "INTEGER" is
                // one.
                if (destType == null && sourceType != null) {
                    newColumns.add(column);
                } else if (sourceType == null && destType != null) {
                    columnsRemoved = true;
                } else if (sourceType != null && destType != null && !sourceType.equalsIgnoreCase(destType)) {
                    typeChangedColumns.add(column);
                }
            }

            // Only additions are handled in place; removals, type changes and a key change all go
            // to the rebuild, because the code emits no statement to drop or retype a column.
            hasSchemaChange = columnsRemoved || !typeChangedColumns.isEmpty() || primaryKeyChanged;

            // Example: source {"id":"INTEGER","name":"TEXT","age":"INTEGER"}, destination
            // {"id":"INTEGER","name":"TEXT"}, same key, gives newColumns [age] and the result
            // "ALTER TABLE t ADD COLUMN age INTEGER;". Several new columns come out in HashSet
            // order, which is not fixed.
            if (!hasSchemaChange && !newColumns.isEmpty()) {
                // Only add new columns
                for (String column : newColumns) {
                    queryBuilder.append("ALTER TABLE ")
                            .append(tableName)
                            .append(" ADD COLUMN ")
                            .append(column)
                            .append(" ")
                            .append(sourceColumns.get(column))
                            .append(";\n");
                }
                return queryBuilder.toString();
            }

            // No additions and no conflicts means the layouts are equal, and the caller gets null
            // rather than an empty string.
            if (!hasSchemaChange && newColumns.isEmpty()) {
                return null; // No change needed
            }

            // Rebuild table needed
            String dummyTable = tableName + "_dummy";

            queryBuilder.append("\n-- Begin table rebuild due to schema conflict\n");

            queryBuilder.append(generateCreateTableQuery(dummyTable, sourceColumns, sourcePrimaryKey))
                    .append("\n");

            // Only columns in both layouts are copied, in source order, so data in columns that
            // the source drops is lost and new source columns get no copied values.
            List<String> commonColumns = new ArrayList<>();
            for (String col : sourceColumns.keySet()) {
                if (destinationColumns.containsKey(col)) {
                    commonColumns.add(col);
                }
            }

            // With common columns [id, name] this gives "INSERT INTO t_dummy (id, name)" followed
            // by "SELECT id, name FROM t;".
            queryBuilder.append("INSERT INTO ").append(dummyTable).append(" (")
                    .append(String.join(", ", commonColumns)).append(")\n")
                    .append("SELECT ")
                    .append(String.join(", ", commonColumns)).append(" FROM ").append(tableName).append(";\n");

            queryBuilder.append("DROP TABLE ").append(tableName).append(";\n");

            // Recreating from sourceColumns gives the original table name the new layout and key.
            queryBuilder.append(generateCreateTableQuery(tableName, sourceColumns, sourcePrimaryKey))
                    .append("\n");

            queryBuilder.append("INSERT INTO ").append(tableName).append(" (")
                    .append(String.join(", ", commonColumns)).append(")\n")
                    .append("SELECT ")
                    .append(String.join(", ", commonColumns)).append(" FROM ").append(dummyTable).append(";\n");

            queryBuilder.append("DROP TABLE ").append(dummyTable).append(";\n");

            queryBuilder.append("-- End table rebuild\n");

            return queryBuilder.toString();
        }

        // First-time version - create table
        queryBuilder.append(generateCreateTableQuery(tableName, sourceColumns, sourcePrimaryKey));
        return queryBuilder.toString();
    }


    /**
     * Turns a JSON object such as {"id":"INTEGER"} into a map from column name to type; the
     * anonymous TypeToken subclass keeps the generic type, so Gson builds a Map<String, String>.
     */
    private static Map<String, String> parseColumnInfo(String json) {
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Writes one column per line in the map's iteration order and marks the column whose name
     * equals primaryKey exactly (case-sensitive, unlike the type check). Example: t with {id:
     * INTEGER, name: TEXT} and key id gives "CREATE TABLE t (\nid INTEGER PRIMARY KEY,\nname
     * TEXT\n);". A null key, or one that is not among the columns, marks no column.
     */
    private static String generateCreateTableQuery(String tableName, Map<String, String> columns, String primaryKey) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE ").append(tableName).append(" (\n");

        List<String> colDefs = new ArrayList<>();
        for (Map.Entry<String, String> entry : columns.entrySet()) {
            String colDef = entry.getKey() + " " + entry.getValue();
            if (primaryKey != null && entry.getKey().equals(primaryKey)) {
                colDef += " PRIMARY KEY";
            }
            colDefs.add(colDef);
        }

        query.append(String.join(",\n", colDefs));
        query.append("\n);");
        return query.toString();
    }

}
