package com.fendator.medplat_workflow_engine.formconfigurator.validation.context;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormConfigurationDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatGeneratedFieldDto;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormQueryMaster;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * What the validators read about one form: the configuration under check and the data gathered
 * for it by FormConfigValidationServiceImpl.populateContext. Collections the service does not set
 * stay empty, and so do the layout templates; fieldConfigNode and backendFlowJsonNode stay null.
 */
@Getter
@Builder
public class FormValidationContext {

    private MedplatFormConfigurationDto formConfig;

    /** The parsed fieldConfig, null when the configuration has none. */
    private JsonNode fieldConfigNode;

    /** Field configs keyed by their fieldConfig key. */
    @Builder.Default
    private Map<String, MedplatGeneratedFieldDto> fieldMap = new HashMap<>();

    /** Fields with a bindTo, named "bindTo.fieldKey". */
    @Builder.Default
    private List<FieldInfo> allFieldsWithBindTo = new ArrayList<>();

    @Builder.Default
    private List<Map<String, String>> protectedFieldList = new ArrayList<>();

    @Builder.Default
    private List<Map<String, String>> annotationCategoryList = new ArrayList<>();

    @Builder.Default
    private List<String> annotationCategoryListStatic = new ArrayList<>();

    /** The queries supplied with the configuration. */
    @Builder.Default
    private List<MedplatFormQueryMaster> fetchedQueries = new ArrayList<>();

    @Builder.Default
    private Set<String> bindToObjectKeys = new HashSet<>();

    @Builder.Default
    private Set<String> bindPathsNoIndex = new HashSet<>();

    /** The formVm entries of the configuration, as maps. */
    @Builder.Default
    private List<Map<String, Object>> formVariables = new ArrayList<>();

    /** formVm variables named "bindTo.value". */
    @Builder.Default
    private Set<String> formVariableNames = new HashSet<>();

    @Builder.Default
    private Set<String> formVariableArrayNames = new HashSet<>();

    @Builder.Default
    private Set<String> formVariablesArraysForContainers = new HashSet<>();

    @Builder.Default
    private Set<String> validBindPathsFromVM = new HashSet<>();

    @Builder.Default
    private Set<String> formVmVariablesWithoutObject = new HashSet<>();

    @Builder.Default
    private Set<String> formVmVariablesNonArray = new HashSet<>();

    @Builder.Default
    private Set<String> internalApiCodes = new HashSet<>();

    @Builder.Default
    private Set<String> externalApiCodes = new HashSet<>();

    /** API definitions keyed by API code. */
    @Builder.Default
    private Map<String, JsonNode> apiDefinitions = new HashMap<>();

    @Builder.Default
    private List<Map<String, Object>> executionSequence = new ArrayList<>();

    /** Bucket media UUIDs linked to the version. */
    @Builder.Default
    private Set<String> mediaUuids = new HashSet<>();

    /** The stored query config with the stored query texts written in. */
    private JsonNode backendFlowJsonNode;

    @Builder.Default
    private List<LinkedHashMap<String, Object>> allEventsList = new ArrayList<>();

    /** Page params (keys) of every form's current version, by form code. */
    @Builder.Default
    private Map<String, Map<String, Object>> formCodeToPageParams = new HashMap<>();

    @Builder.Default
    private List<String> formObjectGroupKeys = new ArrayList<>();

    @Builder.Default
    private List<String> formObjectArrayKeysWithIndex = new ArrayList<>();

    @Builder.Default
    private List<String> formObjectArrayKeysWithoutIndex = new ArrayList<>();

    /** Fields as label, value ("bindTo.fieldKey"), id and type. */
    @Builder.Default
    private List<Map<String, Object>> fieldList = new ArrayList<>();

    @Builder.Default
    private List<String> sourceList = new ArrayList<>();

    @Builder.Default
    private List<String> bindToList = new ArrayList<>();

    @Builder.Default
    private List<String> backendFlowListIds = new ArrayList<>();

    @Builder.Default
    private List<Map<String, Object>> variableList = new ArrayList<>();

    @Builder.Default
    private List<Map<String, Object>> variableListWithoutBindTo = new ArrayList<>();

    /** Values of the version's FORM_QUERY rows. */
    @Builder.Default
    private List<String> queryList = new ArrayList<>();

    @Builder.Default
    private ArrayNode webTemplateConfig = JsonNodeFactory.instance.arrayNode();

    @Builder.Default
    private JsonNode mobileTemplateConfig = JsonNodeFactory.instance.objectNode();

    /** One entry per page param, label and value both "__routeData__.param". */
    @Builder.Default
    private List<Map<String, String>> routeList = new ArrayList<>();

    /**
     * A field as operands refer to it: its id and its "bindTo.fieldKey" name.
     */
    @Getter
    @AllArgsConstructor
    public static class FieldInfo {
        private String id;
        private String name;
    }
}
