// Stand-in for the host platform's shared module (com.fendator.medplat_shared): the JDBC work
// shared by the query stand-ins. Statements run on the program's DataSource through Spring's
// JdbcTemplate, so they join the caller's transaction. Before a statement runs, the changes
// pending in the JPA EntityManager of that transaction are flushed (as a native query of the
// caller's session would do), so the SQL sees what the caller saved. Rows come back as
// LinkedHashMaps in column order with the driver's values (int4 as Integer); json/jsonb columns
// come back as their text. A statement without a result set gives an empty list; when the text
// holds several statements, the rows of the last one that has a result set are returned.
package com.fendator.medplat_shared.standin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.transaction.support.TransactionSynchronizationManager;

class StandInJdbc {

    private final ObjectProvider<EntityManagerFactory> entityManagerFactory;

    StandInJdbc(ObjectProvider<EntityManagerFactory> entityManagerFactory) {
        this.entityManagerFactory = entityManagerFactory;
    }

    void flushPendingChanges() {
        EntityManagerFactory factory = entityManagerFactory.getIfAvailable();
        if (factory == null || !TransactionSynchronizationManager.isActualTransactionActive()
                || TransactionSynchronizationManager.isCurrentTransactionReadOnly()) {
            return;
        }
        EntityManager entityManager = EntityManagerFactoryUtils.getTransactionalEntityManager(factory);
        if (entityManager != null && entityManager.isJoinedToTransaction()) {
            entityManager.flush();
        }
    }

    static List<LinkedHashMap<String, Object>> readResults(Statement statement, boolean isResultSet)
            throws SQLException {
        List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
        while (true) {
            if (isResultSet) {
                try (ResultSet resultSet = statement.getResultSet()) {
                    rows = readRows(resultSet);
                }
            } else if (statement.getUpdateCount() == -1) {
                return rows;
            }
            isResultSet = statement.getMoreResults();
        }
    }

    static List<LinkedHashMap<String, Object>> runPrepared(PreparedStatement statement) throws SQLException {
        return readResults(statement, statement.execute());
    }

    private static List<LinkedHashMap<String, Object>> readRows(ResultSet resultSet) throws SQLException {
        List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();
        while (resultSet.next()) {
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= columnCount; i++) {
                String typeName = metaData.getColumnTypeName(i);
                Object value = "json".equals(typeName) || "jsonb".equals(typeName)
                        ? resultSet.getString(i)
                        : JdbcUtils.getResultSetValue(resultSet, i);
                row.put(JdbcUtils.lookupColumnName(metaData, i), value);
            }
            rows.add(row);
        }
        return rows;
    }
}
