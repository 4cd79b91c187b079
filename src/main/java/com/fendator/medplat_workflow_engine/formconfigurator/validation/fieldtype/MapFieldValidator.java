/*
 * Validates a map field in two stages. First the shared helpers check bind-to, conditions, events
 * and label media. Then the map's data sources are checked against what the validation context
 * already holds. A map config may carry two sources, dataConfig and geoDataConfig, and each goes
 * through validateDataSource with a flag that selects the geo-prefixed key names. The checks
 * depend on the source type: a form query must be among the fetched queries with matching
 * parameter names; an API code must be known, and its parameters must match any stored definition;
 * a filter must name a FILTER field. After that, checkParam looks up each parameter value bound to
 * a field, variable or route in the context.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.fieldtype;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatGeneratedFieldDto;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormQueryMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.BindToValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ConditionValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.EventValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.LabelMediaValidationHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validator for MAP field type.
 * <p>
 * Validates map fields including data source validation (Form query, API, Filter).
 * </p>
 */
@Component
public class MapFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;
    private final BindToValidatorHelper bindToValidatorHelper;
    private final LabelMediaValidationHelper labelMediaValidationHelper;

    /**
     * Spring injects the four shared helpers through this single annotated constructor.
     */
    @Autowired
    public MapFieldValidator(EventValidatorHelper eventValidatorHelper,
                             ConditionValidatorHelper conditionValidatorHelper,
                             BindToValidatorHelper bindToValidatorHelper,
                             LabelMediaValidationHelper labelMediaValidationHelper) {
        this.eventValidatorHelper = eventValidatorHelper;
        this.conditionValidatorHelper = conditionValidatorHelper;
        this.bindToValidatorHelper = bindToValidatorHelper;
        this.labelMediaValidationHelper = labelMediaValidationHelper;
    }

    @Override
    public List<String> getSupportedFieldTypes() {
        return Collections.singletonList("MAP");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // If there is no "id" key, the identifier is the empty string, with no fieldKey fallback,
        // and every error below is tagged with it.
        String fieldId = config.has("id") ? config.get("id").asText() : "";

        // BIND_TO validation
        bindToValidatorHelper.validate(config, context, response, fieldId);

        // Condition validation
        conditionValidatorHelper.validate(config, context, response, fieldId);

        // Event validation
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);

        // Label media validation
        labelMediaValidationHelper.validate(config, context, response, fieldId);

        // Map data source validation
        JsonNode mapConfig = config.path("mapConfig");
        // path() returns a missing node rather than null. An absent mapConfig, or one that is not
        // an object, therefore skips all data-source checks without needing a null check.
        if (mapConfig.isObject()) {
            // Both sources use the same routine. The boolean only changes which keys it reads:
            // type, queryCode and filterUUID for the main source; geoSourceType, geoQueryCode and
            // geoFilterUUID for the geo source.
            JsonNode dataConfig = mapConfig.path("dataConfig");
            if (dataConfig.isObject()) validateDataSource(dataConfig, false, context, response, fieldId);

            JsonNode geoDataConfig = mapConfig.path("geoDataConfig");
            if (geoDataConfig.isObject()) validateDataSource(geoDataConfig, true, context, response, fieldId);
        }
    }

    private void validateDataSource(JsonNode config, boolean isGeo, FormValidationContext context, ValidationResponse response, String fieldId) {
        if (config == null || config.isNull()) return;

        // An absent type reads as "", which matches none of the three branches. In that case only
        // the parameter-value checks at the end of the method run.
        String type = isGeo ? config.path("geoSourceType").asText("") : config.path("type").asText("");

        if ("FORM_QUERY".equals(type)) {
            // A blank query code skips the lookup entirely, so no error is recorded for it.
            String queryCode = isGeo ? config.path("geoQueryCode").asText("") : config.path("queryCode").asText("");
            if (!queryCode.isEmpty()) {
                List<MedplatFormQueryMaster> fetchedQueries = context.getFetchedQueries();
                Optional<MedplatFormQueryMaster> matchedQueryOpt = Optional.empty();
                if (fetchedQueries != null) {
                    // The first fetched query whose code matches is used. A null list leaves the
                    // Optional empty, which reports map:queryNotFound.
                    matchedQueryOpt = fetchedQueries.stream()
                            .filter(q -> queryCode.equals(q.getQueryCode()))
                            .findFirst();
                }

                if (matchedQueryOpt.isEmpty()) {
                    addError(response, fieldId, "map:queryNotFound");
                } else {
                    MedplatFormQueryMaster matchedQuery = matchedQueryOpt.get();
                    Set<String> availableParams = extractQueryParams(matchedQuery);
                    Set<String> parameters = new HashSet<>();

                    // Only the keys of queryParameters are compared here. Their values are checked
                    // later by checkParam.
                    JsonNode paramsNode = config.path("queryParameters");
                    if (paramsNode.isObject()) {
                        paramsNode.fieldNames().forEachRemaining(parameters::add);
                    }

                    // The comparison runs in both directions, by name only. Example: with query
                    // params "a,b,loggedInUserId", config keys {a,b} pass because loggedInUserId
                    // may be left out of the config. Config keys {a,c} fail because c is not a
                    // query parameter, and {a} fails because b is missing.
                    boolean missingInQuery = parameters.stream().anyMatch(p -> !availableParams.contains(p));
                    boolean missingInConfig = availableParams.stream().anyMatch(p -> !parameters.contains(p) && !"loggedInUserId".equals(p));

                    if (missingInQuery || missingInConfig) {
                        addError(response, fieldId, "map:queryParameters");
                    }
                }
            }
        } else if ("FORM_API".equals(type)) {
            // API sources read the same queryCode or geoQueryCode keys that form queries use.
            String apiCode = isGeo ? config.path("geoQueryCode").asText("") : config.path("queryCode").asText("");
            if (!apiCode.isEmpty()) {
                // Internal and external codes are merged, so a code from either set is accepted. A
                // null set simply contributes nothing.
                Set<String> allApiCodes = new HashSet<>();
                if (context.getInternalApiCodes() != null) allApiCodes.addAll(context.getInternalApiCodes());
                if (context.getExternalApiCodes() != null) allApiCodes.addAll(context.getExternalApiCodes());

                if (!allApiCodes.contains(apiCode)) {
                    addError(response, fieldId, "map:apiNotFound");
                } else {
                    // A known API code with no stored definition passes without any parameter
                    // comparison.
                    JsonNode apiDef = context.getApiDefinitions() != null ? context.getApiDefinitions().get(apiCode) : null;

                    if (apiDef != null) {
                        Set<String> latestPathParams = new HashSet<>();
                        Set<String> latestQueryParams = new HashSet<>();

                        // A definition may list parameters either as an object, whose keys are
                        // used, or as a comma-separated string; for example, "id, date" gives {id,
                        // date}. Any other form leaves the set empty, and the config must then
                        // carry no path parameters at all.
                        if (apiDef.has("pathParameters")) {
                            JsonNode pathParamsNode = apiDef.get("pathParameters");
                            if (pathParamsNode.isObject()) {
                                pathParamsNode.fieldNames().forEachRemaining(latestPathParams::add);
                            } else if (pathParamsNode.isTextual() && !pathParamsNode.asText().trim().isEmpty()) {
                                for (String param : pathParamsNode.asText().split(",")) {
                                    latestPathParams.add(param.trim());
                                }
                            }
                        }

                        if (apiDef.has("queryParameters")) {
                            JsonNode queryParamsNode = apiDef.get("queryParameters");
                            if (queryParamsNode.isObject()) {
                                queryParamsNode.fieldNames().forEachRemaining(latestQueryParams::add);
                            } else if (queryParamsNode.isTextual() && !queryParamsNode.asText().trim().isEmpty()) {
                                for (String param : queryParamsNode.asText().split(",")) {
                                    latestQueryParams.add(param.trim());
                                }
                            }
                        }

                        // The field's own stored parameter names are read only when they are an
                        // object, using its keys.
                        Set<String> storedPathParams = new HashSet<>();
                        JsonNode storedPathParamsNode = config.path("pathParameters");
                        if (storedPathParamsNode.isObject()) {
                            storedPathParamsNode.fieldNames().forEachRemaining(storedPathParams::add);
                        }

                        Set<String> storedQueryParams = new HashSet<>();
                        JsonNode storedQueryParamsNode = config.path("queryParameters");
                        if (storedQueryParamsNode.isObject()) {
                            storedQueryParamsNode.fieldNames().forEachRemaining(storedQueryParams::add);
                        }

                        // This is the same two-way comparison as for form queries: an extra config
                        // name fails, and a definition name other than loggedInUserId must appear
                        // in the config. Path and query mismatches raise separate codes, so one
                        // source can receive both.
                        boolean missingPathInApi = storedPathParams.stream().anyMatch(p -> !latestPathParams.contains(p));
                        boolean missingPathInConfig = latestPathParams.stream().anyMatch(p -> !storedPathParams.contains(p) && !"loggedInUserId".equals(p));
                        if (missingPathInApi || missingPathInConfig) {
                            addError(response, fieldId, "map:pathParameters");
                        }

                        boolean missingQueryInApi = storedQueryParams.stream().anyMatch(q -> !latestQueryParams.contains(q));
                        boolean missingQueryInConfig = latestQueryParams.stream().anyMatch(q -> !storedQueryParams.contains(q) && !"loggedInUserId".equals(q));
                        if (missingQueryInApi || missingQueryInConfig) {
                            addError(response, fieldId, "map:queryParametersAPI");
                        }
                    }
                }
            }
        } else if ("FILTER".equals(type)) {
            // The filter reference must be a key in the context's field map whose field has type
            // FILTER. A null map, a missing key, a null entry or any other field type all produce
            // map:filterNotFound.
            String filterUUID = isGeo ? config.path("geoFilterUUID").asText("") : config.path("filterUUID").asText("");
            if (!filterUUID.isEmpty()) {
                Map<String, MedplatGeneratedFieldDto> fieldMap = context.getFieldMap();
                boolean filterExists = false;
                if (fieldMap != null && fieldMap.containsKey(filterUUID)) {
                    MedplatGeneratedFieldDto refField = fieldMap.get(filterUUID);
                    filterExists = refField != null && "FILTER".equals(refField.getFieldType());
                }

                if (!filterExists) {
                    addError(response, fieldId, "map:filterNotFound");
                }
            }
        }

        // This runs after the type branch for every source, including unknown types. Each
        // parameter value is checked using the type stored under the same key in
        // queryParametersType. Example: {"district":"selectedDistrict"} with type "VARIABLE"
        // requires selectedDistrict to be a form variable name. A key with no type entry reads as
        // "" and is not checked.
        JsonNode queryParametersNode = config.path("queryParameters");
        JsonNode queryParametersTypeNode = config.path("queryParametersType");

        if (queryParametersNode.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = queryParametersNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                String key = entry.getKey();

                // Reserved keys are skipped here, so their values are never looked up.
                if (isSpecialParam(key)) continue;

                String paramValue = entry.getValue().asText("");
                String paramType = queryParametersTypeNode.path(key).asText("");

                checkParam(paramValue, paramType, context, response, fieldId);
            }
        }

        // Path parameter values get the same per-value check, with their types taken from
        // pathParametersType.
        JsonNode pathParametersNode = config.path("pathParameters");
        JsonNode pathParametersTypeNode = config.path("pathParametersType");

        if (pathParametersNode.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = pathParametersNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                String key = entry.getKey();

                if (isSpecialParam(key)) continue;

                String paramValue = entry.getValue().asText("");
                String paramType = pathParametersTypeNode.path(key).asText("");

                checkParam(paramValue, paramType, context, response, fieldId);
            }
        }
    }

    /**
     * Empty values always pass. A FIELD value must equal the name of some field with a bind-to, a
     * VARIABLE value must be a form variable name, and a ROUTE value must equal the "value" entry
     * of some route. A null context collection counts as not found and records the error. Any
     * other type is not checked.
     */
    private void checkParam(String paramValue, String paramType, FormValidationContext context, ValidationResponse response, String fieldId) {
        if (paramValue == null || paramValue.isEmpty()) return;

        if ("FIELD".equals(paramType)) {
            boolean exists = false;
            if (context.getAllFieldsWithBindTo() != null) {
                exists = context.getAllFieldsWithBindTo().stream().anyMatch(f -> paramValue.equals(f.getName()));
            }
            if (!exists) addError(response, fieldId, "mapParam:FIELD");
        } else if ("VARIABLE".equals(paramType)) {
            boolean exists = false;
            if (context.getFormVariableNames() != null) {
                exists = context.getFormVariableNames().contains(paramValue);
            }
            if (!exists) addError(response, fieldId, "mapParam:VARIABLE");
        } else if ("ROUTE".equals(paramType)) {
            boolean exists = false;
            if (context.getRouteList() != null) {
                exists = context.getRouteList().stream().anyMatch(r -> paramValue.equals(r.get("value")));
            }
            if (!exists) addError(response, fieldId, "mapParam:ROUTE");
        }
    }

    /**
     * Builds the query's accepted parameter names from its comma-separated params and paramsMobile
     * strings, trimming each name. If only one string is non-blank, it is used alone. If both are
     * non-blank, only names in both count; for example, "a,b,c" and "b,c,d" give {b,c}. If neither
     * is, the set is empty, and any configured parameter then fails.
     */
    private Set<String> extractQueryParams(MedplatFormQueryMaster query) {
        if (query == null) return new HashSet<>();
        Set<String> availableParams = new HashSet<>();

        String params = query.getParams();
        String paramsMobile = query.getParamsMobile();

        boolean hasParams = params != null && !params.trim().isEmpty();
        boolean hasParamsMobile = paramsMobile != null && !paramsMobile.trim().isEmpty();

        if (hasParams && !hasParamsMobile) {
            for (String p : params.split(",")) {
                availableParams.add(p.trim());
            }
        } else if (!hasParams && hasParamsMobile) {
            for (String p : paramsMobile.split(",")) {
                availableParams.add(p.trim());
            }
        } else if (hasParams && hasParamsMobile) {
            Set<String> mobileParams = new HashSet<>();
            for (String p : paramsMobile.split(",")) mobileParams.add(p.trim());
            for (String p : params.split(",")) {
                if (mobileParams.contains(p.trim())) {
                    availableParams.add(p.trim());
                }
            }
        }

        return availableParams;
    }

    /**
     * These four names are exempt from the per-value lookup against fields, variables and routes.
     */
    private boolean isSpecialParam(String key) {
        return "limit_offset".equals(key) || "searchString".equals(key) || "loggedInUserId".equals(key) || "__fieldValue__".equals(key);
    }

    /**
     * Each call hands the response a new FieldError that carries only this one code.
     */
    private void addError(ValidationResponse response, String fieldId, String code) {
        FieldError error = new FieldError();
        error.setFieldId(fieldId);
        Set<String> codes = new HashSet<>();
        codes.add(code);
        error.setErrorCodes(codes);
        response.addError(error);
    }

}
