package com.fendator.medplat_workflow_engine.formconfigurator.service.impl;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.ProfileChipQueryDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.ProfileQueryRequestDto;
import com.fendator.medplat_workflow_engine.formconfigurator.service.ComponentService;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@Transactional(propagation = Propagation.NOT_SUPPORTED)
public class ComponentServiceImpl implements ComponentService {

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Override
    public Map<String, Boolean> evaluateChipQueries(ProfileQueryRequestDto requestDto) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        if (requestDto == null || requestDto.getChips() == null) {
            return result;
        }

        for (ProfileChipQueryDto chip : requestDto.getChips()) {
            if (chip.getChipName() == null || chip.getQuery() == null || chip.getQuery().isBlank()) {
                continue;
            }
            Map<String, Object> params = chip.getParams() != null ? chip.getParams() : Collections.emptyMap();
            boolean isActive = executeQueryAsBoolean(chip.getQuery().trim(), params);
            result.put(chip.getChipName(), isActive);
        }
        return result;
    }

    /*
     * Converts a parameter value into an SQL literal token.
     * Numeric values are emitted as-is (no quotes) to support numeric comparisons.
     * String values are wrapped in single quotes with internal quotes escaped.
     */
    private String toSqlLiteral(Object value) {
        if (value == null) {
            return "NULL";
        }
        String s = value.toString().trim();

        // Try integer
        try {
            Long.parseLong(s);
            return s;
        } catch (NumberFormatException ignored) { }

        // Try decimal (as SQL writes it: no type suffix, no NaN or Infinity)
        try {
            new BigDecimal(s);
            return s;
        } catch (NumberFormatException ignored) { }

        // Fallback: string literal with escaped single quotes
        return "'" + s.replace("'", "''") + "'";
    }

    /*
     * Replaces #key# tokens in the query string with typed SQL literals
     * from the corresponding params map.
     */
    private String interpolateParams(String query, Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return query;
        }
        String result = query;
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String token = "#" + entry.getKey() + "#";
            result = result.replace(token, toSqlLiteral(entry.getValue()));
        }
        return result;
    }

    private boolean executeQueryAsBoolean(String query, Map<String, Object> params) {
        try {
            /*
             * Params are substituted into the query text as literals.
             * Numeric params are emitted unquoted; strings are single-quoted.
             */
            String interpolatedQuery = interpolateParams(query, params);

            // No named parameters are bound; the query is already fully interpolated. Each chip
            // runs in a read-only transaction of its own, so it can change no data.
            TransactionTemplate readOnlyTransaction = new TransactionTemplate(transactionManager);
            readOnlyTransaction.setReadOnly(true);
            List<Map<String, Object>> rows = readOnlyTransaction.execute(status -> jdbcTemplate.queryForList(interpolatedQuery, Collections.emptyMap()));
            if (rows.isEmpty()) {
                return false;
            }
            Object firstValue = rows.get(0).values().iterator().next();
            if (firstValue instanceof Boolean) {
                return (Boolean) firstValue;
            }
            if (firstValue instanceof Number) {
                return ((Number) firstValue).longValue() > 0;
            }
            return firstValue != null;
        } catch (EmptyResultDataAccessException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
