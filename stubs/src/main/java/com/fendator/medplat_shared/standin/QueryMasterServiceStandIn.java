// Stand-in for the host platform's shared module (com.fendator.medplat_shared): the
// QueryMasterServiceInterface. It runs the QueryDto's SQL on the program's DataSource inside the
// caller's transaction (see StandInJdbc) and returns its rows; a statement without a result set
// gives an empty list.
//
// Binding rule: each #name# placeholder (name of word characters) becomes one JDBC parameter
// bound from getParameters().get(name). The engine passes numbers, booleans, dates, strings,
// comma-joined lists and JSON text, so every value is bound by its text with an unspecified
// type: PostgreSQL takes the type from where the placeholder stands, as it would for a quoted
// literal written there (so '5' compares with an integer column, casts to jsonb, and so on).
// Texts: a java.util.Date as yyyy-MM-dd HH:mm:ss.SSS, a collection joined with commas, a map as
// JSON, anything else by String.valueOf. A null value, or a name missing from the parameters, is
// bound as NULL, except #loggedInUserId#, which takes the current user's id when not given.
// Where PostgreSQL cannot infer a type (e.g. "#name# is null") the SQL casts the placeholder.
package com.fendator.medplat_shared.standin;

import java.sql.PreparedStatement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;

import com.fendator.medplat_shared.common.util.JsonUtil;
import com.fendator.medplat_shared.dto.QueryDto;
import com.fendator.medplat_shared.interfaces.data.ImtechoSecurityUserInterface;
import com.fendator.medplat_shared.interfaces.service.QueryMasterServiceInterface;

public class QueryMasterServiceStandIn implements QueryMasterServiceInterface {

    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("#(\\w+)#");

    private static final String LOGGED_IN_USER_ID = "loggedInUserId";

    private final JdbcTemplate jdbcTemplate;

    private final StandInJdbc standInJdbc;

    private final ImtechoSecurityUserInterface user;

    QueryMasterServiceStandIn(JdbcTemplate jdbcTemplate, StandInJdbc standInJdbc, ImtechoSecurityUserInterface user) {
        this.jdbcTemplate = jdbcTemplate;
        this.standInJdbc = standInJdbc;
        this.user = user;
    }

    @Override
    public List<LinkedHashMap<String, Object>> executeFormConfiguratorQuery(QueryDto queryDto) {
        Map<String, Object> parameters = queryDto.getParameters() != null ? queryDto.getParameters() : Map.of();
        List<Object> values = new ArrayList<>();
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(queryDto.getQuery());
        StringBuilder sql = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            Object value = parameters.get(name);
            if (value == null && LOGGED_IN_USER_ID.equals(name) && !parameters.containsKey(name)) {
                value = user.getId();
            }
            values.add(value);
            matcher.appendReplacement(sql, "?");
        }
        matcher.appendTail(sql);

        standInJdbc.flushPendingChanges();
        PreparedStatementCreator creator = connection -> {
            PreparedStatement statement = connection.prepareStatement(sql.toString());
            for (int i = 0; i < values.size(); i++) {
                String text = toText(values.get(i));
                if (text == null) {
                    statement.setNull(i + 1, Types.NULL);
                } else {
                    statement.setObject(i + 1, text, Types.OTHER);
                }
            }
            return statement;
        };
        return jdbcTemplate.execute(creator, StandInJdbc::runPrepared);
    }

    private static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
        }
        if (value instanceof Collection<?> collection) {
            return collection.stream().map(String::valueOf).collect(Collectors.joining(","));
        }
        if (value instanceof Map<?, ?>) {
            return JsonUtil.toJson(value);
        }
        return String.valueOf(value);
    }
}
