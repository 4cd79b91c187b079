// Stand-in for the host platform's LLM service (com.fendator.medplat_shared's
// LLMServiceInterface): no language model is at hand, so the answer is worked out from the input
// itself, in the shape the engine reads: {RESPONSE_KEY: {...}} with
//  - SQL_CONVERSION_PC: QUERY_KEY -> the query given back unchanged;
//  - QUERY_COLUMNS_PC, QUERY_COLUMNS_MOBILE_PC: QUERY_COLUMNS_KEY -> one entry per item of the
//    (first) SELECT list, as JSqlParser reads the query, {ATTRIBUTE_NAME_KEY: name,
//    ATTRIBUTE_TYPE_KEY: type}; an item "*" or "t.*" has the type TABLE_ENUM and names its table
//    (the first table of the FROM clause, or the table behind alias t); any other item has the
//    type "COLUMN" and names its alias, else its column name, else its function name, else its text;
//  - QUERY_TO_REGEX_PC: REGEX_KEY -> the text with regex metacharacters escaped.
// getLLMConstantsValue gives the prompt codes and key names the engine asks for.
package com.fendator.medplat_shared.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;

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
            Map.entry("REGEX_KEY", "regex"));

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
        PlainSelect select;
        try {
            SelectBody body = ((Select) CCJSqlParserUtil.parse(query)).getSelectBody();
            select = (PlainSelect) (body instanceof SetOperationList list ? list.getSelects().get(0) : body);
        } catch (JSQLParserException | ClassCastException e) {
            throw new IllegalArgumentException("No SELECT list in the query", e);
        }
        Map<String, String> tables = new LinkedHashMap<>();
        List<FromItem> fromItems = new ArrayList<>();
        fromItems.add(select.getFromItem());
        if (select.getJoins() != null) {
            select.getJoins().forEach(join -> fromItems.add(join.getRightItem()));
        }
        for (FromItem fromItem : fromItems) {
            if (fromItem instanceof Table table) {
                tables.putIfAbsent(unquote(table.getName()), unquote(table.getName()));
                if (table.getAlias() != null) {
                    tables.put(unquote(table.getAlias().getName()), unquote(table.getName()));
                }
            }
        }
        List<Map<String, String>> columns = new ArrayList<>();
        for (SelectItem item : select.getSelectItems()) {
            Map<String, String> column = new HashMap<>();
            if (item instanceof AllTableColumns allTableColumns) {
                String alias = unquote(allTableColumns.getTable().getName());
                column.put(CONSTANTS.get("ATTRIBUTE_TYPE_KEY"), CONSTANTS.get("TABLE_ENUM"));
                column.put(CONSTANTS.get("ATTRIBUTE_NAME_KEY"), tables.getOrDefault(alias, alias));
            } else if (item instanceof AllColumns) {
                column.put(CONSTANTS.get("ATTRIBUTE_TYPE_KEY"), CONSTANTS.get("TABLE_ENUM"));
                column.put(CONSTANTS.get("ATTRIBUTE_NAME_KEY"), tables.values().stream().findFirst().orElse(null));
            } else {
                SelectExpressionItem expressionItem = (SelectExpressionItem) item;
                Expression expression = expressionItem.getExpression();
                column.put(CONSTANTS.get("ATTRIBUTE_TYPE_KEY"), "COLUMN");
                column.put(CONSTANTS.get("ATTRIBUTE_NAME_KEY"), unquote(expressionItem.getAlias() != null
                        ? expressionItem.getAlias().getName()
                        : expression instanceof Column c ? c.getColumnName()
                        : expression instanceof Function f ? f.getName() : expression.toString()));
            }
            columns.add(column);
        }
        return columns;
    }

    private static String unquote(String name) {
        return name.replace("\"", "");
    }
}
