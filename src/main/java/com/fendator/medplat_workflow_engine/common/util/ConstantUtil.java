package com.fendator.medplat_workflow_engine.common.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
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
     * Replaces #name# for each name of the comma separated params with the named parameter :name,
     * which the caller binds from the same values map (NULL when the map has no value for it), and
     * #loggedInUserId# with the given user id.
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
                boolean hasValue = values != null && values.get(name) != null;
                result = result.replace("#" + name + "#", hasValue ? ":" + name : "NULL");
            }
        }
        return result.replace("#" + LOGGED_IN_USER_ID + "#", String.valueOf(userId));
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

    private static String quote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }
}
