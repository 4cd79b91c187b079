/*
 * Checks a submitted form configuration and reports every problem it finds in one response, and
 * pushes a form's error state up to the forms that route into it. validateFormConfig first fills a
 * FormValidationContext builder from several sources: the submitted JSON strings, the stored
 * version history row, linked document and query records, and two SQL lookups run through
 * tableService. It then runs the global rule validators, followed by one field-type validator per
 * field, all writing into a single ValidationResponse. validateAndSave turns a response that has
 * errors into a BAD_REQUEST exception carrying the response as JSON. propagateErrorsToParentForms
 * walks the route graph from a destination form code toward its sources, rewriting each source
 * version's stored route errors and recursing while it tracks visited versions.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service.impl;

import com.fendator.medplat_shared.exception.ImtechoSystemException;
import com.fendator.medplat_shared.exception.ImtechoUserException;
import com.fendator.medplat_shared.interfaces.service.TableServiceInterface;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormConfigurationDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatGeneratedFieldDto;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormQueryType;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormDocumentRel;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormQueryMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormRouteGraphMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormVersionHistory;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormDocumentRelRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormMasterRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormQueryMasterRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormRouteGraphMasterRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormVersionHistoryRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.service.FormConfigValidationService;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.fieldtype.FieldTypeValidator;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.global.BackendFlowValidator;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.global.ExecutionSequenceValidator;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.global.MobileLayoutValidator;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.global.VariableValidator;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.global.WebLayoutValidator;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.persistence.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Implementation of form configuration validation service.
 *
 * Orchestrates field-type-specific validators and global rule validators.
 * Populates FormValidationContext from the supplied configuration and from repositories.
 */
/*
Validations:
- Validate each form field through its field-type validator (or the generic one).
- Validate form-level configuration: variables, execution sequence, backend flow, web and mobile layouts.
*/
@Service
public class FormConfigValidationServiceImpl implements FormConfigValidationService {

    /**
     * Logs failures to build the context, unparseable JSON and failed SQL lookups; a field that
     * cannot be converted to a DTO is only logged as a warning.
     */
    private static final Logger log = LoggerFactory.getLogger(FormConfigValidationServiceImpl.class);

    /**
     * Spring injects every FieldTypeValidator bean here. validateFields picks the first one in
     * this list's order whose supported types contain the field's type, so bean ordering decides
     * which validator wins when two claim the same type.
     */
    @Autowired
    private List<FieldTypeValidator> fieldTypeValidators;

    /**
     * Runs the two raw SQL lookups in populateContext, both with an empty parameter map: active
     * FORM_SUBMITTED events, and each form joined to its current version.
     */
    @Autowired
    private TableServiceInterface tableService;

    /**
     * Validate complete form configuration.
     *
     * 1. Fetches related data (form metadata, queries, mappings from repositories)
     * 2. Populates context with fetched data
     * 3. Executes all validators and collects errors
     *
     * @param formConfig Form configuration to validate
     * @return ValidationResponse with all errors collected
     */
    @Override
    public ValidationResponse validateFormConfig(MedplatFormConfigurationDto formConfig) {
        // Build context with comprehensive data from formConfig
        FormValidationContext.FormValidationContextBuilder contextBuilder = FormValidationContext.builder();
        // Building the context comes first, so a missing version history, malformed JSON or a
        // failed SQL lookup stops the call before any validator runs. Each such exception,
        // including the ImtechoSystemException thrown for query failures, is rewrapped as an
        // ImtechoUserException with status 500 and the original message appended.
        try {
            populateContext(contextBuilder, formConfig);
        } catch (Exception e) {
            log.error("Failed to populate form validation context {}", formConfig.getFormMasterUuid(), e);
            throw new ImtechoUserException("Validation failed due to internal error: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR.value());
        }

        // Built only after all population succeeded; every validator in this call receives this
        // same instance.
        FormValidationContext context = contextBuilder.build();

        // Execute validation with comprehensive context
        try {
            // A runtime failure inside any validator also surfaces as a 500 ImtechoUserException,
            // and the response collected up to that point is discarded rather than returned.
            return executeValidation(context);
        } catch (Exception e) {
            log.error("Error during form validation execution", e);
            throw new ImtechoUserException("Validation failed due to internal error: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }

    /**
     * Execute all layers of validation and aggregate results.
     * Order: Global rule validators → Field-type validators
     */
    private ValidationResponse executeValidation(FormValidationContext context) {
        // One response object is handed to every validator, global ones first and field ones
        // second, so errors from all layers end up in the single returned object.
        ValidationResponse response = new ValidationResponse();

        // Layer 1: Global rule validation
        validateGlobalRules(context, response);

        // Layer 2: Field-type validation
        validateFields(context, response);

        return response;
    }

    /**
     * The global validators are called by validateGlobalRules in a fixed order: variables,
     * execution sequence, backend flow, web layout, mobile layout.
     */
    @Autowired
    private VariableValidator variableValidator;

    @Autowired
    private ExecutionSequenceValidator executionSequenceValidator;

    @Autowired
    private BackendFlowValidator backendFlowValidator;

    /**
     * Supplies the documents linked to the version being validated; their bucket media UUIDs
     * become the context's mediaUuids.
     */
    @Autowired
    MedplatFormDocumentRelRepository documentRelRepository;

    /**
     * Used only during error propagation, to turn a parent version's form master UUID into the
     * form code for the next recursion step.
     */
    @Autowired
    private MedplatFormMasterRepository medplatFormMasterRepository;

    /**
     * Source of the stored version row during validation (page params, query config, formVM,
     * template configs), and of the parent rows read and updated during error propagation.
     */
    @Autowired
    private MedplatFormVersionHistoryRepository medplatFormVersionHistoryRepository;

    /**
     * Validate global/cross-field rules.
     * Orchestrates VariableValidator, ExecutionSequenceValidator, and other global rule validators.
     */
    private void validateGlobalRules(FormValidationContext context, ValidationResponse response) {
        // Variable name and type validation
        variableValidator.validate(null, context, response);

        // - Execution sequence validation
        executionSequenceValidator.validate(context.getFormConfig(), context, response);
        // - Backend flow validation
        backendFlowValidator.validate(null, context, response);
        // - Web/mobile layout validation
        webLayoutValidator.validate(null, context, response);
        // Every validator in this method except the execution sequence one receives null as its
        // first argument, and the execution sequence one receives the submitted configuration DTO;
        // the context is passed to all of them.
        mobileLayoutValidator.validate(null, context, response);
    }

    /**
     * Validate all fields in fieldConfig.
     * Iterates through fieldConfigNode and applies appropriate type-specific validators.
     */
    private void validateFields(FormValidationContext context, ValidationResponse response) {
        // A null node means the submitted configuration had no fieldConfig at all, so only the
        // global rules have been applied.
        if (context.getFieldConfigNode() == null) {
            return; // No fields to validate
        }

        JsonNode configs = context.getFieldConfigNode();

        // Iterate through all field IDs in fieldConfig
        Iterator<Map.Entry<String, JsonNode>> fields = configs.fields();
        // Iteration runs over the object's named entries; if fieldConfig parsed to an array or a
        // scalar, fields() yields nothing and no field is checked.
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            JsonNode fieldConfig = entry.getValue();

            // Extract field type
            String fieldType = fieldConfig.path("fieldType").asText("");

            // Find appropriate validator for this field type
            FieldTypeValidator validator = fieldTypeValidators.stream()
                    .filter(v -> v.getSupportedFieldTypes().contains(fieldType))
                    .findFirst()
                    .orElse(null);

            // A missing fieldType becomes the empty string, so that field reaches the fallback
            // below unless some validator lists the empty string as supported. The validator list
            // is searched again for every field.
            if (validator != null) {
                // Apply validator and collect errors
                validator.validate(fieldConfig, context, response);
            } else {
                // No specific validator found for this field type
                // Use generic validator as fallback
                FieldTypeValidator generic = fieldTypeValidators.stream()
                        .filter(v -> v.getSupportedFieldTypes().contains("GENERIC"))
                        .findFirst()
                        .orElse(null);

                // If no bean lists GENERIC either, the field is skipped and no error is recorded
                // for it.
                if (generic != null) {
                    generic.validate(fieldConfig, context, response);
                }
            }
        }
    }

    /**
     * The context's webTemplateConfig is an empty array when the stored web template is not a JSON
     * array, and is unset when that stored string is null or empty.
     */
    @Autowired
    private WebLayoutValidator webLayoutValidator;

    /**
     * The context's mobileTemplateConfig is the stored mobile template in whatever JSON shape it
     * parses to, and is unset when that stored string is null or empty.
     */
    @Autowired
    private MobileLayoutValidator mobileLayoutValidator;

    /**
     * Validate and throw exception if errors found.
     */
    @Override
    public void validateAndSave(MedplatFormConfigurationDto formConfig) {
        // Persists nothing itself: it returns normally when the response has no errors and throws
        // otherwise.
        ValidationResponse response = validateFormConfig(formConfig);

        if (response.isHasErrors()) {
            try {
                // The whole ValidationResponse is serialized into the exception message, so the
                // client receives structured errors with status 400; if serialization fails, a
                // fixed text message is sent with the same status.
                String errorJson = objectMapper.writeValueAsString(response);
                throw new ImtechoUserException(errorJson, HttpStatus.BAD_REQUEST.value());
            } catch (JsonProcessingException e) {
                throw new ImtechoUserException("Validation failed and could not serialize errors", HttpStatus.BAD_REQUEST.value());
            }
        }
    }

    /**
     * Populate FormValidationContext from formConfig and the stored form version.
     *
     * @param inputBuilder FormValidationContextBuilder to populate
     * @param config MedplatFormConfigurationDto to validate
     *
     * Contexts populated:
     *  1. formConfig → can use page params
     *  2. fieldConfigNode → all fields loops, all field not null and not empty checks
     *  3. formObject getBindToObjectKeys → array obj, 3 array nodes
     *  4. getter keys present and setter not present etc.
     *  5. formVmVariablesWithoutObject → name of the formVM variables (not object)
     *  6. formVM variables → can access all variables of formVM from list
     *  7. formVmVariablesNonArray → find non array datatype
     *  8. queries supplied with the config
     *  9. formObject → use for array and object bindTo
     *
     */
    private void populateContext(
            FormValidationContext.FormValidationContextBuilder inputBuilder,
            MedplatFormConfigurationDto config
    ) throws Exception {

        // 1. formConfig -> can use page params
        UUID formUuid = config.getVersionHistoryUuid();
        // The version history UUID, not the form master UUID, is the key for the stored version
        // row, the linked documents and the form queries. An unknown UUID throws
        // EntityNotFoundException, which validateFormConfig turns into a 500.
        MedplatFormVersionHistory medplatForm = medplatFormVersionHistoryRepository
                .findById(formUuid)
                .orElseThrow(() -> new EntityNotFoundException("Form not found with UUID: " + formUuid));

        // The submitted DTO is mutated: its pageParams are replaced with the stored version's
        // value before the DTO is placed in the context, so validators see the persisted page
        // params rather than what the client sent.
        config.setPageParams(medplatForm.getPageParams());

        // Populate formConfig in builder
        inputBuilder.formConfig(config);

        // 2. fieldConfigNode -> all fields loops, all field not null and not empty checks
        if(config.getFieldConfig() != null) {
            // fieldConfig is parsed here and parsed again further down for fieldList; a malformed
            // string throws and aborts context building.
            JsonNode fieldConfigNode = objectMapper.readTree(config.getFieldConfig());
            inputBuilder.fieldConfigNode(fieldConfigNode);

            // Extract fieldMap, allFieldsWithBindTo, and standard protected fields from field config
            Map<String, MedplatGeneratedFieldDto> fieldMap = new HashMap<>();
            // Pairs a field id with that field's full bind path, which is built as bindTo, then a
            // dot, then fieldKey.
            List<FormValidationContext.FieldInfo> allFieldsWithBindTo = new ArrayList<>();
            List<Map<String, String>> protectedFieldList = new ArrayList<>();
            // annotationCategoryList holds value/label option maps, while
            // annotationCategoryListStatic keeps only the bare category keys in the same order.
            List<Map<String, String>> annotationCategoryList = new ArrayList<>();
            List<String> annotationCategoryListStatic = new ArrayList<>();

            // Only an object keyed by field id is walked; any other shape leaves all five
            // collections empty, but they are still set on the builder below.
            if (fieldConfigNode.isObject()) {
                Iterator<Map.Entry<String, JsonNode>> fields = fieldConfigNode.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> entry = fields.next();
                    // Each field gets its own try, so a field that cannot be converted to
                    // MedplatGeneratedFieldDto is logged and left out of the collections without
                    // stopping the others. validateFields still checks it, because that method
                    // reads the raw node.
                    try {
                        // Convert JsonNode to MedplatGeneratedFieldDto
                        MedplatGeneratedFieldDto fieldDto = objectMapper.convertValue(entry.getValue(), MedplatGeneratedFieldDto.class);
                        // fieldMap is keyed by the fieldConfig property name, not by the DTO's own
                        // id value.
                        fieldMap.put(entry.getKey(), fieldDto);

                        // Extract fields with bindTo property (field ID, bindTo path)
                        if (fieldDto.getBindTo() != null && !fieldDto.getBindTo().isEmpty()) {
                            // Fields with a null or empty bindTo are not added. For example,
                            // bindTo __formData__ with fieldKey age gives the path
                            // __formData__.age.
                            allFieldsWithBindTo.add(new FormValidationContext.FieldInfo(
                                    fieldDto.getId(),
                                    fieldDto.getBindTo()+"."+fieldDto.getFieldKey()
                            ));
                        }

                        // Extract standard protected fields
                        // we need fieldKey, name, type, bindTo
                        boolean isProtected = entry.getValue().path("standardProtectedField").asBoolean(false);

                        // The flag is read from the raw node rather than the DTO, and defaults to
                        // false when absent.
                        if(isProtected) {
                            // LinkedHashMap keeps value, label, type and bindTo in insertion order
                            // when the option is serialized.
                            Map<String, String> protectedEntry = new LinkedHashMap<>();
                            protectedEntry.put("value", fieldDto.getFieldKey());
                            protectedEntry.put("label", fieldDto.getFieldName());
                            protectedEntry.put("type", fieldDto.getFieldType());
                            protectedEntry.put("bindTo", fieldDto.getBindTo());
                            protectedFieldList.add(protectedEntry);
                        }

                        // annotationCategoryList
                        if("IMAGE_ANNOTATE".equals(fieldDto.getFieldType())) {
                            // path() returns missing nodes instead of null, so an IMAGE_ANNOTATE
                            // field without imagePoints or categories contributes nothing and does
                            // not throw.
                            JsonNode imagePoints = entry.getValue().path("imagePoints");
                            JsonNode categories = imagePoints.path("categories");

                            if(categories.isArray()) {
                                for(JsonNode cat : categories) {
                                    // A category lacking key or title contributes an empty string
                                    // for it, since asText() on a missing node returns empty text.
                                    String key = cat.path("key").asText();
                                    String title = cat.path("title").asText();
                                    Map<String, String> tempCategoryObject = new LinkedHashMap<>();
                                    tempCategoryObject.put("value", key);
                                    // The label tags the category with the field it belongs to.
                                    // For example, key lesion and title Lesion on field Skin Photo
                                    // give the label Lesion ❖ (Skin Photo) and the static entry
                                    // lesion.
                                    tempCategoryObject.put("label", title + " ❖ (" + fieldDto.getFieldName() + ")");
                                    annotationCategoryList.add(tempCategoryObject);

                                    // For Static use
                                    annotationCategoryListStatic.add(key);
                                }
                            }
                        }


                    } catch (Exception e) {
                        // Failures are only logged as warnings; the field is absent from fieldMap
                        // and the derived lists, but context building continues.
                        log.warn("Failed to convert field config to DTO for key: {}", entry.getKey(), e);
                    }
                }
            }

            // These five are set only when fieldConfig is non-null; without it the builder leaves
            // them unset.
            inputBuilder.fieldMap(fieldMap);
            inputBuilder.allFieldsWithBindTo(allFieldsWithBindTo);
            inputBuilder.protectedFieldList(protectedFieldList);
            inputBuilder.annotationCategoryList(annotationCategoryList);
            inputBuilder.annotationCategoryListStatic(annotationCategoryListStatic);
        }

        // 8. queries supplied with the config
        if(config.getFormQueries() != null) {
            // Queries here come only from the submitted DTO; stored query rows are fetched
            // separately below for the backend flow and queryList.
            inputBuilder.fetchedQueries(config.getFormQueries());
        }

        // 3. formObject getBindToObjectKeys -> array obj, 3 array nodes
        Set<String> bindPathsNoIndex = new HashSet<>();

        // bindPathsNoIndex is declared outside this block, so it is set on the builder as an empty
        // set even when formObject is null.
        if(config.getFormObject() != null) {
            try {
                JsonNode root = objectMapper.readTree(config.getFormObject());
                Set<String> bindToObjectKeys = new HashSet<>();

                // Example: [{title:__formData__, nodes:[{title:members, isArray:true,
                // indexAlias:i, nodes:[{title:name}]}]}] yields the keys __formData__,
                // __formData__.members[__i__] and __formData__.members[__i__].name, and the
                // no-index path __formData__.members.
                generateBindToKeys(root, "", bindToObjectKeys, bindPathsNoIndex);

                // Only the bare reserved root names are dropped; paths beneath them, such as
                // __formData__.members, are kept. __utilityData__ is removed from bindPathsNoIndex
                // only, so it can remain among bindToObjectKeys.
                bindToObjectKeys.remove("__infoData__");
                bindToObjectKeys.remove("__formData__");
                bindPathsNoIndex.remove("__formData__");
                bindPathsNoIndex.remove("__utilityData__");
                bindPathsNoIndex.remove("__infoData__");

                // Set only when formObject is present; parse errors are logged and rethrown,
                // ending in a 500 from validateFormConfig.
                inputBuilder.bindToObjectKeys(bindToObjectKeys);
            } catch (Exception e) {
                log.error("Failed to parse formObject for bindTo keys", e);
                throw e;
            }
        }

        // Initialize form variables sets - will be populated from formVm
        // 6. formVM variables -> can access all variables of formVM from list
        // 4. getter keys present and setter not present etc.
        // 5. formVmVariablesWithoutObject -> name of the formVM variables (not object)
        // 7. formVmVariablesNonArray -> find non array datatype
        Set<String> formVmVariablesNonArray = new HashSet<>();
        // Every formVM entry adds bindTo.value to formVariableNames. Entries typed ARRAY also go
        // to formVariableArrayNames, and to formVariablesArraysForContainers when they have no
        // setter; every other type goes to formVmVariablesNonArray.
        Set<String> formVariableNames = new HashSet<>();
        Set<String> formVariableArrayNames = new HashSet<>();
        Set<String> formVariablesArraysForContainers = new HashSet<>();
        Set<String> validBindPaths = new HashSet<>();
        List<Map<String, Object>> formVariablesList = new ArrayList<>();
        Set<String> formVmVariablesWithoutObject = new HashSet<>();

        // Reads the submitted formVm; the stored version's formVm is read separately further down
        // for variableList, and the two may differ.
        if (config.getFormVm() != null) {
            String formVmJson = config.getFormVm();

            JsonNode vmNode = objectMapper.readTree(formVmJson);
            // Accepts either a bare array or an object with a formVariables array. If there is
            // neither, path() gives a missing node and the loop body never runs.
            JsonNode vars = vmNode.isArray() ? vmNode : vmNode.path("formVariables");

            for (JsonNode v : vars) {
                // Converting to a raw Map keeps every property of the entry, not only the name,
                // type and bindTo read below.
                Map<String, Object> varMap = objectMapper.convertValue(v, Map.class);
                formVariablesList.add(varMap);

                // Build full variable path: bindTo.value
                String bindTo = v.path("bindTo").asText();
                String value = v.path("value").asText();
                // A missing bindTo becomes the empty string, giving a name such as .members. With
                // bindTo __utilityData__ and value members the name is __utilityData__.members.
                String fullName = bindTo + "." + value;
                formVariableNames.add(fullName);

                formVmVariablesWithoutObject.add(value);

                // The type is compared case-sensitively; anything other than exactly ARRAY,
                // including a missing type, counts as non-array.
                if ("ARRAY".equals(v.path("type").asText())) {
                    formVariableArrayNames.add(fullName);
                    boolean hasSetter = v.path("hasSetterMethod").asBoolean(false);
                    if (!hasSetter) {
                        formVariablesArraysForContainers.add(fullName);
                    }
                } else {
                    formVmVariablesNonArray.add(fullName);
                }
            }
            // validBindPathsFromVM is a separate set holding the same entries as
            // formVariableNames.
            validBindPaths.addAll(formVariableNames);

            inputBuilder.formVariables(formVariablesList);
            inputBuilder.formVariableNames(formVariableNames);
            inputBuilder.formVariableArrayNames(formVariableArrayNames);
            inputBuilder.formVariablesArraysForContainers(formVariablesArraysForContainers);
            inputBuilder.validBindPathsFromVM(validBindPaths);
            inputBuilder.formVmVariablesWithoutObject(formVmVariablesWithoutObject);
            inputBuilder.formVmVariablesNonArray(formVmVariablesNonArray);
        }

        inputBuilder.bindPathsNoIndex(bindPathsNoIndex);

        // Parse formApi if present
        if(config.getFormApi() != null && !config.getFormApi().isEmpty()) {
            // formApi is read as an object with internal and external arrays, where each entry's
            // value property is its API code.
            try {
                JsonNode apiNode = objectMapper.readTree(config.getFormApi());
                Set<String> internalApiCodes = new HashSet<>();
                Set<String> externalApiCodes = new HashSet<>();
                Map<String, JsonNode> apiDefinitions = new HashMap<>();

                // Extract internal API details
                JsonNode internalApis = apiNode.path("internal");
                if (internalApis.isArray()) {
                    for (JsonNode api : internalApis) {
                        String apiCode = api.path("value").asText();
                        // Entries with an empty or missing value are skipped.
                        if (!apiCode.isEmpty()) {
                            internalApiCodes.add(apiCode);
                            apiDefinitions.put(apiCode, api);
                        }
                    }
                }

                // Extract external API details
                JsonNode externalApis = apiNode.path("external");
                if (externalApis.isArray()) {
                    for (JsonNode api : externalApis) {
                        String apiCode = api.path("value").asText();
                        if (!apiCode.isEmpty()) {
                            externalApiCodes.add(apiCode);
                            // A code present in both lists keeps its external definition in
                            // apiDefinitions, because external entries are written after the
                            // internal ones.
                            apiDefinitions.put(apiCode, api);
                        }
                    }
                }

                // Set only when formApi is non-empty; parse errors are logged and rethrown.
                inputBuilder.internalApiCodes(internalApiCodes);
                inputBuilder.externalApiCodes(externalApiCodes);
                inputBuilder.apiDefinitions(apiDefinitions);

            } catch (Exception e) {
                log.error("Failed to parse formApi", e);
                throw e;
            }
        }

        if(config.getExecutionSequence() != null) {
            try {
                // The sequence must be a JSON array of objects; any other shape fails Jackson
                // binding and is logged and rethrown.
                List<Map<String, Object>> seq = objectMapper.readValue(
                        config.getExecutionSequence(), new TypeReference<List<Map<String, Object>>>() {
                        });
                inputBuilder.executionSequence(seq);
            } catch (Exception e) {
                log.error("Error parsing execution sequence", e);
                throw e;
            }
        }

        // Extract media UUIDs linked to this form version
        List<MedplatFormDocumentRel> medplatFormDocumentRels = documentRelRepository.findByVersionReferenceUUID(formUuid);
        // mediaUuids is set only when at least one document link exists; links with a null bucket
        // media UUID are dropped, and duplicates collapse in the set.
        if (!medplatFormDocumentRels.isEmpty()) {
            Set<String> mediaUuids = medplatFormDocumentRels.stream()
                    .map(MedplatFormDocumentRel::getBucketMediaUUID)
                    .filter(Objects::nonNull)
                    .map(UUID::toString)
                    .collect(Collectors.toSet());
            inputBuilder.mediaUuids(mediaUuids);
        }

        // Parse queryConfig JSON fields
        String json = medplatForm.getQueryConfig();
        JsonNode query_config;

        // A missing, blank or literal null query config becomes an empty object.
        // replaceBackendQueriesFromFormQueryMaster returns that object untouched, and it yields no
        // backendFlowListIds.
        if (json == null || json.trim().isEmpty() ||
                "null".equalsIgnoreCase(json.trim())) {
            query_config = objectMapper.createObjectNode(); // {}
        } else {
            query_config = objectMapper.readTree(json);
        }

        // Fetch all form queries for this version
        List<MedplatFormQueryMaster> medplatFormQueryMasters = medplatFormQueryMasterRepository
                .findByVersionHistoryUuidAndOptionalQueryType(config.getVersionHistoryUuid(), null);

        // Filter by query type
        List<MedplatFormQueryMaster> backendQueries = medplatFormQueryMasters.stream()
                .filter(query -> FormQueryType.FORM_BACKEND.equals(query.getQueryType()))
                .collect(Collectors.toList());

        // One repository result, fetched with a null type argument, is split in memory into lists
        // by query type; its FORM_QUERY rows are used later for queryList.
        List<MedplatFormQueryMaster> backendMobileQueries = medplatFormQueryMasters.stream()
                .filter(query -> FormQueryType.FORM_MOBILE_QUERY.equals(query.getQueryType()))
                .collect(Collectors.toList());

        List<MedplatFormQueryMaster> backendActionQueries = medplatFormQueryMasters.stream()
                .filter(query -> FormQueryType.FORM_ACTION_QUERY.equals(query.getQueryType()))
                .collect(Collectors.toList());

        List<MedplatFormQueryMaster> backendValidationQueries = medplatFormQueryMasters.stream()
                .filter(query -> FormQueryType.FORM_VALIDATION.equals(query.getQueryType()))
                .collect(Collectors.toList());

        // The parsed query_config tree is changed in place, with stored query text written into
        // its query entries. That same object is placed in the context and read again later for
        // its ids.
        inputBuilder.backendFlowJsonNode(
                replaceBackendQueriesFromFormQueryMaster(
                query_config,
                backendQueries,
                backendMobileQueries,
                backendActionQueries,
                backendValidationQueries
        ));

        // Both SQL lookups below take no parameters, so they share one empty map.
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();

        // Lists active event configurations of type FORM_SUBMITTED, with camelCase aliases for
        // several result keys.
        String eventsQuery = """
                SELECT cast(event_conf.uuid AS text) AS uuid,
                       event_conf.name,
                       event_conf.event_type AS "eventType",
                       event_conf.form_type_id AS "formTypeId",
                       event_conf.event_type_detail_code AS "eventTypeDetailCode"
                FROM event_configuration event_conf
                WHERE event_conf.state = 'ACTIVE'
                AND event_conf.event_type = 'FORM_SUBMITTED';
                """;

        try {
            // A failure is rethrown as an ImtechoSystemException carrying a query code and the SQL
            // text, which validateFormConfig then rewraps as a 500 user exception.
            inputBuilder.allEventsList(tableService.execute(eventsQuery, params));
        } catch (Exception e) {
            log.error("Exception In Query");
            String queryWithCode = "Query Code : get_form_submitted_events_list" + "\nQuery : " + eventsQuery + " \n ";
            log.error(queryWithCode);
            throw new ImtechoSystemException(queryWithCode, e);
        }

        // Returns each form joined to the version row whose version equals the form's
        // current_version, giving that form's page params and return object.
        String allFormsQuery = """
                select
                \tmfm.form_name,
                \tmfm.form_code,
                \tmfm.form_type,
                \tCAST(mfm."uuid" AS text) AS uuid,
                    mfvh.page_params,
                    mfvh.return_object
                from medplat_form_master mfm
                inner join medplat_form_version_history mfvh
                on mfm."uuid" = mfvh.form_master_uuid and mfm.current_version = mfvh."version";
                """;

        try {
            // Rows come back as ordered maps from column name to value.
            List<LinkedHashMap<String, Object>> allFormsList = tableService.execute(allFormsQuery, params);

            Map<String, Map<String, Object>> formCodeToPageParams = new HashMap<>();

            for(LinkedHashMap<String, Object> form : allFormsList) {
                String formCode = (String) form.get("form_code");

                Map<String, Object> tempPageParamsMap = new HashMap<>();

                Object pageParamsObj = form.get("page_params");

                // page_params is a comma-separated string; for example, memberId, familyId becomes
                // the keys memberId and familyId with null values. A null or non-string value
                // leaves the form with an empty map.
                if (pageParamsObj instanceof String pageParams) {
                    for (String pp : pageParams.split(",")) {
                        if(!pp.trim().isEmpty()) {
                            tempPageParamsMap.put(pp.trim(), null);
                        }
                    }
                }
                // Rows sharing a form_code overwrite each other; the last row read wins.
                formCodeToPageParams.put(formCode, tempPageParamsMap);
            }

            inputBuilder.formCodeToPageParams(formCodeToPageParams);
        } catch (Exception e) {
            log.error("Exception In Query");
            String queryWithCode = "Query Code : medplat_form_get_all_form_details" + "\nQuery : " + allFormsQuery + " \n ";
            log.error(queryWithCode);
            throw new ImtechoSystemException(queryWithCode, e);
        }

        // 9. formObject -> use for array and object bindTo; a null formObject gives no keys
        JsonNode formObject = config.getFormObject() == null ? null : objectMapper.readTree(config.getFormObject());

        // Unlike generateBindToKeys, this walk keeps the reserved root names and uses an empty
        // alias, producing [____], when indexAlias is missing. With a null formObject all three
        // lists are set empty.
        List<String> arrayKeysWithoutIndex = new ArrayList<>();
        List<String> arrayKeysWithIndex = new ArrayList<>();
        List<String> groupKeys = new ArrayList<>();

        fetchFromNodes(formObject, "", arrayKeysWithoutIndex, arrayKeysWithIndex, groupKeys);
        inputBuilder.formObjectGroupKeys(groupKeys);
        inputBuilder.formObjectArrayKeysWithIndex(arrayKeysWithIndex);
        inputBuilder.formObjectArrayKeysWithoutIndex(arrayKeysWithoutIndex);

        // fieldList comes from a second parse of the same fieldConfig string and, unlike fieldMap,
        // includes every entry without DTO conversion.
        if(config.getFieldConfig() != null) {
            JsonNode medplatFieldConfig = objectMapper.readTree(config.getFieldConfig());

            List<Map<String, Object>> tempFieldList = new ArrayList<>();

            if (medplatFieldConfig != null && medplatFieldConfig.isObject()) {
                Iterator<JsonNode> fields = medplatFieldConfig.elements();

                while (fields.hasNext()) {
                    JsonNode field = fields.next();

                    // asText(null) gives null for missing properties, and string concatenation
                    // prints that null. So a field with fieldKey age and no bindTo gets the value
                    // null.age.
                    String fieldName = field.path("fieldName").asText(null);
                    String fieldId = field.path("id").asText(null);
                    String bindTo = field.path("bindTo").asText(null);
                    String fieldKey = field.path("fieldKey").asText(null);
                    String fieldType = field.path("fieldType").asText(null);


                    Map<String, Object> tempFieldObject = new HashMap<>();
                    tempFieldObject.put("label", fieldName);
                    tempFieldObject.put("value", bindTo + "." + fieldKey);
                    tempFieldObject.put("id", fieldId);
                    tempFieldObject.put("type", fieldType);
                    tempFieldList.add(tempFieldObject);
                }
            }

            inputBuilder.fieldList(tempFieldList);
        }

        // Maps each titled top-level formObject node to its array paths, plus __utilityData__ to
        // the ARRAY entries of the submitted formVm.
        Map<String, List<String>> arrayList = getArrayObjectList(formObject, formVariablesList);
        List<String> sourceList = new ArrayList<>();
        List<String> bindToList = new ArrayList<>();

        // sourceList joins the array paths under __formData__, then those under __infoData__, then
        // the formVm array variables; bindToList takes only the __formData__ ones.
        addIfPresentAndNotEmpty(sourceList, arrayList, "__formData__");
        addIfPresentAndNotEmpty(sourceList, arrayList, "__infoData__");
        addIfPresentAndNotEmpty(sourceList, arrayList, "__utilityData__");

        addIfPresentAndNotEmpty(bindToList, arrayList, "__formData__");

        inputBuilder.sourceList(sourceList);
        inputBuilder.bindToList(bindToList);

        // The top-level property names of the query config serve as the backend flow ids; an empty
        // config gives an empty list.
        List<String> ids = new ArrayList<>();
        Iterator<String> fieldNames = query_config.fieldNames();

        while (fieldNames.hasNext()) {
            ids.add(fieldNames.next());
        }

        inputBuilder.backendFlowListIds(ids);

        // This is the stored version's formVm, which is used only when it parses to a JSON array,
        // unlike the submitted formVm, which may also be wrapped in formVariables.
        String formVmJson = medplatForm.getFormVm();

        List<Map<String, Object>> variableList = new ArrayList<>();
        List<Map<String, Object>> variableListWithoutBindTo = new ArrayList<>();

        if (formVmJson != null) {

            JsonNode rootArray = objectMapper.readTree(formVmJson);

            if (rootArray.isArray()) {
                for (JsonNode node : rootArray) {

                    String value = node.path("value").asText(null);
                    String type = node.path("type").asText(null);
                    String bindTo = node.path("bindTo").asText(null);
                    boolean hasSetterMethod = node.path("hasSetterMethod").asBoolean(false);

                    // Entries missing value or type are skipped; bindTo may be absent.
                    if (value != null && type != null) {

                        // The label shows whether a setter exists; for example, value members with
                        // a setter gives members ❖ (With Setter).
                        String setterLabel = hasSetterMethod ? " ❖ (With Setter)" : " ❖ (Without Setter)";
                        String label = value + setterLabel;

                        // ---------- WITH BINDTO ----------
                        Map<String, Object> withBindTo = new LinkedHashMap<>();
                        withBindTo.put("label", label);
                        // With bindTo __utilityData__ the value is __utilityData__.members;
                        // without a bindTo it falls back to the bare name, the same as in
                        // variableListWithoutBindTo.
                        withBindTo.put("value", bindTo != null ? bindTo + "." + value : value);
                        withBindTo.put("type", type);
                        variableList.add(withBindTo);

                        // ---------- WITHOUT BINDTO ----------
                        Map<String, Object> withoutBindTo = new LinkedHashMap<>();
                        withoutBindTo.put("label", label);
                        withoutBindTo.put("value", value);
                        withoutBindTo.put("type", type);
                        variableListWithoutBindTo.add(withoutBindTo);
                    }
                }
            }
        }

        inputBuilder.variableList(variableList);
        inputBuilder.variableListWithoutBindTo(variableListWithoutBindTo);

        // queryList holds the value of each stored FORM_QUERY row, dropping rows whose value is
        // null.
        List<String> formQueryNames = medplatFormQueryMasters.stream()
                .filter(q -> q.getQueryType() != null
                        && q.getQueryType() == FormQueryType.FORM_QUERY)
                .map(MedplatFormQueryMaster::getValue)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        inputBuilder.queryList(formQueryNames);

        String webTemplateConfig = medplatForm.getTemplateConfig();
        String mobileTemplateConfig = medplatForm.getMobileTemplateConfig();


        if(webTemplateConfig != null && !webTemplateConfig.isEmpty()) {
            JsonNode webNode = objectMapper.readTree(webTemplateConfig);

            // A web template that parses to anything but an array is replaced by an empty array,
            // so the context holds either nothing or an ArrayNode; malformed JSON throws.
            if(webNode.isArray()) {
                inputBuilder.webTemplateConfig((ArrayNode)webNode);
            }
            else {
                inputBuilder.webTemplateConfig(objectMapper.createArrayNode());
            }
        }

        // The mobile template is placed in the context in whatever JSON shape it parses to.
        if(mobileTemplateConfig != null && !mobileTemplateConfig.isEmpty()) {
            JsonNode mobileNode = objectMapper.readTree(mobileTemplateConfig);
            inputBuilder.mobileTemplateConfig(mobileNode);
        }

        String pageParams = medplatForm.getPageParams();

        List<Map<String, String>> routeList = new ArrayList<>();

        // Builds route options from the stored page params; for example, memberId,familyId gives
        // __routeData__.memberId and __routeData__.familyId, each used as both label and value.
        // Blank entries between commas are skipped.
        if(pageParams != null && !pageParams.isBlank()) {
            String[] pageParamsArray = pageParams.split(",");

            for(String pp : pageParamsArray) {
                pp = pp.trim();

                if(!pp.isEmpty()) {
                    Map<String, String> route = new HashMap<>();
                    route.put("label", "__routeData__." + pp);
                    route.put("value", "__routeData__." + pp);
                    routeList.add(route);
                }
            }
        }

        // routeList is set even when it is empty.
        inputBuilder.routeList(routeList);
    }

    /**
     * A plain ObjectMapper with Jackson defaults, created here rather than injected, and shared by
     * every call for parsing and serialization.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Appends the list stored under the key only when it exists and has entries, so a missing root
     * adds nothing.
     */
    private static void addIfPresentAndNotEmpty(List<String> target, Map<String, List<String>> source, String key) {
        List<String> list = source.get(key);
        if (list != null && !list.isEmpty()) {
            target.addAll(list);
        }
    }
    /**
     * Top-level nodes without a title are ignored. The __utilityData__ entry is replaced by the
     * formVm ARRAY variables after the loop, overriding any formObject node with that title. A
     * missing bindTo or value prints as null, because String.valueOf is used.
     */
    public static Map<String, List<String>> getArrayObjectList(JsonNode rootArray, List<Map<String, Object>> formVm) throws JsonProcessingException {

        Map<String, List<String>> result = new HashMap<>();

        // Process the root JSON array
        if (rootArray != null && rootArray.isArray()) {
            for (JsonNode node : rootArray) {
                String title = node.path("title").asText(null);

                if (title != null) {
                    List<String> arrayObjects = filterArrayObjects(node);
                    result.put(title, arrayObjects);
                }
            }
        }

        List<String> formVmArrayList = new ArrayList<>();

        if (formVm != null) {
            for (Map<String, Object> vm : formVm) {
                Object type = vm.get("type");
                if ("ARRAY".equals(type)) {
                    String bindTo = String.valueOf(vm.get("bindTo"));
                    String value = String.valueOf(vm.get("value"));
                    formVmArrayList.add(bindTo+"."+value);
                }
            }
        }

        result.put("__utilityData__", formVmArrayList);

        return result;
    }

    /**
     * Collects, depth first with each parent before its children, the stored path of every node
     * flagged isArray. The path is read from the node's own path property rather than built from
     * titles, and flagged nodes without one are left out.
     */
    public static List<String> filterArrayObjects(JsonNode node) {

        List<String> objectArrayList = new ArrayList<>();

        if (node == null || node.isNull()) {
            return objectArrayList;
        }

        // Add current node if it's an array
        if (node.path("isArray").asBoolean(false)) {
            String path = node.path("path").asText(null);
            if (path != null) {
                objectArrayList.add(path);
            }
        }

        // Recursively process child nodes
        JsonNode childNodes = node.get("nodes");
        if (childNodes != null && childNodes.isArray()) {
            for (JsonNode child : childNodes) {
                objectArrayList.addAll(filterArrayObjects(child));
            }
        }

        return objectArrayList;
    }

    /**
     * Builds dotted keys from titles: array nodes go to both array lists, without and with the
     * index marker, and all other nodes go to group keys. Example: group person containing array
     * kids with alias k gives the group person, plus person.kids and person.kids[__k__].
     */
    public static void fetchFromNodes(JsonNode nodes, String prefix, List<String> formObjectArrayKeysWithoutIndex, List<String> formObjectArrayKeysWithIndex, List<String> formObjectGroupKeys) {

        // A null or non-array input, including a null formObject, returns without adding anything.
        if (nodes == null || !nodes.isArray()) return;

        for (JsonNode node : nodes) {
            String title = node.path("title").asText();
            boolean isArray = node.path("isArray").asBoolean(false);
            String indexAlias = node.path("indexAlias").asText();

            if (isArray) {
                formObjectArrayKeysWithoutIndex.add(prefix+title);
                formObjectArrayKeysWithIndex.add(prefix+title+"[__"+indexAlias+"__]");
            } else {
                formObjectGroupKeys.add(prefix+title);
            }

            JsonNode childNodes = node.get("nodes");
            // Recursion happens only for a non-empty nodes array; a nodes value of any other type
            // is ignored.
            if (childNodes != null && childNodes.isArray() && childNodes.size() > 0) {

                String nextPrefix;

                if (isArray) {
                    // Children of an array are prefixed with its indexed form, so a nested key
                    // reads like person.kids[__k__].toy.
                    nextPrefix = prefix + title + "[__"+indexAlias+"__].";
                } else {
                    nextPrefix = prefix + title + ".";
                }

                fetchFromNodes(childNodes, nextPrefix, formObjectArrayKeysWithoutIndex, formObjectArrayKeysWithIndex, formObjectGroupKeys);
            }
        }
    }

    /**
     * Changes formBackend in place and returns the same node. Under each config key it walks
     * buttonConfig, then actionConfig, and overwrites embedded query text with the stored query
     * rows matched by queryCode.
     */
    public static JsonNode replaceBackendQueriesFromFormQueryMaster(
            JsonNode formBackend,
            List<MedplatFormQueryMaster> backendQueries,
            List<MedplatFormQueryMaster> mobileQueries,
            List<MedplatFormQueryMaster> actionQueries,
            List<MedplatFormQueryMaster> preValidationQueries
    ) {


        // Null, and any node with no children, including an empty object, come back unchanged.
        if (formBackend == null || formBackend.isEmpty()) {
            return formBackend;
        }

        /* -------------------- QUERY MAPS -------------------- */
        Map<String, String> queryMap = new HashMap<>();
        // When two rows share a query code, the later row wins in each map.
        for (MedplatFormQueryMaster q : backendQueries) {
            queryMap.put(q.getQueryCode(), q.getQuery());
        }

        // The mobile map holds queryMobile, not query, taken from FORM_MOBILE_QUERY rows.
        Map<String, String> queryMobileMap = new HashMap<>();
        for (MedplatFormQueryMaster q : mobileQueries) {
            queryMobileMap.put(q.getQueryCode(), q.getQueryMobile());
        }

        Map<String, String> queryValidationMap = new HashMap<>();
        for (MedplatFormQueryMaster q : preValidationQueries) {
            queryValidationMap.put(q.getQueryCode(), q.getQuery());
        }

        /* -------------------- QUERY UPDATER -------------------- */
        BiConsumer<JsonNode, String> traverse = new BiConsumer<>() {
            // An anonymous class is used instead of a lambda so that accept can call itself for
            // subQueries and reach any nesting depth.
            @Override
            public void accept(JsonNode query, String type) {

                /* ✅ NORMAL QUERY UPDATE */
                if (query.has("queryCode") && query instanceof ObjectNode queryObject) {
                    // Only object nodes are updated; a code not found in the map for the given
                    // type leaves that node's query text as it was.
                    String code = query.get("queryCode").asText();

                    if ("web".equals(type) && queryMap.containsKey(code)) {
                        queryObject.put("query", queryMap.get(code));
                    }
                    if ("mobile".equals(type) && queryMobileMap.containsKey(code)) {
                        queryObject.put("query", queryMobileMap.get(code));
                    }
                    if ("validate".equals(type) && queryValidationMap.containsKey(code)) {
                        queryObject.put("query", queryValidationMap.get(code));
                    }
                }

                /* 🔄 NESTED SUB-QUERIES */
                if (query.has("subQueries") && query.get("subQueries").isArray()) {
                    // Sub-queries inherit their parent's type, so the children of a web query are
                    // filled from the web map as well.
                    for (JsonNode sub : query.get("subQueries")) {
                        accept(sub, type);
                    }
                }
            }
        };

        /* -------------------- FORM ITERATION -------------------- */
        if (!formBackend.isObject()) return formBackend;

        // Config entries without a buttonConfig array are skipped, and within them, buttons
        // without an actionConfig array are skipped.
        formBackend.fieldNames().forEachRemaining(configKey -> {

            JsonNode configNode = formBackend.get(configKey);
            if (!configNode.has("buttonConfig")) return;

            JsonNode buttonConfigNode = configNode.get("buttonConfig");
            if (!buttonConfigNode.isArray()) return;

            ArrayNode buttonConfigs = (ArrayNode) buttonConfigNode;

            for (JsonNode buttonConfig : buttonConfigs) {

                if (!buttonConfig.has("actionConfig")) continue;

                JsonNode actionConfigNode = buttonConfig.get("actionConfig");
                if (!actionConfigNode.isArray()) continue;

                ArrayNode actions = (ArrayNode) actionConfigNode;

                for (JsonNode action : actions) {

                    // An action with no action property gets the empty string and matches neither
                    // branch below.
                    String actionType = action.path("action").asText("");

                    /* ✅ SUBMIT_FORM */
                    if ("SUBMIT_FORM".equals(actionType)) {

                        // SUBMIT_FORM fills three lists from three sources: webQueryConfig from
                        // backend queries, mobileQueryConfig from mobile queries, and
                        // preValidationQueries from validation queries.
                        if (action.has("webQueryConfig") && action.get("webQueryConfig").isArray()) {
                            for (JsonNode query : action.get("webQueryConfig")) {
                                traverse.accept(query, "web");
                            }
                        }

                        if (action.has("mobileQueryConfig") && action.get("mobileQueryConfig").isArray()) {
                            for (JsonNode query : action.get("mobileQueryConfig")) {
                                traverse.accept(query, "mobile");
                            }
                        }

                        if (action.has("preValidationQueries") && action.get("preValidationQueries").isArray()) {
                            for (JsonNode query : action.get("preValidationQueries")) {
                                traverse.accept(query, "validate");
                            }
                        }
                    }

                    /* ✅ MODAL (CONFIRMATION ONLY) */
                    if ("MODAL".equals(actionType)
                            && "CONFIRMATION".equals(action.path("modalType").asText(""))) {

                        // A CONFIRMATION modal takes both query and queryMobile from the first
                        // FORM_ACTION_QUERY row whose code equals config.queryCode.
                        MedplatFormQueryMaster matchedQuery = null;

                        String queryCode = action.path("config").path("queryCode").asText(null);
                        if (queryCode != null) {
                            for (MedplatFormQueryMaster q : actionQueries) {
                                if (queryCode.equals(q.getQueryCode())) {
                                    matchedQuery = q;
                                    break;
                                }
                            }
                        }

                        // When config is an object, its query fields are overwritten: with the
                        // matched row's text, or with JSON nulls when no row matched or no
                        // queryCode was given. isOld is set to true in both cases.
                        if (action.has("config") && action.get("config") instanceof ObjectNode config) {
                            if (matchedQuery != null) {
                                config.put("query", matchedQuery.getQuery());
                                config.put("queryMobile", matchedQuery.getQueryMobile());
                            } else {
                                config.putNull("query");
                                config.putNull("queryMobile");
                            }
                            config.put("isOld", true);
                        }

                        // A confirmation modal's preValidationQueries are filled from the
                        // validation map, the same as for a form submit.
                        if (action.has("preValidationQueries") && action.get("preValidationQueries").isArray()) {
                            for (JsonNode query : action.get("preValidationQueries")) {
                                traverse.accept(query, "validate");
                            }
                        }
                    }
                }
            }
        });

        return formBackend;
    }

    /**
     * Records every group path and every indexed array path of the form object tree in keys, and
     * records array paths without the index marker in bindPathsNoIndex. Children of an array are
     * prefixed with the indexed path.
     */
    private void generateBindToKeys(
            JsonNode nodes,
            String prefix,
            Set<String> keys,
            Set<String> bindPathsNoIndex
    ) {
        // A null, missing or non-array nodes value ends this branch of the recursion.
        if (nodes == null || !nodes.isArray()) return;

        for (JsonNode node : nodes) {
            String title = node.path("title").asText("");
            boolean isArray = node.path("isArray").asBoolean(false);

            if (isArray) {
                JsonNode aliasNode = node.path("indexAlias");
                String indexAlias;
                // A missing indexAlias becomes the text undefined, so the key reads like
                // items[__undefined__].
                if (aliasNode.isMissingNode()) {
                    indexAlias = "undefined";
                } else {
                    indexAlias = aliasNode.asText();
                }

                String arrayPath = prefix + title + "[__" + indexAlias + "__]";
                keys.add(arrayPath);

                String arrayPathNoIndex = prefix + title;
                bindPathsNoIndex.add(arrayPathNoIndex);

                generateBindToKeys(node.path("nodes"), arrayPath + ".", keys, bindPathsNoIndex);

            } else {
                String groupPath = prefix + title;
                keys.add(groupPath);

                generateBindToKeys(node.path("nodes"), groupPath + ".", keys, bindPathsNoIndex);
            }
        }
    }


    /**
     * Propagate error status from destination form to all parent forms.
     * This updates the error Descriptions fields of parent forms and recursively propagates the errors upward.
     *
     * @param destinationFormCode FormCode of the destination form
     * @param destinationHasErrors Whether the destination form has errors
     */
    @Override
    public void propagateErrorsToParentForms(String destinationFormCode, boolean destinationHasErrors) {
        // Each public call starts with a fresh visited set, so a version skipped during one
        // propagation can still be updated in the next.
        propagateErrorsToParentForms(destinationFormCode, destinationHasErrors, new HashSet<>());
    }

    @Autowired
    private MedplatFormQueryMasterRepository medplatFormQueryMasterRepository;

    /**
     * Route graph rows link a source version history to a destination form code; propagation looks
     * them up by destination.
     */
    @Autowired
    private MedplatFormRouteGraphMasterRepository medplatFormRouteGraphMasterRepository;

    /**
     * Internal method to propagate errors recursively, with circular reference detection.
     * Updates the error Descriptions and hasError fields of parent forms, then recursively propagates the errors upward.
     *
     * @param destinationFormCode FormCode of the destination form
     * @param destinationHasErrors Whether the destination form has errors
     * @param visited Set of already visited parent version history UUIDs (circular reference prevention)
     */
    private void propagateErrorsToParentForms(String destinationFormCode, boolean destinationHasErrors, Set<UUID> visited) {
        // A null or empty code ends the recursion.
        if (destinationFormCode == null || destinationFormCode.isEmpty()) {
            return;
        }

        // Find all routes where this form is the destination
        List<MedplatFormRouteGraphMaster> parentRoutes = medplatFormRouteGraphMasterRepository.findByDestinationFormCode(destinationFormCode);

        if (parentRoutes == null || parentRoutes.isEmpty()) {
            return; // No parents, nothing to propagate
        }

        // Update each parent's errorDescription field and recursively propagate to their parents
        for (MedplatFormRouteGraphMaster parentRoute : parentRoutes) {
            // The parent is identified by its version history UUID, so visited tracks versions,
            // not form codes.
            UUID parentVersionHistoryUuid = parentRoute.getSourceVersionHistoryUUID();

            // Circular reference detection
            if (visited.contains(parentVersionHistoryUuid)) {
                continue; // Already visited, skip to prevent infinite loop
            }
            // The parent is marked before it is processed, so a cycle such as A to B to A stops at
            // the second visit, and a parent reachable along two paths is updated only the first
            // time.
            visited.add(parentVersionHistoryUuid);

            // Fetch parent's version history
            MedplatFormVersionHistory parentVersionHistory = medplatFormVersionHistoryRepository.findById(parentVersionHistoryUuid).orElse(null);
            // Routes that point at an unknown version are skipped without error.
            if (parentVersionHistory == null) {
                continue; // Parent not found, skip
            }

            // Parse parent's current errorDescription ValidationResponse
            ValidationResponse parentResponse = null;
            // The parent's stored errors are read back as a ValidationResponse, so its other
            // entries survive this update; a description that fails to parse is logged, and the
            // parent then starts from an empty response.
            if (parentVersionHistory.getErrorDescription() != null && !parentVersionHistory.getErrorDescription().trim().isEmpty()) {
                try {
                    parentResponse = objectMapper.readValue(parentVersionHistory.getErrorDescription(), ValidationResponse.class);
                } catch (Exception e) {
                    log.error("Failed to parse parent's error description", e);
                }
            }

            // Create empty response if parsing failed
            if (parentResponse == null) {
                parentResponse = new ValidationResponse();
            }

            // Update this specific destination formCode error - add/update or remove from routeErrors
            if (parentResponse.getRouteErrors() != null) {
                // Removing the entry first means repeated propagation for the same destination
                // leaves at most one entry for it, and a destination without errors is cleared.
                parentResponse.getRouteErrors().remove(destinationFormCode); // Remove existing error for this destination
            }

            // For example, destination child with errors adds the route error child mapped to Form
            // with formCode 'child' has errors.
            if (destinationHasErrors) {
                parentResponse.addRouteError(destinationFormCode, String.format("Form with formCode '%s' has errors", destinationFormCode));
            }

            // Determine if parent has any errors after update
            boolean parentHasErrors = parentResponse.isHasErrors();

            // Serialize updated response
            String parentErrorJson = null;
            // When the parent has no remaining errors, the stored description becomes null,
            // clearing it. A serialization failure also leaves the JSON null, while the hasError
            // flag is still written as computed.
            try {
                parentErrorJson = parentHasErrors ? objectMapper.writeValueAsString(parentResponse) : null;
            } catch (JsonProcessingException e) {
                log.error("Failed to serialize parent error description", e);
            }

            // Update parent's errorDescription fields
            medplatFormVersionHistoryRepository.updateErrorFields(
                    parentVersionHistory.getUuid(),
                    parentHasErrors,
                    parentErrorJson
            );

            // Get parent's formCode and recursively propagate errors upward
            MedplatFormMaster parentFormMaster = medplatFormMasterRepository.findById(parentVersionHistory.getFormMasterUuid()).orElse(null);
            // Recursion carries the parent's own error state upward. If A routes to B and B routes
            // to C, fixing C removes B's entry for C; if B has nothing else, B's flag is cleared
            // and B's entry is then removed from A.
            if (parentFormMaster != null && parentFormMaster.getFormCode() != null) {
                propagateErrorsToParentForms(parentFormMaster.getFormCode(), parentHasErrors, visited);
            }
        }
    }
}
