// Stand-in for the host platform's shared module (com.fendator.medplat_shared): the
// TableServiceInterface. The SQL runs on the program's DataSource inside the caller's transaction
// (see StandInJdbc). Values are bound as parameters through NamedParameterJdbcTemplate: the SQL
// names them as :name, taken from the given map (the engine fills its own #name# placeholders
// before it calls). With no values the text runs as a plain statement.
package com.fendator.medplat_shared.standin;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.jdbc.core.StatementCallback;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.CollectionUtils;

import com.fendator.medplat_shared.interfaces.service.TableServiceInterface;

public class TableServiceStandIn implements TableServiceInterface {

    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    private final StandInJdbc standInJdbc;

    TableServiceStandIn(NamedParameterJdbcTemplate namedParameterJdbcTemplate, StandInJdbc standInJdbc) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.standInJdbc = standInJdbc;
    }

    @Override
    public List<LinkedHashMap<String, Object>> execute(String query, LinkedHashMap<String, Object> parameters) {
        standInJdbc.flushPendingChanges();
        if (CollectionUtils.isEmpty(parameters)) {
            StatementCallback<List<LinkedHashMap<String, Object>>> run =
                    statement -> StandInJdbc.readResults(statement, statement.execute(query));
            return namedParameterJdbcTemplate.getJdbcTemplate().execute(run);
        }
        return namedParameterJdbcTemplate.execute(query, new MapSqlParameterSource(parameters),
                StandInJdbc::runPrepared);
    }

    @Override
    public void executeUpdateQuery(String query, LinkedHashMap<String, Object> parameters) {
        execute(query, parameters);
    }

    @Override
    public List<LinkedHashMap<String, Object>> executeQuery(String query) {
        return execute(query, null);
    }
}
