package com.fendator.medplat_workflow_engine.common.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Helpers for stored form queries, whose parameters are written as #name# in the SQL text.
 */
public class ConstantUtil {

    private static final String LOGGED_IN_USER_ID = "loggedInUserId";

    private ConstantUtil() {
    }

    /**
     * A random positive number, used to make uploaded file names unique.
     */
    public static long randomNumber() {
        return ThreadLocalRandom.current().nextLong(100000000L, 1000000000L);
    }

    /**
     * Replaces each #key# of the map in the query with the value as an SQL literal: numbers and
     * booleans as they are, text in single quotes with quotes doubled, null as NULL and an array
     * as its literals separated by commas.
     */
    public static String replaceParameterInQuery(String query, Map<String, JsonNode> parameterMap) {
        if (query == null || parameterMap == null) {
            return query;
        }
        String result = query;
        for (Map.Entry<String, JsonNode> entry : parameterMap.entrySet()) {
            result = result.replace("#" + entry.getKey() + "#", toSqlLiteral(entry.getValue()));
        }
        return result;
    }

    /**
     * Replaces #name# for each name of the comma separated params with its value from the map as
     * an SQL literal (NULL when absent), and #loggedInUserId# with the given user id.
     */
    public static String replaceParamWithValue(String query, String params, Map<String, Object> values, Integer userId) {
        if (query == null) {
            return null;
        }
        String result = query;
        if (params != null) {
            for (String param : params.split(",")) {
                String name = param.trim();
                if (name.isEmpty() || LOGGED_IN_USER_ID.equals(name)) {
                    continue;
                }
                Object value = values != null ? values.get(name) : null;
                result = result.replace("#" + name + "#", toSqlLiteral(value));
            }
        }
        return result.replace("#" + LOGGED_IN_USER_ID + "#", toSqlLiteral(userId));
    }

    private static String toSqlLiteral(JsonNode value) {
        if (value == null || value.isNull() || value.isMissingNode()) {
            return "NULL";
        }
        if (value.isNumber() || value.isBoolean()) {
            return value.asText();
        }
        if (value.isArray()) {
            List<String> literals = new ArrayList<>();
            value.forEach(element -> literals.add(toSqlLiteral(element)));
            return String.join(",", literals);
        }
        return quote(value.isTextual() ? value.asText() : value.toString());
    }

    private static String toSqlLiteral(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof JsonNode jsonNode) {
            return toSqlLiteral(jsonNode);
        }
        if (value instanceof Collection<?> collection) {
            List<String> literals = new ArrayList<>();
            collection.forEach(element -> literals.add(toSqlLiteral(element)));
            return String.join(",", literals);
        }
        return quote(value.toString());
    }

    private static String quote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }
}
