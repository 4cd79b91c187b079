// Stand-in for the host platform's LLM service (com.fendator.medplat_shared's
// LLMServiceInterface): no language model is at hand, so the answer is worked out from the input
// itself, in the shape the engine reads: {RESPONSE_KEY: {...}} with
//  - SQL_CONVERSION_PC: QUERY_KEY -> the query given back unchanged;
//  - QUERY_COLUMNS_PC, QUERY_COLUMNS_MOBILE_PC: QUERY_COLUMNS_KEY -> one entry per item of the
//    first SELECT list, {ATTRIBUTE_NAME_KEY: name, ATTRIBUTE_TYPE_KEY: type}; an item "*" or
//    "t.*" has the type TABLE_ENUM and names its table (the first table of the FROM clause, or
//    the table that t names there); any other item has the type COLUMN and names its alias, else
//    its last dotted part, else its function name, else its text;
//  - QUERY_TO_REGEX_PC: REGEX_KEY -> a regex that matches the given text literally.
// getLLMConstantsValue gives the prompt codes and key names below.
package com.fendator.medplat_shared.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fendator.medplat_shared.interfaces.service.LLMServiceInterface;

public class LLMServiceStandIn implements LLMServiceInterface {

    private static final Map<String, String> CONSTANTS = Map.ofEntries(
            Map.entry("SQL_CONVERSION_PC", "SQL_CONVERSION"),
            Map.entry("QUERY_COLUMNS_PC", "QUERY_COLUMNS"),
            Map.entry("QUERY_COLUMNS_MOBILE_PC", "QUERY_COLUMNS_MOBILE"),
            Map.entry("QUERY_TO_REGEX_PC", "QUERY_TO_REGEX"),
            Map.entry("RESPONSE_KEY", "response"),
            Map.entry("QUERY_KEY", "query"),
            Map.entry("QUERY_COLUMNS_KEY", "columns"),
            Map.entry("ATTRIBUTE_NAME_KEY", "name"),
            Map.entry("ATTRIBUTE_TYPE_KEY", "type"),
            Map.entry("TABLE_ENUM", "TABLE"),
            Map.entry("COLUMN_ENUM", "COLUMN"),
            Map.entry("REGEX_KEY", "regex"));

    private static final Set<String> NOT_ALIASES = Set.of("on", "where", "join", "left", "right", "inner",
            "outer", "full", "cross", "natural", "group", "order", "limit", "offset", "having", "union",
            "using", "lateral", "window", "end");

    private static final Pattern TABLE_REFERENCE = Pattern.compile(
            "(?i)(?:\\bfrom|\\bjoin|,)\\s+([\\w.\"]+)(?:\\s+(?:as\\s+)?([\\w\"]+))?");

    @Override
    public String getLLMConstantsValue(String key) {
        return CONSTANTS.get(key);
    }

    @Override
    public Map<String, Object> getLLMResponse(String query, String promptCode) {
        Map<String, Object> response = new HashMap<>();
        switch (promptCode) {
            case "SQL_CONVERSION" -> response.put(CONSTANTS.get("QUERY_KEY"), query);
            case "QUERY_COLUMNS", "QUERY_COLUMNS_MOBILE" -> response.put(CONSTANTS.get("QUERY_COLUMNS_KEY"), columns(query));
            case "QUERY_TO_REGEX" -> response.put(CONSTANTS.get("REGEX_KEY"), query.replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0"));
            default -> throw new IllegalArgumentException("Unknown prompt code: " + promptCode);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put(CONSTANTS.get("RESPONSE_KEY"), response);
        return answer;
    }

    private static List<Map<String, String>> columns(String query) {
        int select = findTopLevelWord(query, "select", 0);
        if (select < 0) {
            throw new IllegalArgumentException("No SELECT list in the query");
        }
        int from = findTopLevelWord(query, "from", select + 6);
        String selectList = query.substring(select + 6, from < 0 ? query.length() : from).trim();
        if (selectList.toLowerCase(Locale.ROOT).startsWith("distinct ")) {
            selectList = selectList.substring(9);
        }
        Map<String, String> tables = new LinkedHashMap<>();
        if (from >= 0) {
            String fromClause = query.substring(from, endOfFromClause(query, from + 4));
            Matcher matcher = TABLE_REFERENCE.matcher(fromClause);
            while (matcher.find()) {
                String table = unquote(matcher.group(1));
                table = table.substring(table.lastIndexOf('.') + 1);
                tables.putIfAbsent(table, table);
                String alias = matcher.group(2);
                if (alias != null && !NOT_ALIASES.contains(alias.toLowerCase(Locale.ROOT))) {
                    tables.put(unquote(alias), table);
                }
            }
        }
        List<Map<String, String>> columns = new ArrayList<>();
        for (String item : splitTopLevel(selectList)) {
            Map<String, String> column = new HashMap<>();
            if (item.equals("*")) {
                column.put(CONSTANTS.get("ATTRIBUTE_TYPE_KEY"), CONSTANTS.get("TABLE_ENUM"));
                column.put(CONSTANTS.get("ATTRIBUTE_NAME_KEY"), tables.values().stream().findFirst().orElse(null));
            } else if (item.matches("[\\w\"]+\\s*\\.\\s*\\*")) {
                String alias = unquote(item.substring(0, item.indexOf('.')).trim());
                column.put(CONSTANTS.get("ATTRIBUTE_TYPE_KEY"), CONSTANTS.get("TABLE_ENUM"));
                column.put(CONSTANTS.get("ATTRIBUTE_NAME_KEY"), tables.getOrDefault(alias, alias));
            } else {
                column.put(CONSTANTS.get("ATTRIBUTE_TYPE_KEY"), CONSTANTS.get("COLUMN_ENUM"));
                column.put(CONSTANTS.get("ATTRIBUTE_NAME_KEY"), columnName(item));
            }
            columns.add(column);
        }
        return columns;
    }

    private static String columnName(String item) {
        Matcher alias = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+(\"[^\"]+\"|\\w+)$").matcher(item);
        if (alias.matches()) {
            return unquote(alias.group(2));
        }
        Matcher implicitAlias = Pattern.compile("(?s)^(.*[\\w)\"'\\]])\\s+(\"[^\"]+\"|\\w+)$").matcher(item);
        if (implicitAlias.matches() && !NOT_ALIASES.contains(implicitAlias.group(2).toLowerCase(Locale.ROOT))) {
            return unquote(implicitAlias.group(2));
        }
        if (item.matches("[\\w.\"]+")) {
            return unquote(item.substring(item.lastIndexOf('.') + 1));
        }
        Matcher function = Pattern.compile("^(\\w+)\\s*\\(").matcher(item);
        if (function.find()) {
            return function.group(1);
        }
        return item;
    }

    private static String unquote(String name) {
        return name.replace("\"", "");
    }

    private static int endOfFromClause(String query, int start) {
        int end = query.length();
        for (String word : List.of("where", "group", "order", "limit", "having", "union", "offset", "window")) {
            int index = findTopLevelWord(query, word, start);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        return end;
    }

    /** Index of the word outside brackets and quotes, at or after start; -1 if absent. */
    private static int findTopLevelWord(String text, String word, int start) {
        int depth = 0;
        char quote = 0;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0 && text.regionMatches(true, i, word, 0, word.length())
                    && (i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)) && text.charAt(i - 1) != '_')
                    && (i + word.length() == text.length() || !Character.isLetterOrDigit(text.charAt(i + word.length()))
                            && text.charAt(i + word.length()) != '_')) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> splitTopLevel(String list) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        char quote = 0;
        int itemStart = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(' || c == '[') {
                depth++;
            } else if (c == ')' || c == ']') {
                depth--;
            } else if (c == ',' && depth == 0) {
                items.add(list.substring(itemStart, i).trim());
                itemStart = i + 1;
            }
        }
        items.add(list.substring(itemStart).trim());
        return items;
    }
}
