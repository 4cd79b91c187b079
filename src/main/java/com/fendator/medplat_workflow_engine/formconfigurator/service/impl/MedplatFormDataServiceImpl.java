/*
 * Stores submitted form data as records that move through the states PENDING, PROCESSING,
 * COMPLETED and several error states, and runs the submission flow configured for each form
 * version. dumpFormData creates or resets a record, and processFormData marks it as processing.
 * saveFormData reads the SUBMIT_FORM action for the flow from the version's query config, runs its
 * pre-validation queries, and then runs each SQL query or internal HTTP API node, recursing into
 * loops and sub-queries. It then fires the optional event, extracts a traceable id and marks the
 * record completed. Per-submission state lives in the MedplatFormDataDto: its queries map holds
 * each node's resolved params and its first response row, so later nodes can reference earlier
 * ones, and its execution trace records every call. Failures surface as
 * MedplatFormSubmissionException, which saveMedplatFormSubmissionException persists with the state
 * the exception carries.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service.impl;

import com.fendator.medplat_shared.common.util.JsonUtil;
import com.fendator.medplat_shared.dto.QueryDto;
import com.fendator.medplat_shared.interfaces.data.ImtechoSecurityUserInterface;
import com.fendator.medplat_shared.interfaces.service.AdhaarVaultServiceInterface;
import com.fendator.medplat_shared.interfaces.service.EventHandlerInterface;
import com.fendator.medplat_shared.interfaces.service.InventoryCommandServiceInterface;
import com.fendator.medplat_shared.interfaces.service.QueryMasterServiceInterface;
import com.fendator.medplat_workflow_engine.encryption.ProtectedAESEncryptionUtil;
import com.fendator.medplat_workflow_engine.exception.MedplatFormSubmissionException;
import com.fendator.medplat_workflow_engine.exception.MedplatFormSystemException;
import com.fendator.medplat_workflow_engine.external.query.dto.QueryWithSQLDto;
import com.fendator.medplat_workflow_engine.formconfigurator.constants.FormConfiguratorConstants;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormDataDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormDataEventConfigDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormDataMasterDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormDataQueryConfigDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormDataQueryDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormDataQueryParamDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormDataResponseDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormDataTraceableConfigDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormExecutionTraceDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatPreValidationParameterDto;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormDataState;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormDataType;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormQueryType;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.SubmissionSource;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormDataMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormQueryMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormVersionHistory;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormDataMasterRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormQueryMasterRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormVersionHistoryRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.service.MedplatFormDataService;
import com.fendator.medplat_workflow_engine.formconfigurator.service.MedplatFormService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.DefaultUriBuilderFactory;

/**
 * Spring honours the javax.transaction annotation, so each public method called through the bean
 * proxy runs in one transaction, and the private helpers run inside the caller's transaction.
 */
@Service
@Transactional
public class MedplatFormDataServiceImpl implements MedplatFormDataService {

    @Autowired
    private MedplatFormService medplatFormService;

    @Autowired
    private QueryMasterServiceInterface queryMasterService;

    @Autowired
    private EventHandlerInterface eventHandler;

    @Autowired
    private ImtechoSecurityUserInterface user;

    /**
     * Optional bean, which stays null when no implementation is registered; processProtectedValue
     * checks it and throws IllegalStateException before using it.
     */
    @Autowired(required = false)
    private AdhaarVaultServiceInterface aadhaarService;


    /**
     * Optional bean, which stays null when no implementation is registered; it is only used by
     * processImmunizationParam to record each administered vaccine.
     */
    @Autowired(required = false)
    private InventoryCommandServiceInterface inventoryCommandService;

    @Autowired
    private MedplatFormQueryMasterRepository medplatFormQueryMasterRepository;

    @Autowired
    private MedplatFormDataMasterRepository medplatFormDataMasterRepository;

    @Autowired
    private MedplatFormVersionHistoryRepository medplatFormVersionHistoryRepository;

    /**
     * Strict pattern used by parseDate: date, time with milliseconds, and an offset such as +05:30
     * or Z. A string parameter only becomes a java.util.Date when it matches this pattern exactly;
     * any other string stays a String.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    /**
     * Shared Jackson mapper used to strip protected fields, to serialise the execution trace, and
     * to convert API response bodies into ordered maps.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Creates the record or resets it for another attempt, and always returns the UUID it was
     * given. An unknown UUID is inserted as PENDING. A record that is already PENDING is left
     * untouched, so a duplicate submission keeps the first stored data. ERROR_HANDLED and
     * INVALID_VALIDATION records take the new data and go back to PENDING. Every other state, such
     * as PROCESSING, COMPLETED or ERROR, rejects the resubmission with a system exception.
     */
    @Override
    public UUID dumpFormData(String formCode, UUID versionHistoryUUID, UUID flowUUID, UUID formDataUUID, String data, FormDataType type, SubmissionSource submissionSource) {
        // Remove __protectedFields__ before storing
        data = sanitizeProtectedFields(data);

        MedplatFormDataMaster medplatFormDataMasterPrev = medplatFormDataMasterRepository.findById(formDataUUID).orElse(null);
        if (Objects.isNull(medplatFormDataMasterPrev)) {
            MedplatFormDataMaster medplatFormDataMaster = MedplatFormDataMaster.builder()
                    .uuid(formDataUUID)
                    .formCode(formCode)
                    .data(data)
                    .formVersionHistoryUuid(versionHistoryUUID)
                    .flowUuid(flowUUID)
                    .state(FormDataState.PENDING)
                    .type(type)
                    .submissionSource(submissionSource)
                    .build();
            medplatFormDataMasterRepository.save(medplatFormDataMaster);
            return formDataUUID;
        }
        // Duplicate submission while the first is still queued: the id is returned, and the new
        // data is ignored rather than overwriting the queued copy.
        if (medplatFormDataMasterPrev.getState().equals(FormDataState.PENDING)) {
            return formDataUUID;
        }
        // Only these two states may be resubmitted. INVALID_VALIDATION is the state
        // processValidationQueries assigns when a validation returns false. A record left in ERROR
        // by a broken validation query falls through to the exception below.
        if (medplatFormDataMasterPrev.getState().equals(FormDataState.ERROR_HANDLED) || medplatFormDataMasterPrev.getState().equals(FormDataState.INVALID_VALIDATION)) {
            medplatFormDataMasterPrev.setData(data);
            medplatFormDataMasterPrev.setState(FormDataState.PENDING);
            medplatFormDataMasterRepository.save(medplatFormDataMasterPrev);
            return formDataUUID;
        }
        throw new MedplatFormSystemException("This form cannot be resubmitted");
    }

    /**
     * Removes __protectedFields__ key from form data.
     * Encryption happens later during execution when nodes are processed.
     */
    private String sanitizeProtectedFields(String data) {
        // Any parse or write failure returns the input unchanged, so data that is not valid JSON
        // is still stored as given.
        try {
            JsonNode json = MAPPER.readTree(data);
            // has(String) is true only for an object node, so the cast below cannot fail on an
            // array or scalar root.
            if (json.has("__protectedFields__")) {
                ((ObjectNode) json).remove("__protectedFields__");
            }
            // Re-serialising normalises the JSON text, so even when nothing is removed the stored
            // string can differ in whitespace from the input.
            return MAPPER.writeValueAsString(json);
        } catch (Exception e) {
            // If parsing fails, return original data
            return data;
        }
    }

    /**
     * Marks the record as being worked on; an unknown UUID is ignored without error.
     * changeInProcessingToPendingState can later put such records back into the queue.
     */
    @Override
    public void processFormData(UUID masterUUID) {
        MedplatFormDataMaster medplatFormDataMaster = medplatFormDataMasterRepository.findById(masterUUID).orElse(null);
        if (medplatFormDataMaster != null) {
            medplatFormDataMaster.setState(FormDataState.PROCESSING);
            medplatFormDataMasterRepository.save(medplatFormDataMaster);
        }
    }

    /**
     * Runs the configured flow for one submission and returns the response dto with its sync
     * status set to COMPLETED. The order is fixed: pre-validation runs before any query, the
     * queries run in config order, and then the event, traceability and persistence steps follow.
     * Each later step reads responses that the earlier steps stored in
     * medplatFormDataDto.getQueries(). Any failure ends as a MedplatFormSubmissionException, so
     * the caller can persist its state.
     */
    @Override
    public MedplatFormDataResponseDto saveFormData(MedplatFormDataDto medplatFormDataDto, MedplatFormDataResponseDto medplatFormDataResponseDto, String formCode, UUID versionHistoryUUID, UUID flowUUID, String data, UUID masterUUID) {
        try {
            JsonElement element = JsonParser.parseString(data);
            MedplatFormVersionHistory medplatFormVersionHistory = medplatFormVersionHistoryRepository.findById(versionHistoryUUID).orElse(null);

            // A version without query config, or with an empty JSON object, has nothing to
            // execute. The record is completed at once with whatever response data the dto already
            // holds.
            if (medplatFormVersionHistory.getQueryConfig() == null || medplatFormVersionHistory.getQueryConfig().equals("{}")) {
                postProcessFormData(masterUUID, medplatFormDataResponseDto);
                medplatFormDataResponseDto.setSyncStatus(FormDataState.COMPLETED);
                return medplatFormDataResponseDto;
            }
            // The default submission flow tolerates a missing SUBMIT_FORM action and just
            // completes. Any other flow without one is rejected with 400 "Could not extract flow".
            boolean isDefaultSubmitFlow = flowUUID == null || FormConfiguratorConstants.DEFAULT_SUBMISSION_ID.equals(flowUUID.toString());
            JsonElement submitFormElement = flowUUID == null ? null : extractSubmitForm(medplatFormVersionHistory, flowUUID);
            if (submitFormElement == null) {
                if (isDefaultSubmitFlow) {
                    postProcessFormData(masterUUID, medplatFormDataResponseDto);
                    medplatFormDataResponseDto.setSyncStatus(FormDataState.COMPLETED);
                    return medplatFormDataResponseDto;
                }
                throw new MedplatFormSubmissionException(masterUUID, "Could not extract flow", HttpStatus.BAD_REQUEST);
            }
            // The flow nodes come from the action's webQueryConfig array, and the validations from
            // its optional preValidationQueries array, which yields an empty list when absent.
            List<MedplatFormDataQueryConfigDto> medplatFormDataQueryConfigDto = extractFlow(submitFormElement);
            List<QueryWithSQLDto> preValidationDtos = extractPreValidation(submitFormElement, versionHistoryUUID, formCode);
            // set data
            medplatFormDataDto.setFormDataElement(element.getAsJsonObject().get("__formData__"));
            // The submission is split into its top-level sections; a missing section gives null.
            // Form data feeds FIELD parameters, metadata feeds VARIABLE, ROUTE and CUSTOM
            // parameters, and the protected fields feed PROTECTED_FIELD parameters.
            medplatFormDataDto.setFormMetaDataElement(element.getAsJsonObject().get("__metaData__"));
            medplatFormDataDto.setFormProtectedData(element.getAsJsonObject().get("__protectedFields__"));
            JsonElement preValidationParams = element.getAsJsonObject().get("__preValidationData__");
            // Gson returns null for a null element, so a submission without __preValidationData__
            // gives a null list. processValidationQueries then runs the validations with the
            // parameter values they were built with.
            List<MedplatPreValidationParameterDto> preValidationParameters = new Gson()
                    .fromJson(preValidationParams, new TypeToken<List<MedplatPreValidationParameterDto>>() {
                    }.getType());
            // Validation runs before any query or API call, so a failing check stops the
            // submission before any node has executed.
            if (!preValidationDtos.isEmpty()) {
                processValidationQueries(masterUUID, preValidationDtos, preValidationParameters);
            }
            // execute queries
            medplatFormDataQueryConfigDto.forEach(query -> {
                // An empty entry is registered under the node's code before processing, because
                // executeQuery, executeInternalAPI and processFormDataQueryParams read and write
                // that entry. A node is keyed by its queryCode, or by its apiCode when the
                // queryCode is null or empty. A second node with the same code replaces the
                // earlier entry.
                MedplatFormDataQueryDto medplatFormDataQueryDto = new MedplatFormDataQueryDto();
                String effectiveCode = (query.getQueryCode() != null && !query.getQueryCode().isEmpty())
                        ? query.getQueryCode() : query.getApiCode();
                medplatFormDataDto.getQueries().put(effectiveCode, medplatFormDataQueryDto);
                processFormDataQuery(medplatFormDataDto, medplatFormDataResponseDto, query, versionHistoryUUID, medplatFormDataDto.getFormDataElement(), masterUUID, medplatFormDataDto.getFormProtectedData());
            });

            // execute event
            executeEvent(medplatFormDataDto, medplatFormDataResponseDto, submitFormElement, masterUUID);
            // traceability
            setTraceability(medplatFormDataDto, medplatFormDataResponseDto, submitFormElement);
            // set query response map in response
            medplatFormDataResponseDto.setResponseData(medplatFormDataDto.getQueries().entrySet().stream()
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            entry -> entry.getValue().getResponse()
                    ))
            );
            // post process
            try {
                // By this point every node has run, the event has been fired from a stored
                // response, and the traceable id fields have been copied onto the response dto.
                // The trace list is stored as JSON. If serialisation fails, the record is still
                // completed, just without a trace object.
                String traceableObjectJson = MAPPER.writeValueAsString(medplatFormDataDto.getExecutionTrace());
                postProcessFormData(masterUUID, medplatFormDataResponseDto, traceableObjectJson);
            } catch (JsonProcessingException jsonProcessingException) {
                postProcessFormData(masterUUID, medplatFormDataResponseDto);
            }
            medplatFormDataResponseDto.setSyncStatus(FormDataState.COMPLETED);
        } catch (Exception e) {
            // Submission exceptions keep their own message, HTTP status and form state. Any other
            // failure, such as a Gson cast error on malformed data, is wrapped as a 500 with the
            // cause attached.
            if (e instanceof MedplatFormSubmissionException medplatFormSubmissionException) {
                throw medplatFormSubmissionException;
            }
            throw new MedplatFormSubmissionException(masterUUID, "Error in submitting form", HttpStatus.INTERNAL_SERVER_ERROR, e);
        }
        return medplatFormDataResponseDto;
    }

    /**
     * Builds a validation dto from a stored query. Its parameters map holds each configured key,
     * in order, with a null value ready to be filled by updateQueryParamsWithValue.
     */
    private QueryWithSQLDto buildQueryWithSQLDto(
            MedplatFormQueryMaster baseQueryDto,
            String failureMessage
    ) {
        QueryWithSQLDto dto = new QueryWithSQLDto();
        dto.setCode(baseQueryDto.getQueryCode());
        dto.setQuery(baseQueryDto.getQuery());          // SQL query string
        dto.setParams(baseQueryDto.getParams());        // raw param keys
        dto.setVersionHistoryUUID(baseQueryDto.getFormVersionHistoryUuid());
        dto.setFailureMessage(failureMessage);

        // convert raw params string -> ordered parameters map
        LinkedHashMap<String, Object> paramMap = new LinkedHashMap<>();

        // The params string is a comma list: " a, b,,c " is trimmed and split, empty pieces are
        // dropped, and the result is the map {a=null, b=null, c=null}.
        if (baseQueryDto.getParams() != null) {
            Arrays.stream(baseQueryDto.getParams().split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .forEach(param -> paramMap.put(param, null));
        }
        dto.setParameters(paramMap);
        return dto;
    }

    /**
     * Collects the validations attached to a form action query and runs them. The action is looked
     * up by version, code and FORM_ACTION_QUERY type. Its preValidationConfig is a JSON array of
     * objects with queryCode and failureMessage. Nothing runs when there is no such action or it
     * has no config.
     */
    private void handlePreValidation(UUID masterUUID, QueryWithSQLDto queryDto) throws JsonProcessingException {
        List<QueryWithSQLDto> preValidationQueries = new ArrayList<>();
        MedplatFormQueryMaster formQueryMaster = medplatFormQueryMasterRepository
                .findByFormVersionHistoryUuidAndQueryCodeAndQueryType(
                        queryDto.getVersionHistoryUUID(),
                        queryDto.getCode(),
                        FormQueryType.FORM_ACTION_QUERY
                );

        if (formQueryMaster != null && formQueryMaster.getPreValidationConfig() != null) {
            ObjectMapper mapper = new ObjectMapper();

            // parse pre-validation config
            List<Map<String, String>> configs =
                    mapper.readValue(
                            formQueryMaster.getPreValidationConfig(),
                            new TypeReference<List<Map<String, String>>>() {
                            }
                    );

            // build query dto list from config
            for (Map<String, String> pv : configs) {
                // An entry whose queryCode matches no stored query for this version is skipped
                // silently and does not stop the other validations.
                String code = pv.get("queryCode");
                String failureMessage = pv.get("failureMessage");

                MedplatFormQueryMaster preValidationQuery =
                        medplatFormQueryMasterRepository
                                .findByFormVersionHistoryUuidAndQueryCode(
                                        queryDto.getVersionHistoryUUID(),
                                        code
                                );

                // The collected validations run in config order, and the first one that fails
                // throws. An empty list runs nothing.
                if (preValidationQuery != null) {
                    preValidationQueries.add(
                            buildQueryWithSQLDto(preValidationQuery, failureMessage)
                    );
                }
            }

            // execute all pre-validations
            processValidationQueries(masterUUID, preValidationQueries, queryDto.getPreValidationParameters());
        }
    }


    /**
     * Runs a single form action query outside the flow. Pre-validation happens only when the
     * caller sent a non-null parameter list. After the query succeeds, the record is marked
     * COMPLETED with a fresh response dto, so no query response is written to returnedData.
     */
    @Override
    public QueryWithSQLDto executeFormActionQuery(UUID masterUUID, QueryWithSQLDto queryDto) throws JsonProcessingException {
        try {
            if (queryDto.getPreValidationParameters() != null) {
                handlePreValidation(masterUUID, queryDto);
            }
            QueryWithSQLDto response = executeFormConfiguratorQuery(queryDto);
            postProcessFormData(masterUUID, new MedplatFormDataResponseDto()); // mark form data as completed
            return response;
        } catch (Exception e) {
            if (e instanceof MedplatFormSubmissionException medplatFormSubmissionException) {
                throw medplatFormSubmissionException;
            }
            throw new MedplatFormSubmissionException(masterUUID, "Error in execution", HttpStatus.INTERNAL_SERVER_ERROR, e);
        }
    }

    /**
     * Wraps the dto in a one-element list for the shared executor with its flag set to true. It
     * returns the first executed result, or the input dto unchanged when the executor returns
     * nothing.
     */
    @Override
    public QueryWithSQLDto executeFormConfiguratorQuery(QueryWithSQLDto queryDto) {
        List<QueryWithSQLDto> queryDtos = new LinkedList<>();
        queryDtos.add(queryDto);
        List<QueryWithSQLDto> executeQueryByCode = this.medplatFormService.executeForFormConfigurator(queryDtos, true);
        if (!executeQueryByCode.isEmpty()) {
            return executeQueryByCode.get(0);
        }
        return queryDto;
    }


    /**
     * Completes the record without touching its stored trace object.
     */
    private void postProcessFormData(UUID masterUUID, MedplatFormDataResponseDto medplatFormDataResponseDto) {
        postProcessFormData(masterUUID, medplatFormDataResponseDto, null);
    }

    /**
     * Marks the record COMPLETED and copies the response map and the three traceable fields onto
     * it. returnedData holds Map.toString output, not JSON. The trace object is only overwritten
     * when JSON is supplied, so a null argument keeps the previous value. An unknown UUID is
     * ignored.
     */
    private void postProcessFormData(UUID masterUUID, MedplatFormDataResponseDto medplatFormDataResponseDto, String traceableObjectJson) {
        MedplatFormDataMaster medplatFormDataMaster = medplatFormDataMasterRepository.findById(masterUUID).orElse(null);
        if (medplatFormDataMaster != null) {
            medplatFormDataMaster.setState(FormDataState.COMPLETED);
            medplatFormDataMaster.setReturnedData(medplatFormDataResponseDto.getResponseData().toString());
            medplatFormDataMaster.setTraceableId(medplatFormDataResponseDto.getTraceableId());
            medplatFormDataMaster.setTraceableUUID(medplatFormDataResponseDto.getTraceableUUID());
            medplatFormDataMaster.setTraceableString(medplatFormDataResponseDto.getTraceableString());
            if (traceableObjectJson != null) {
                medplatFormDataMaster.setTraceableObject(traceableObjectJson);
            }
            medplatFormDataMasterRepository.save(medplatFormDataMaster);
        }
    }


    /**
     * Persists the failure: the state comes from the exception, for example INVALID_VALIDATION or
     * ERROR, and the stack trace string is stored as the error. A missing record is ignored.
     */
    @Override
    public void saveMedplatFormSubmissionException(MedplatFormSubmissionException medplatFormSubmissionException) {
        MedplatFormDataMaster medplatFormDataMaster = medplatFormDataMasterRepository.findById(medplatFormSubmissionException.getMedplatFormDataMasterUUID()).orElse(null);
        if (medplatFormDataMaster != null) {
            medplatFormDataMaster.setState(medplatFormSubmissionException.getFormState());
            medplatFormDataMaster.setError(medplatFormSubmissionException.getStackTraceString());
            medplatFormDataMasterRepository.save(medplatFormDataMaster);
        }
    }

    @Override
    public List<MedplatFormDataMasterDto> getFilteredFormData(String formCode, String version, LocalDateTime startDate, LocalDateTime endDate, Integer limit, Integer offset) {
        // "ALL", in any letter case, is turned into a null version, which the repository query
        // receives in place of a specific version.
        if (version.equalsIgnoreCase("ALL")) {
            version = null;
        }
        return medplatFormDataMasterRepository.getFilteredFormData(formCode, version, startDate, endDate, limit, offset);
    }

    /**
     * Requeues records. Every record found is set to PENDING whatever its current state, and is
     * stamped with the current user and time. Ids that match no record are skipped by findAllById.
     */
    @Override
    public void changeInProcessingToPendingState(List<UUID> allFormMasterUUIDList) {
        List<MedplatFormDataMaster> medplatFormDataMasters = medplatFormDataMasterRepository.findAllById(allFormMasterUUIDList);
        medplatFormDataMasters.forEach(e -> {
            e.setState(FormDataState.PENDING);
            e.setModifiedBy(user.getId());
            e.setModifiedOn(new Date());
        });
        medplatFormDataMasterRepository.saveAll(medplatFormDataMasters);
    }


    private void processFormDataQuery(MedplatFormDataDto medplatFormDataDto, MedplatFormDataResponseDto medplatFormDataResponseDto, MedplatFormDataQueryConfigDto queryConfigDto, UUID versionHistoryUUID, JsonElement formDataElement, UUID masterUUID, JsonElement protectedContext) {
        processFormDataQuery(medplatFormDataDto, medplatFormDataResponseDto, queryConfigDto, versionHistoryUUID, formDataElement, masterUUID, protectedContext, null);
    }

    /**
     * Resolves the data slice for one node and runs it, then recurses into its sub-queries.
     * parentCode is only used for the trace. A root API node with no path receives the whole form
     * data and the whole protected context. Other nodes have their path split on dots, and
     * extractByPath skips the first segment. For example, "x.members" reads
     * formDataElement.get("members"), while a one-segment path returns formDataElement itself.
     * When the resolved slice is null, the node and all its sub-queries are skipped with no trace
     * entry.
     */
    private void processFormDataQuery(MedplatFormDataDto medplatFormDataDto, MedplatFormDataResponseDto medplatFormDataResponseDto, MedplatFormDataQueryConfigDto queryConfigDto, UUID versionHistoryUUID, JsonElement formDataElement, UUID masterUUID, JsonElement protectedContext, String parentCode) {
        JsonElement queryElement;
        JsonElement currentProtectedElement = null;

        if ("API".equals(queryConfigDto.getNodeType())
                && (queryConfigDto.getQueryPath() == null || queryConfigDto.getQueryPath().isEmpty())) {
            queryElement = formDataElement;

            // Root API: protectedContext is used as is
            currentProtectedElement = protectedContext;

        } else {
            queryElement = extractByPath(formDataElement, queryConfigDto.getQueryPath().split("\\."), 1);

            // protectedContext is a FULL object 
            if (protectedContext != null && protectedContext.isJsonObject()) {
                // API nodes resolve their protected slice with the full path rules of
                // resolveJsonPath. QUERY nodes use the whole path string as one literal key, so
                // "a.b" looks up a key named "a.b".
                if ("API".equals(queryConfigDto.getNodeType())) {
                    currentProtectedElement = resolveJsonPath(protectedContext, queryConfigDto.getQueryPath());
                } else {
                    // QUERY nodes look up the query path directly
                    currentProtectedElement = protectedContext
                            .getAsJsonObject()
                            .get(queryConfigDto.getQueryPath());
                }
            }
        }


        String effectiveCode = (queryConfigDto.getQueryCode() != null && !queryConfigDto.getQueryCode().isEmpty())
                ? queryConfigDto.getQueryCode() : queryConfigDto.getApiCode();

        if (queryElement != null) {
            // A looping node needs an array of objects; any other shape makes Gson throw, and
            // saveFormData turns that into a 500. The node runs once per item with loopIndex i.
            // Its queries entry is overwritten on each pass, so after the loop that entry holds
            // the params and response of the last item.
            if (Boolean.TRUE.equals(queryConfigDto.getHasLoop())) {
                JsonArray elementArray = queryElement.getAsJsonArray();
                for (int i = 0; i < elementArray.size(); i++) {
                    JsonObject element = elementArray.get(i).getAsJsonObject();
                    int loopIndex = i;

                    // The protected element for current iteration
                    JsonElement protectedItem = null;
                    // Protected data is paired with items by position. When the protected array is
                    // shorter or missing, the item gets a null protected context, and its
                    // PROTECTED_FIELD params resolve to null.
                    if (currentProtectedElement != null && currentProtectedElement.isJsonArray()
                            && i < currentProtectedElement.getAsJsonArray().size()) {
                        protectedItem = currentProtectedElement.getAsJsonArray().get(i);
                    }

                    if ("API".equals(queryConfigDto.getNodeType())) {
                        executeInternalAPI(medplatFormDataDto, medplatFormDataResponseDto, queryConfigDto, versionHistoryUUID, element, masterUUID, protectedItem, parentCode, loopIndex);
                    } else {
                        executeQuery(medplatFormDataDto, medplatFormDataResponseDto, queryConfigDto, versionHistoryUUID, element, masterUUID, protectedItem, parentCode, loopIndex);
                    }
                    // Sub-queries run inside each iteration, after their parent, and see that
                    // iteration's item and protected item. Their entries are re-created on each
                    // pass, so REFERENCE_QUERY_* params read the current iteration's values.
                    if (queryConfigDto.getSubQueries() != null && !queryConfigDto.getSubQueries().isEmpty()) {

                        JsonElement finalProtectedItem = protectedItem;
                        queryConfigDto.getSubQueries().forEach(query -> {
                            MedplatFormDataQueryDto medplatFormDataQueryDto = new MedplatFormDataQueryDto();
                            String subCode = (query.getQueryCode() != null && !query.getQueryCode().isEmpty())
                                    ? query.getQueryCode() : query.getApiCode();
                            medplatFormDataDto.getQueries().put(subCode, medplatFormDataQueryDto);

                            JsonElement childElement;
                            // A sub-API with no path works on the whole item. Any other sub-node
                            // reads the item's direct child with its path taken as one key. In the
                            // recursive call that path is split again, and a single segment such
                            // as "visits" returns the child unchanged from extractByPath.
                            if ("API".equals(query.getNodeType())
                                    && (query.getQueryPath() == null || query.getQueryPath().isEmpty())) {
                                childElement = element; // sub-API at root of loop iteration
                            } else {
                                childElement = element.get(query.getQueryPath());
                            }

                            // The parent's effective code is passed down so the trace can link the
                            // child to its parent.
                            processFormDataQuery(medplatFormDataDto, medplatFormDataResponseDto, query, versionHistoryUUID, childElement, masterUUID, finalProtectedItem, effectiveCode);
                        });
                    }
                }
            } else {
                // Generic Single
                JsonObject element = queryElement.getAsJsonObject();

                // A single node needs an object slice; its sub-queries then read direct children
                // of that object in the same way as in the loop branch.
                if ("API".equals(queryConfigDto.getNodeType())) {
                    executeInternalAPI(medplatFormDataDto, medplatFormDataResponseDto, queryConfigDto, versionHistoryUUID, element, masterUUID, currentProtectedElement, parentCode, null);
                } else {
                    executeQuery(medplatFormDataDto, medplatFormDataResponseDto, queryConfigDto, versionHistoryUUID, element, masterUUID, currentProtectedElement, parentCode, null);
                }

                if (queryConfigDto.getSubQueries() != null && !queryConfigDto.getSubQueries().isEmpty()) {
                    JsonElement finalProtectedElement = currentProtectedElement;
                    queryConfigDto.getSubQueries().forEach(query -> {
                        MedplatFormDataQueryDto medplatFormDataQueryDto = new MedplatFormDataQueryDto();
                        String subCode = (query.getQueryCode() != null && !query.getQueryCode().isEmpty())
                                ? query.getQueryCode() : query.getApiCode();
                        medplatFormDataDto.getQueries().put(subCode, medplatFormDataQueryDto);

                        JsonElement childElement;
                        if ("API".equals(query.getNodeType())
                                && (query.getQueryPath() == null || query.getQueryPath().isEmpty())) {
                            childElement = element; // sub-API at root of parent
                        } else {
                            childElement = element.get(query.getQueryPath());
                        }

                        processFormDataQuery(medplatFormDataDto, medplatFormDataResponseDto, query, versionHistoryUUID, childElement, masterUUID, finalProtectedElement, effectiveCode);
                    });
                }
            }
        }
    }

    /**
     * Runs each validation query in order and stops at the first problem. A query may be broken or
     * may return no usable value. In that case it throws with state ERROR and status 400, which
     * dumpFormData will not accept for resubmission. A query that returns false throws with status
     * 422 and state INVALID_VALIDATION, which can be resubmitted. It uses the configured failure
     * message or the default text. Only a Boolean true lets the loop continue.
     */
    private void processValidationQueries(UUID masterUUID, List<QueryWithSQLDto> preValidationDtos, List<MedplatPreValidationParameterDto> preValidationParameters) {
        for (QueryWithSQLDto queryConfigDto : preValidationDtos) {
            // Values come from the first submitted parameter set whose queryCode equals this
            // validation's code. Without a match, the parameters keep whatever values they were
            // built with: valueKey strings from extractPreValidation, or nulls from
            // buildQueryWithSQLDto.
            if (queryConfigDto.getParameters() != null && preValidationParameters != null) {
                preValidationParameters.stream()
                        .filter(p -> queryConfigDto.getCode().equals(p.getQueryCode()))
                        .findFirst()
                        .ifPresent(matched -> {
                            LinkedHashMap<String, Object> updatedParams =
                                    updateQueryParamsWithValue(queryConfigDto, matched.getParameters());
                            queryConfigDto.setParameters(updatedParams);
                        });
            }

            QueryWithSQLDto queryResult;
            try {
                queryResult = executeFormConfiguratorQuery(queryConfigDto);
            } catch (Exception e) {
                throw new MedplatFormSubmissionException(
                        masterUUID,
                        "SYNTAX_ERROR: The validation query resulted in error. " +
                                "Please check the query syntax and parameters.",
                        HttpStatus.BAD_REQUEST,
                        e,
                        FormDataState.ERROR
                );
            }

            // Only the first column of the first row is checked. Rows, nulls or non-Boolean values
            // such as 1 or "t" are all treated as an invalid result and reach the throw below.
            if (queryResult != null && queryResult.getResult() != null && !queryResult.getResult().isEmpty()) {
                Object value = queryResult.getResult().get(0).values().stream().findFirst().orElse(null);
                if (value instanceof Boolean boolVal) {
                    if (!boolVal) {
                        String message = (queryConfigDto.getFailureMessage() != null && !queryConfigDto.getFailureMessage().isEmpty()) ? queryConfigDto.getFailureMessage() : "VALIDATION_FAILED: The validation query returned false. " +
                                "Please review the input data and try again";

                        throw new MedplatFormSubmissionException(
                                masterUUID,
                                message,
                                HttpStatus.UNPROCESSABLE_ENTITY,
                                FormDataState.INVALID_VALIDATION
                        );
                    }
                    continue;
                }
            }

            throw new MedplatFormSubmissionException(
                    masterUUID,
                    "VALIDATION_ERROR: The validation query didn't return expected results (expected a Boolean).",
                    HttpStatus.BAD_REQUEST,
                    FormDataState.ERROR
            );
        }
    }

    /**
     * Rebuilds the map in configured key order, taking values from the submitted set. For example,
     * configured {a, b} with submitted {b=5, c=7} gives {a=null, b=5}: missing keys become null
     * and extra submitted keys are dropped.
     */
    private static LinkedHashMap<String, Object> updateQueryParamsWithValue(QueryWithSQLDto queryConfigDto, Map<String, Object> matchedParams) {
        LinkedHashMap<String, Object> updatedParams = new LinkedHashMap<>();

        for (Map.Entry<String, Object> entry : queryConfigDto.getParameters().entrySet()) {
            String paramKey = entry.getKey();

            if (matchedParams.containsKey(paramKey)) {
                updatedParams.put(paramKey, matchedParams.get(paramKey));
            } else {
                updatedParams.put(paramKey, null);
            }
        }
        return updatedParams;
    }

    /**
     * Runs one SQL node. The trace shell is created first so its sequence number reflects start
     * order, with parents numbered before their children. The SQL text is looked up by version and
     * queryCode. Params are resolved by processFormDataQueryParams. Only the first result row is
     * kept as the node's response, and an empty result leaves the response null. An exception here
     * propagates without adding a trace entry.
     */
    private void executeQuery(MedplatFormDataDto medplatFormDataDto, MedplatFormDataResponseDto medplatFormDataResponseDto, MedplatFormDataQueryConfigDto queryConfigDto, UUID versionHistoryUUID, JsonElement element, UUID masterUUID, JsonElement protectedContext, String parentCode, Integer loopIndex) {
        long startTime = System.currentTimeMillis();
        MedplatFormExecutionTraceDto trace = createTraceShell(medplatFormDataDto, queryConfigDto, parentCode, loopIndex);

        MedplatFormQueryMaster medplatFormQueryMaster = medplatFormQueryMasterRepository.findByFormVersionHistoryUuidAndQueryCode(versionHistoryUUID, queryConfigDto.getQueryCode());
        QueryDto queryDto = new QueryDto();
        queryDto.setCode(queryConfigDto.getQueryCode());
        queryDto.setQuery(medplatFormQueryMaster.getQuery());

        LinkedHashMap<String, Object> processedParams = processFormDataQueryParams(medplatFormDataDto, medplatFormDataResponseDto, queryConfigDto, element, masterUUID, protectedContext);
        queryDto.setParameters(processedParams);
        trace.setRequestData(processedParams);

        List<LinkedHashMap<String, Object>> queryResult = queryMasterService.executeFormConfiguratorQuery(queryDto);
        if (queryResult != null && !queryResult.isEmpty()) {
            LinkedHashMap<String, Object> response = queryResult.get(0);
            medplatFormDataDto.getQueries().get(queryConfigDto.getQueryCode())
                    .setResponse(response);
            trace.setResponseData(response);
        }

        trace.setExecutionTimeMs(System.currentTimeMillis() - startTime);
        medplatFormDataDto.getExecutionTrace().add(trace);
    }

    /**
     * Fires the configured event once, using an id taken from a stored response. Nothing happens
     * without an eventUUID, or when the named node has no response. The node counts as an API only
     * if a top-level flow entry with that code has node type API; sub-query codes are treated as
     * SQL nodes.
     */
    private void executeEvent(MedplatFormDataDto medplatFormDataDto, MedplatFormDataResponseDto medplatFormDataResponseDto, JsonElement submitFormElement, UUID masterUUID) {
        MedplatFormDataEventConfigDto medplatFormDataEventConfigDto = extractEvent(submitFormElement);
        if (medplatFormDataEventConfigDto != null && medplatFormDataEventConfigDto.getEventUUID() != null) {
            String queryCode = medplatFormDataEventConfigDto.getQueryCode();
            MedplatFormDataQueryDto eventQuery = medplatFormDataDto.getQueries().get(queryCode);
            if (eventQuery != null && eventQuery.getResponse() != null) {
                List<MedplatFormDataQueryConfigDto> flows = extractFlow(submitFormElement);
                boolean isApiNode = flows.stream().anyMatch(f -> (queryCode.equals(f.getApiCode()) || queryCode.equals(f.getQueryCode())) && "API".equals(f.getNodeType()));

                Integer eventResourceId;
                if (isApiNode) {
                    // API responses are nested maps, so the key is resolved as a path. For
                    // example, {"data":{"id":42}} with key "data.id" gives the Long 42, which is
                    // then narrowed with intValue to the Integer 42.
                    JsonElement responseElement = new Gson().toJsonTree(eventQuery.getResponse());
                    JsonElement resourceIdElement = resolveJsonPath(responseElement, medplatFormDataEventConfigDto.getEventResourceIdKey());
                    Object val = convertJsonElementToNativeJava(resourceIdElement);
                    eventResourceId = (val instanceof Number) ? Integer.valueOf(((Number) val).intValue()) : (Integer) val;
                } else {
                    // For SQL nodes the key names a column of the first row, and its value must
                    // already be an Integer for this cast.
                    eventResourceId = (Integer) eventQuery.getResponse().get(medplatFormDataEventConfigDto.getEventResourceIdKey());
                }
                eventHandler.handleEventForFormConfigurator(medplatFormDataEventConfigDto.getEventUUID(), eventResourceId, masterUUID);
            }
        }
    }

    /**
     * Copies the traceable id from a stored response onto the response dto, using the same API or
     * SQL lookup as executeEvent. NUMBER fills traceableId, TEXT fills traceableUUID and STRING
     * fills traceableString. Any other type value sets nothing, and the arrow cases do not fall
     * through.
     */
    private void setTraceability(MedplatFormDataDto medplatFormDataDto, MedplatFormDataResponseDto medplatFormDataResponseDto, JsonElement submitFormElement) {
        MedplatFormDataTraceableConfigDto medplatFormDataTraceableConfigDto = extractTraceable(submitFormElement);
        if (medplatFormDataTraceableConfigDto != null) {
            String queryCode = medplatFormDataTraceableConfigDto.getQueryCode();
            MedplatFormDataQueryDto traceableQuery = medplatFormDataDto.getQueries().get(queryCode);
            if (traceableQuery != null && traceableQuery.getResponse() != null) {
                List<MedplatFormDataQueryConfigDto> flows = extractFlow(submitFormElement);
                boolean isApiNode = flows.stream().anyMatch(f -> (queryCode.equals(f.getApiCode()) || queryCode.equals(f.getQueryCode())) && "API".equals(f.getNodeType()));

                switch (medplatFormDataTraceableConfigDto.getTraceableIdType()) {
                    case "NUMBER" -> {
                        Integer traceableId;
                        if (isApiNode) {
                            JsonElement responseElement = new Gson().toJsonTree(traceableQuery.getResponse());
                            JsonElement valueElement = resolveJsonPath(responseElement, medplatFormDataTraceableConfigDto.getTraceableIdKey());
                            Object val = convertJsonElementToNativeJava(valueElement);
                            traceableId = (val instanceof Number) ? Integer.valueOf(((Number) val).intValue()) : (Integer) val;
                        } else {
                            traceableId = (Integer) traceableQuery.getResponse().get(medplatFormDataTraceableConfigDto.getTraceableIdKey());
                        }
                        medplatFormDataResponseDto.setTraceableId(traceableId);
                    }
                    case "TEXT" -> {
                        Object val;
                        if (isApiNode) {
                            JsonElement responseElement = new Gson().toJsonTree(traceableQuery.getResponse());
                            JsonElement valueElement = resolveJsonPath(responseElement, medplatFormDataTraceableConfigDto.getTraceableIdKey());
                            val = convertJsonElementToNativeJava(valueElement);
                        } else {
                            val = traceableQuery.getResponse().get(medplatFormDataTraceableConfigDto.getTraceableIdKey());
                        }
                        // TEXT accepts a UUID value or a string that UUID.fromString can parse; a
                        // malformed string throws and fails the submission. Values of other types
                        // leave traceableUUID unset.
                        if (val instanceof UUID) {
                            medplatFormDataResponseDto.setTraceableUUID((UUID) val);
                        } else if (val instanceof String str) {
                            medplatFormDataResponseDto.setTraceableUUID(UUID.fromString(str));
                        }
                    }
                    case "STRING" -> {
                        Object val;
                        if (isApiNode) {
                            JsonElement responseElement = new Gson().toJsonTree(traceableQuery.getResponse());
                            JsonElement valueElement = resolveJsonPath(responseElement, medplatFormDataTraceableConfigDto.getTraceableIdKey());
                            val = convertJsonElementToNativeJava(valueElement);
                        } else {
                            val = traceableQuery.getResponse().get(medplatFormDataTraceableConfigDto.getTraceableIdKey());
                        }
                        medplatFormDataResponseDto.setTraceableString(val == null ? null : val.toString());
                    }
                }
            }
        }
    }

    /**
     * Depth-first search through nested objects only; arrays are not entered. The direct key wins.
     * After that, children are searched in insertion order and the first match at any depth is
     * returned.
     */
    private JsonElement findKeyDeep(JsonElement element, String targetKey) {
        if (element == null || !element.isJsonObject()) return null;
        JsonObject obj = element.getAsJsonObject();

        if (obj.has(targetKey)) {
            return obj.get(targetKey);
        }

        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            JsonElement found = findKeyDeep(entry.getValue(), targetKey);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Looks up a value by path with fallbacks. A null or blank path returns the root. A literal
     * key equal to the whole path is tried first. Otherwise the path is walked segment by segment,
     * and a missing key falls back to findKeyDeep, so a name can match anywhere below the current
     * object. The result is null when a step hits null, a non-object or a bad index.
     */
    private JsonElement resolveJsonPath(JsonElement root, String path) {
        if (root == null || path == null || path.trim().isEmpty()) {
            return root;
        }

        if (root.isJsonObject() && root.getAsJsonObject().has(path)) {
            return root.getAsJsonObject().get(path);
        }

        String[] parts = path.split("\\.");
        JsonElement current = root;

        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];

            if (current == null || current.isJsonNull()) {
                return null;
            }

            if (current.isJsonObject()) {
                JsonObject obj = current.getAsJsonObject();
                // Greedy match on dotted keys. Joined spans of segments starting at this one are
                // tried, and the longest span that exists as a key wins. For "a.b.c" on an object
                // holding "a" and "a.b", the key "a.b" is taken and the walk continues at "c".
                StringBuilder greedyKey = new StringBuilder(part);
                int consumedCount = 0;
                JsonElement found = null;
                for (int j = i; j < parts.length; j++) {
                    if (j > i) greedyKey.append(".").append(parts[j]);
                    if (obj.has(greedyKey.toString())) {
                        found = obj.get(greedyKey.toString());
                        consumedCount = j - i;
                    }
                }
                if (found != null) {
                    current = found;
                    i += consumedCount;
                    continue;
                }
            }

            // A leading section marker that the current object does not contain is skipped. For
            // example, "__formData__.age" applied to the form data object itself resolves "age".
            // The greedy check above has already used the marker if the object does contain it.
            if (i == 0 && ("__formData__".equals(part) || "__utilityData__".equals(part) || "__protectedData__".equals(part))) {
                if (current.isJsonObject() && !current.getAsJsonObject().has(part)) {
                    continue;
                }
            }

            // An indexed segment such as "items[__2__]" or "items[2]" takes its key first, using
            // the same deep-search fallback. The index is then read from the bracket text, and a
            // bare "[__2__]" indexes the current element directly.
            if (part.contains("[")) {
                String key = part.substring(0, part.indexOf("["));
                String indexBox = part.substring(part.indexOf("["));

                if (!key.isEmpty()) {
                    if (!current.isJsonObject()) return null;
                    JsonElement mapped = current.getAsJsonObject().get(key);
                    if (mapped == null) mapped = findKeyDeep(current, key);
                    if (mapped == null) return null;
                    current = mapped;
                }

                // Brackets and double underscores are stripped, so "[__2__]" becomes 2. A
                // non-numeric index, a non-array element or an out-of-range index ends the walk
                // with null.
                String cleanedIndex = indexBox.replaceAll("\\[", "").replaceAll("]", "").replaceAll("__", "");
                try {
                    int idx = Integer.parseInt(cleanedIndex);
                    if (current != null && current.isJsonArray() && idx >= 0 && idx < current.getAsJsonArray().size()) {
                        current = current.getAsJsonArray().get(idx);
                    } else {
                        return null;
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                if (!current.isJsonObject()) {
                    return null;
                }
                JsonElement mapped = current.getAsJsonObject().get(part);
                if (mapped == null) {
                    mapped = findKeyDeep(current, part);
                }
                if (mapped == null) {
                    return null;
                }
                current = mapped;
            }
        }

        return current;
    }

    /**
     * Builds the ordered parameter map for one node. Every value is also recorded in the node's
     * queries entry under the same key, so later nodes can read it through REFERENCE_QUERY_PARAM.
     * The entry for the node's code must already exist; saveFormData and processFormDataQuery
     * create it before the node runs. API nodes resolve values with resolveJsonPath and keep
     * nested structure. SQL nodes use direct keys and flatten values into SQL-friendly scalars or
     * strings.
     */
    private LinkedHashMap<String, Object> processFormDataQueryParams(MedplatFormDataDto medplatFormDataDto, MedplatFormDataResponseDto medplatFormDataResponseDto, MedplatFormDataQueryConfigDto queryConfigDto, JsonElement element, UUID masterUUID, JsonElement protectedContext) {
        List<MedplatFormDataQueryParamDto> params = queryConfigDto.getParams();
        JsonObject elementObject = element.getAsJsonObject();
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        String effectiveCode = (queryConfigDto.getQueryCode() != null && !queryConfigDto.getQueryCode().isEmpty()) ? queryConfigDto.getQueryCode() : queryConfigDto.getApiCode();
        params.forEach(param -> {
            switch (param.getType()) {
                case FIELD, LOOP_INIT -> {
                    JsonElement valueElement;
                    boolean isApiNode = "API".equals(queryConfigDto.getNodeType());
                    if (isApiNode) {
                        valueElement = resolveJsonPath(element, param.getValueKey());
                    } else {
                        // SQL nodes read a direct key of the current object, with no path or
                        // deep-search fallback.
                        valueElement = elementObject.get(param.getValueKey());
                    }
                    if (valueElement == null) {
                        parameters.put(param.getKey(), null);
                        medplatFormDataDto.getQueries().get(effectiveCode).getParams().put(param.getKey(), null);

                    } else if (valueElement.isJsonArray()) {
                        Object value;
                        if (isApiNode) {
                            value = convertJsonElementToNativeJava(valueElement);
                        } else {
                            // For SQL nodes an array of objects is passed as JSON text, while
                            // other arrays become a comma list, so [1,2,3] becomes "1,2,3". API
                            // nodes keep arrays as Java lists of maps and values.
                            if (!valueElement.getAsJsonArray().isEmpty() && valueElement.getAsJsonArray().get(0).isJsonObject()) {
                                value = valueElement.toString();
                            } else {
                                value = convertJsonElementToList(valueElement);
                            }
                        }
                        parameters.put(param.getKey(), value);
                        medplatFormDataDto.getQueries().get(effectiveCode).getParams().put(param.getKey(), value);

                    } else {
                        // Scalars convert the same way for both node types; the difference is
                        // objects, which API nodes keep as maps and SQL nodes pass as JSON text. A
                        // JSON null becomes null either way.
                        Object value = isApiNode ? convertJsonElementToNativeJava(valueElement) : convertJsonElementToObject(valueElement);
                        parameters.put(param.getKey(), value);
                        medplatFormDataDto.getQueries().get(effectiveCode).getParams().put(param.getKey(), value);
                    }
                }
                case PROTECTED_FIELD -> {
                    JsonElement obj = null;
                    // Use protectedContext passed down from processFormDataQuery
                    if (protectedContext != null && protectedContext.isJsonObject()) {
                        if ("API".equals(queryConfigDto.getNodeType())) {
                            obj = resolveJsonPath(protectedContext, param.getValueKey());
                        } else {
                            // SQL nodes use only the last field name of the valueKey, after
                            // dropping "[__n__]" markers: "members[__0__].mobile" becomes
                            // "mobile". That name is looked up in the protected context for this
                            // node or loop item.
                            String fieldKey = extractFieldKeyFromValueKey(param.getValueKey());
                            obj = protectedContext.getAsJsonObject().get(fieldKey);
                        }
                    }

                    if (obj != null && !obj.isJsonNull()) {
                        Object finalValue = null;
                        // A protected entry must be an object with a "value" and an optional
                        // "type". An entry without a value still produces the parameter, with a
                        // null value.
                        JsonObject pfObj = obj.getAsJsonObject();
                        JsonElement valueElement = pfObj.get("value");
                        Object rawValue = null;

                        if (valueElement != null && !valueElement.isJsonNull()) {
                            String type = pfObj.has("type") ? pfObj.get("type").getAsString() : null;

                            if (valueElement.isJsonArray()) {
                                List<Object> list = new ArrayList<>();
                                for (JsonElement el : valueElement.getAsJsonArray()) {
                                    list.add(convertJsonElementToObject(el));
                                }
                                rawValue = list;
                            } else {
                                rawValue = convertJsonElementToObject(valueElement);
                            }
                            // The plaintext never reaches the query: it is replaced by a vault
                            // reference or by ciphertext from processProtectedValue.
                            finalValue = processProtectedValue(rawValue, type);
                        }

                        parameters.put(param.getKey(), finalValue);
                        medplatFormDataDto.getQueries().get(effectiveCode).getParams().put(param.getKey(), finalValue);
                    } else {
                        parameters.put(param.getKey(), null);
                        medplatFormDataDto.getQueries().get(effectiveCode).getParams().put(param.getKey(), null);
                    }
                }
                case REFERENCE_QUERY_PARAM -> {
                    // Reads a parameter already recorded for another node, so the referenced node
                    // must have run earlier in this submission. In a loop it reflects the latest
                    // iteration.
                    Object value = medplatFormDataDto.getQueries().get(param.getReferenceQuery()).getParams().get(param.getReferenceParam());
                    parameters.put(param.getKey(), value);
                    medplatFormDataDto.getQueries().get(effectiveCode).getParams().put(param.getKey(), value);
                }
                case REFERENCE_QUERY_RESPONSE -> {
                    // Reads a key from the other node's stored response, which holds its first SQL
                    // row or its API response map.
                    Object value = medplatFormDataDto.getQueries().get(param.getReferenceQuery()).getResponse().get(param.getReferenceParam());
                    parameters.put(param.getKey(), value);
                    medplatFormDataDto.getQueries().get(effectiveCode).getParams().put(param.getKey(), value);
                }
                case IMAGE_ANNOTATE_KEY -> {
                    // The configured valueKey itself is the parameter value; nothing is read from
                    // the submission.
                    Object value = param.getValueKey();
                    parameters.put(param.getKey(), value);
                    medplatFormDataDto.getQueries().get(effectiveCode).getParams().put(param.getKey(), value);
                }
                case VARIABLE, ROUTE, CUSTOM -> {
                    JsonElement o;
                    boolean isApiNode = "API".equals(queryConfigDto.getNodeType());
                    if (isApiNode) {
                        // API nodes resolve a path in the metadata. For example, an unresolved
                        // plain word such as "ANC", with no "__", "." or "[", is sent as the
                        // literal string "ANC". Markers and paths that do not resolve stay null.
                        o = resolveJsonPath(medplatFormDataDto.getFormMetaDataElement(), param.getValueKey());
                        if (o == null) {
                            String valueKey = param.getValueKey();
                            if (valueKey != null && !valueKey.contains("__") && !valueKey.contains(".") && !valueKey.contains("[")) {
                                o = new JsonPrimitive(valueKey);
                            }
                        }
                    } else {
                        // SQL nodes read a direct metadata key, so the metadata section must be a
                        // JSON object.
                        o = medplatFormDataDto.getFormMetaDataElement().getAsJsonObject().get(param.getValueKey());
                    }

                    Object value;
                    if (isApiNode) {
                        value = convertJsonElementToNativeJava(o);
                    } else {
                        value = convertJsonElementToObject(o);
                    }
                    parameters.put(param.getKey(), value);
                    medplatFormDataDto.getQueries().get(effectiveCode).getParams().put(param.getKey(), value);
                }
                case IMMUNIZATION -> {
                    JsonElement valueElement = elementObject.get(param.getValueKey());
                    // The raw immunization array is passed to the query as JSON text. Before that,
                    // processImmunizationParam records each administered vaccine, so those
                    // inventory calls happen while parameters are resolved, before the node's
                    // query runs.
                    Object value = valueElement == null ? null : valueElement.toString();
                    parameters.put(param.getKey(), value);
                    processImmunizationParam(param, element, masterUUID);
                    medplatFormDataDto.getQueries().get(effectiveCode).getParams().put(param.getKey(), value);
                }
                default ->
                        throw new MedplatFormSubmissionException(masterUUID, "Invalid query parameter type", HttpStatus.BAD_REQUEST);
            }
        });
        return parameters;
    }

    /**
     * Turns a plaintext protected value into what is stored. A type of "aadhar", in any letter
     * case, is saved through the vault service and replaced by the returned reference key. Every
     * other type is encrypted with the key and IV read from the repository. An ISO date string has
     * already become a java.util.Date, so its toString form is what is stored.
     */
    private String processProtectedValue(Object rawValue, String type) {
        // AADHAAR
        if ("aadhar".equalsIgnoreCase(type)) {
            if (aadhaarService == null) {
                throw new IllegalStateException("AdhaarVaultService is not configured but saveAadhaarNumber was called");
            }
            Object referenceKey = aadhaarService.saveAadhaarNumber(rawValue.toString());
            return referenceKey.toString();
        }

        // DEFAULT AES ENCRYPTION
        Map<String, String> config = medplatFormDataMasterRepository.getProtectedFieldKeyAndIV();
        String key = config.get("PROTECTED_FIELD_KEY");
        String iv = config.get("PROTECTED_FIELD_IV");

        // The utility is re-initialised with the repository's key and IV on every call, before any
        // encrypt.
        ProtectedAESEncryptionUtil.initialize(key, iv);

        // Each non-null list element is encrypted separately, and the ciphertexts are joined with
        // commas; null elements are dropped.
        if (rawValue instanceof List<?> list) {
            return list.stream()
                    .filter(Objects::nonNull)
                    .map(v -> ProtectedAESEncryptionUtil.encrypt(v.toString()))
                    .collect(Collectors.joining(","));
        }

        return ProtectedAESEncryptionUtil.encrypt(rawValue.toString());
    }

    /**
     * "household.members[__1__].name" becomes "name". A valueKey without dots is returned as it
     * is, after removing its index markers.
     */
    private String extractFieldKeyFromValueKey(String valueKey) {
        if (valueKey == null) return null;
        String cleaned = valueKey.replaceAll("\\[__\\d+__\\]", "");
        String[] parts = cleaned.split("\\.");
        return parts[parts.length - 1];
    }

    /**
     * Finds the action object to run. The query config is keyed by flow UUID string, and each flow
     * holds a buttonConfig array. The first action named SUBMIT_FORM on any SUBMIT button is
     * returned, and buttons are checked in order. Any other shape, or no such action, gives null.
     */
    private JsonElement extractSubmitForm(MedplatFormVersionHistory medplatFormVersionHistory, UUID flowUUID) {
        JsonElement queryConfig = new Gson().fromJson(medplatFormVersionHistory.getQueryConfig(), JsonElement.class);
        if (queryConfig != null && queryConfig.isJsonObject()) {
            JsonElement flowConfig = queryConfig.getAsJsonObject().get(flowUUID.toString());
            if (flowConfig != null && flowConfig.isJsonObject()) {
                JsonElement buttonConfigElement = flowConfig.getAsJsonObject().get("buttonConfig");
                if (buttonConfigElement != null && buttonConfigElement.isJsonArray()) {
                    JsonArray buttonConfig = buttonConfigElement.getAsJsonArray();

                    for (JsonElement buttonElement : buttonConfig) {
                        JsonObject button = buttonElement.getAsJsonObject();
                        if (button.get("type").getAsString().equals("SUBMIT")) {
                            JsonArray actionConfig = button.get("actionConfig").getAsJsonArray();

                            for (JsonElement actionElement : actionConfig) {
                                JsonObject action = actionElement.getAsJsonObject();
                                if (action.get("action").getAsString().equals("SUBMIT_FORM")) {
                                    return action;
                                }
                            }
                        }
                    }
                    return null;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Gson maps the action's webQueryConfig array onto node config dtos, including their nested
     * sub-query lists.
     */
    private List<MedplatFormDataQueryConfigDto> extractFlow(JsonElement submitForm) {
        Type queryConfigType = new TypeToken<List<MedplatFormDataQueryConfigDto>>() {
        }.getType();
        JsonObject submitFormObject = submitForm.getAsJsonObject();
        return new Gson().fromJson(submitFormObject.get("webQueryConfig"), queryConfigType);
    }

    /**
     * Builds validation dtos straight from the action config; queryCode and failureMessage must be
     * present on each entry. Each param maps its key to its valueKey string. The same keys are
     * also joined into the comma params string, as buildQueryWithSQLDto expects. For example,
     * params [{key:"id", valueKey:"memberId"}] give {id="memberId"} and "id".
     */
    private List<QueryWithSQLDto> extractPreValidation(JsonElement submitForm, UUID versionHistoryUUID, String formCode) {
        List<QueryWithSQLDto> queries = new ArrayList<>();
        JsonObject submitFormObject = submitForm.getAsJsonObject();

        if (!submitFormObject.has("preValidationQueries")) {
            return queries;
        }

        JsonArray queriesArray = submitFormObject.getAsJsonArray("preValidationQueries");
        for (JsonElement queryElement : queriesArray) {
            JsonObject queryObj = queryElement.getAsJsonObject();
            QueryWithSQLDto dto = new QueryWithSQLDto();
            dto.setCode(queryObj.get("queryCode").getAsString());
            dto.setFailureMessage(queryObj.get("failureMessage").getAsString());
            dto.setVersionHistoryUUID(versionHistoryUUID);
            dto.setFormCode(formCode);

            LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
            List<String> paramKeys = new ArrayList<>();

            if (queryObj.has("params")) {
                JsonArray paramsArray = queryObj.getAsJsonArray("params");
                for (JsonElement paramElement : paramsArray) {
                    JsonObject paramObj = paramElement.getAsJsonObject();
                    String key = paramObj.get("key").getAsString();
                    String valueKey = paramObj.get("valueKey").getAsString();
                    parameters.put(key, valueKey);
                    paramKeys.add(key);
                }
            }
            dto.setParameters(parameters);
            dto.setParams(String.join(",", paramKeys));

            queries.add(dto);
        }
        return queries;
    }

    /**
     * An action without traceableIdConfig yields null, because Gson returns null for a missing
     * element.
     */
    private MedplatFormDataTraceableConfigDto extractTraceable(JsonElement submitForm) {
        Type traceableConfigType = new TypeToken<MedplatFormDataTraceableConfigDto>() {
        }.getType();
        JsonObject submitFormObject = submitForm.getAsJsonObject();
        return new Gson().fromJson(submitFormObject.get("traceableIdConfig"), traceableConfigType);
    }

    /**
     * An action without eventResourceConfig yields null, which executeEvent treats as no event.
     */
    private MedplatFormDataEventConfigDto extractEvent(JsonElement submitForm) {
        Type eventConfigType = new TypeToken<MedplatFormDataEventConfigDto>() {
        }.getType();
        JsonObject submitFormObject = submitForm.getAsJsonObject();
        return new Gson().fromJson(submitFormObject.get("eventResourceConfig"), eventConfigType);
    }

    /**
     * Walks object keys from the given index onward. An array is passed through unchanged for the
     * remaining segments, so a path that reaches an array yields the whole array. A missing key
     * gives null at once.
     */
    private JsonElement extractByPath(JsonElement element, String[] paths, int index) {
        if (element == null || index == paths.length) {
            return element;
        }
        String path = paths[index];
        JsonElement nextElement = null;
        if (element.isJsonArray()) {
            nextElement = element.getAsJsonArray();
        } else {
            nextElement = element.getAsJsonObject().get(path);
        }
        return extractByPath(nextElement, paths, index + 1);
    }

    /**
     * Keeps JSON structure, turning objects into ordered maps and arrays into lists. Leaves are
     * converted by convertJsonElementToObject, so integral numbers become Long and matching ISO
     * strings become Date.
     */
    private Object convertJsonElementToNativeJava(JsonElement jsonElement) {
        if (jsonElement == null || jsonElement.isJsonNull()) {
            return null;
        }
        if (jsonElement.isJsonObject()) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            JsonObject obj = jsonElement.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                map.put(entry.getKey(), convertJsonElementToNativeJava(entry.getValue()));
            }
            return map;
        } else if (jsonElement.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            JsonArray array = jsonElement.getAsJsonArray();
            for (JsonElement element : array) {
                list.add(convertJsonElementToNativeJava(element));
            }
            return list;
        } else {
            return convertJsonElementToObject(jsonElement);
        }
    }

    /**
     * Flattens one JSON value into a single Java value. Booleans stay Boolean. Strings become a
     * Date when parseDate accepts them, or stay String otherwise. Objects become JSON text. An
     * array becomes its elements' JSON texts joined with commas, so ["a","b"] gives "a","b" with
     * the quotes kept. JsonNull gives null.
     */
    private Object convertJsonElementToObject(JsonElement jsonElement) {
        if (jsonElement == null) {
            return null;
        }
        if (jsonElement.isJsonPrimitive()) {
            JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();
            if (jsonPrimitive.isBoolean()) {
                return jsonElement.getAsBoolean();
            } else if (jsonPrimitive.isNumber()) {
                try {
                    Number number = jsonPrimitive.getAsNumber();
                    double doubleValue = number.doubleValue();
                    // Fractional or infinite numbers stay Double: 2.5 gives 2.5. Integral values,
                    // including 3.0, go on to become a Long.
                    if (doubleValue != Math.floor(doubleValue) || Double.isInfinite(doubleValue)) {
                        return doubleValue;
                    }

                    long longValue = number.longValue();

                    // Both integral branches return a Long. 7 becomes 7L through the int cast, and
                    // 3000000000 becomes 3000000000L directly.
                    if (longValue <= Integer.MAX_VALUE && longValue >= Integer.MIN_VALUE) {
                        return (long) number.intValue();
                    }

                    return longValue;
                } catch (NumberFormatException e1) {
                    // A numeric primitive whose text cannot be parsed is passed on as its raw
                    // string.
                    return jsonElement.getAsString();
                }
            } else if (jsonPrimitive.isString()) {
                Date date = parseDate(jsonElement.getAsString());
                if (date != null) {
                    return date;
                }
                return jsonElement.getAsString();
            }
        } else if (jsonElement.isJsonObject()) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            return jsonObject.toString();
        } else if (jsonElement.isJsonArray()) {
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            List<String> items = new ArrayList<>();
            for (JsonElement element : jsonArray) {
                items.add(element.toString());
            }
            return String.join(",", items);
        }
        return null;
    }

    /**
     * A new formatter is created on every call because SimpleDateFormat is not thread-safe. Strict
     * parsing rejects out-of-range fields, and a string without milliseconds or an offset fails
     * and gives null.
     */
    private Date parseDate(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        dateFormat.setLenient(false);
        try {
            return dateFormat.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Each element is converted and then printed, so [1,"x"] becomes "1,x". A matching date string
     * appears in Date.toString form.
     */
    private String convertJsonElementToList(JsonElement jsonElement) {
        if (jsonElement.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            for (JsonElement element : jsonArray) {
                list.add(convertJsonElementToObject(element));
            }
            return list.stream()
                    .map(Object::toString)
                    .collect(Collectors.joining(","));
        }
        return null; // Return null if not a JsonArray
    }

    /**
     * Calls an HTTP endpoint as one flow node and stores a Map response as the node's response.
     * The URL comes from the node config and may be relative to this server. Params fill
     * placeholders in the URL and, unless a separate request body is configured, also form the
     * body. Every call, including a failed one, adds a trace entry with its duration. A failure is
     * rethrown as a submission exception.
     */
    private void executeInternalAPI(MedplatFormDataDto medplatFormDataDto, MedplatFormDataResponseDto medplatFormDataResponseDto, MedplatFormDataQueryConfigDto queryConfigDto,
                                    UUID versionHistoryUUID, JsonElement element, UUID masterUUID, JsonElement protectedContext, String parentCode, Integer loopIndex) {
        long startTime = System.currentTimeMillis();
        MedplatFormExecutionTraceDto trace = createTraceShell(medplatFormDataDto, queryConfigDto, parentCode, loopIndex);

        String effectiveCode = (queryConfigDto.getQueryCode() != null && !queryConfigDto.getQueryCode().isEmpty())
                ? queryConfigDto.getQueryCode() : queryConfigDto.getApiCode();
        try {
            // A new RestTemplate with default settings is built for each call.
            RestTemplate restTemplate = new RestTemplate();

            String baseUrl = "";
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            DateTimeFormatter isoFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
            String clientDateTime = ZonedDateTime.now(ZoneId.systemDefault()).format(isoFormatter);

            RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
            // The base URL and the forwarded credentials exist only inside a servlet request
            // thread. In background processing the base URL stays empty, and a relative apiUrl is
            // rejected below.
            if (requestAttributes instanceof ServletRequestAttributes attributes) {
                HttpServletRequest request = attributes.getRequest();
                // A relative URL goes to this server itself, at the address and port the request came in on
                baseUrl = new URI(request.getScheme(), null, request.getLocalAddr(), request.getLocalPort(), request.getContextPath(), null, null).toString();

                // The caller's Authorization header is forwarded so the internal call runs as the
                // same user. The client date-time header is only added alongside it.
                String authHeader = request.getHeader(HttpHeaders.AUTHORIZATION);
                if (authHeader != null) {
                    headers.set(HttpHeaders.AUTHORIZATION, authHeader);
                    headers.set("X-Client-Date-Time", clientDateTime);
                }
            }

            if (baseUrl.isEmpty() && queryConfigDto.getApiUrl() != null && !queryConfigDto.getApiUrl().startsWith("http")) {
                throw new MedplatFormSubmissionException(masterUUID, "Unable to determine Base URL for relative API call: " + queryConfigDto.getApiUrl(), HttpStatus.INTERNAL_SERVER_ERROR);
            }

            String apiUrl = queryConfigDto.getApiUrl();
            // "api/x" is normalised to "/api/x" and appended to the base URL; an absolute http or
            // https URL is used as it is.
            if (apiUrl != null && !apiUrl.startsWith("http")) {
                if (!apiUrl.startsWith("/")) {
                    apiUrl = "/" + apiUrl;
                }
                apiUrl = baseUrl + apiUrl;
            }

            // GET is the default; any configured method name is upper-cased before it is mapped to
            // an HttpMethod.
            HttpMethod method = HttpMethod.GET;
            if (queryConfigDto.getApiMethod() != null) {
                method = HttpMethod.valueOf(queryConfigDto.getApiMethod().toUpperCase());
            }

            LinkedHashMap<String, Object> parameters = processFormDataQueryParams(medplatFormDataDto, medplatFormDataResponseDto, queryConfigDto, element, masterUUID, protectedContext);

            Map<String, Object> uriVariables = new HashMap<>();
            if (apiUrl != null) {
                // The logged-in user id is inserted straight into the URL in both placeholder
                // forms, before the params are handled.
                if (user.getId() != null) {
                    apiUrl = apiUrl.replace("#loggedInUserId#", String.valueOf(user.getId()))
                            .replace("{loggedInUserId}", String.valueOf(user.getId()));
                }

                if (parameters != null) {
                    for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        String valueStr = value != null ? value.toString() : "";
                        // Each param that appears in the URL as #key# or {key} is replaced by a
                        // numbered template variable. The variables are uriVariable0, uriVariable1
                        // and so on, in parameter order, and a number is used only when a
                        // placeholder matched. For example, "/member/#memberId#" with
                        // {memberId=12} becomes "/member/{uriVariable0}" with the value "12". A
                        // null value expands to an empty segment.
                        String variableName = "uriVariable" + uriVariables.size();
                        String variablePlaceholder = "{" + variableName + "}";
                        boolean used = false;

                        // Replace #key#
                        String hashPlaceholder = "#" + key + "#";
                        if (apiUrl.contains(hashPlaceholder)) {
                            apiUrl = apiUrl.replace(hashPlaceholder, variablePlaceholder);
                            used = true;
                        }

                        // Replace {key}
                        String bracePlaceholder = "{" + key + "}";
                        if (apiUrl.contains(bracePlaceholder)) {
                            apiUrl = apiUrl.replace(bracePlaceholder, variablePlaceholder);
                            used = true;
                        }

                        if (used) {
                            uriVariables.put(variableName, valueStr);
                        }
                    }
                }
            }

            Object finalBody = null;
            // A configured request body is resolved with the same parameter rules and recorded
            // under the same queries entry. Otherwise the URL params themselves are sent as the
            // body, whatever the HTTP method.
            if (queryConfigDto.getRequestBody() != null && !queryConfigDto.getRequestBody().isEmpty()) {
                MedplatFormDataQueryConfigDto bodyDto = new MedplatFormDataQueryConfigDto();
                bodyDto.setQueryCode(effectiveCode);
                bodyDto.setNodeType(queryConfigDto.getNodeType());
                bodyDto.setParams(queryConfigDto.getRequestBody());

                finalBody = processFormDataQueryParams(medplatFormDataDto, medplatFormDataResponseDto, bodyDto, element, masterUUID, protectedContext);
            } else {
                finalBody = parameters;
            }

            HttpEntity<Object> entity = new HttpEntity<>(finalBody, headers);

            DefaultUriBuilderFactory uriBuilderFactory = new DefaultUriBuilderFactory();
            // TEMPLATE_AND_VALUES encodes the template and then strictly encodes each variable
            // value. Characters such as "/" or "?" inside a value therefore cannot change the URL
            // structure.
            uriBuilderFactory.setEncodingMode(DefaultUriBuilderFactory.EncodingMode.TEMPLATE_AND_VALUES);
            URI requestUri = uriBuilderFactory.expand(apiUrl, uriVariables);

            trace.setApiUrl(requestUri.toString());
            trace.setApiMethod(method.name());
            trace.setRequestData(finalBody);

            ResponseEntity<Object> response = restTemplate.exchange(
                    requestUri,
                    method,
                    entity,
                    Object.class
            );

            // Only a JSON object body is stored as the node's response, converted to an ordered
            // map. Arrays and scalars are only traced, so later references to this node find no
            // response.
            if (response.getBody() instanceof Map) {
                LinkedHashMap<String, Object> responseMap = MAPPER.convertValue(response.getBody(), new TypeReference<LinkedHashMap<String, Object>>() {
                });
                MedplatFormDataQueryDto currentQueryDto = medplatFormDataDto.getQueries().get(effectiveCode);
                if (Objects.nonNull(currentQueryDto)) {
                    currentQueryDto.setResponse(responseMap);
                }
                trace.setResponseData(responseMap);
            } else {
                trace.setResponseData(response.getBody());
            }
            trace.setExecutionTimeMs(System.currentTimeMillis() - startTime);
            medplatFormDataDto.getExecutionTrace().add(trace);
        } catch (Exception e) {
            // The trace entry is added before rethrowing so the failed call still appears in the
            // execution trace. A submission exception keeps its status, and anything else becomes
            // a 500 carrying the message.
            trace.setExecutionTimeMs(System.currentTimeMillis() - startTime);
            trace.setResponseData("Error: " + e.getMessage());
            medplatFormDataDto.getExecutionTrace().add(trace);
            if (e instanceof MedplatFormSubmissionException medplatFormSubmissionException) {
                throw medplatFormSubmissionException;
            }
            throw new MedplatFormSubmissionException(masterUUID, "Error executing internal API: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR, e);
        }

    }

    /**
     * Starts a trace entry and takes the next sequence number from the dto's shared counter, so
     * numbering follows call order across loops and sub-queries. When nodeType is unset, the node
     * counts as an API if it has an apiCode and as a QUERY otherwise.
     */
    private MedplatFormExecutionTraceDto createTraceShell(MedplatFormDataDto dto, MedplatFormDataQueryConfigDto config, String parentCode, Integer loopIndex) {
        String code = (config.getQueryCode() != null && !config.getQueryCode().isEmpty()) ? config.getQueryCode() : config.getApiCode();
        String nodeType = config.getNodeType() == null ? (config.getApiCode() != null ? "API" : "QUERY") : config.getNodeType();
        return MedplatFormExecutionTraceDto.builder()
                .sequenceNo(dto.getTraceSequence().incrementAndGet())
                .nodeType(nodeType)
                .code(code)
                .queryPath(config.getQueryPath())
                .hasLoop(config.getHasLoop())
                .loopIndex(loopIndex)
                .parentQueryCode(parentCode)
                .build();
    }

    /**
     * Records stock use for each vaccine given in the submitted immunization array. A missing or
     * null array is a no-op, while any other non-array value is rejected with 400. Entries that
     * are not objects, are marked noNeedToAdminister, or lack a vaccineGivenDate are skipped.
     * Every remaining entry must carry pmDetails with productId, ownerType and volumeMl, and each
     * such entry leads to one administer call.
     */
    private void processImmunizationParam(MedplatFormDataQueryParamDto param, JsonElement element, UUID masterUUID) {
        JsonObject elementObject = element.getAsJsonObject();
        JsonElement immunizationElement = elementObject.get(param.getValueKey());

        if (immunizationElement == null || immunizationElement.isJsonNull()) {
            return;
        }

        if (!immunizationElement.isJsonArray()) {
            throw new MedplatFormSubmissionException(
                    masterUUID,
                    "Invalid immunization data",
                    HttpStatus.BAD_REQUEST
            );
        }

        JsonArray immunizations = immunizationElement.getAsJsonArray();

        for (JsonElement immunizationJson : immunizations) {

            if (!immunizationJson.isJsonObject()) continue;

            JsonObject immunization = immunizationJson.getAsJsonObject();

            boolean noNeedToAdminister =
                    immunization.has("noNeedToAdminister") &&
                            immunization.get("noNeedToAdminister").getAsBoolean();

            if (noNeedToAdminister ||
                    !immunization.has("vaccineGivenDate") ||
                    immunization.get("vaccineGivenDate").isJsonNull()) {
                continue;
            }

            JsonObject pmDetails =
                    immunization.has("pmDetails") && immunization.get("pmDetails").isJsonObject()
                            ? immunization.getAsJsonObject("pmDetails")
                            : null;

            if (pmDetails == null) {
                throw new MedplatFormSubmissionException(
                        masterUUID,
                        "PM details missing for administered vaccine",
                        HttpStatus.BAD_REQUEST
                );
            }

            // productId, ownerId, batchId and openVialId must be UUID strings; UUID.fromString
            // throws on anything else and fails the submission.
            String productId = getRequiredString(pmDetails, "productId", masterUUID);
            String ownerType = getRequiredString(pmDetails, "ownerType", masterUUID);

            if (!pmDetails.has("volumeMl") ||
                    pmDetails.get("volumeMl").isJsonNull()) {
                throw new MedplatFormSubmissionException(
                        masterUUID,
                        "volumeMl is required",
                        HttpStatus.BAD_REQUEST
                );
            }

            Map<String, Object> request = new HashMap<>();
            // Each administer request gets a new random id, so repeated processing of the same
            // submission sends new requests rather than repeating earlier ones.
            request.put("id", UUID.randomUUID());
            request.put("productId", UUID.fromString(productId));
            request.put("ownerType", ownerType);
            request.put(
                    "volumeMl",
                    pmDetails.get("volumeMl").getAsBigDecimal()
            );
            // vaccineGivenDate is read as epoch milliseconds.
            request.put(
                    "administeredAt",
                    new Date(immunization.get("vaccineGivenDate").getAsLong())
            );

            // The optional ownerId, batchId, openVialId and personalSource fields are sent only
            // when present and not null.
            if (pmDetails.has("ownerId") &&
                    !pmDetails.get("ownerId").isJsonNull()) {
                request.put(
                        "ownerId",
                        UUID.fromString(pmDetails.get("ownerId").getAsString())
                );
            }

            if (pmDetails.has("batchId") &&
                    !pmDetails.get("batchId").isJsonNull()) {
                request.put(
                        "batchId",
                        UUID.fromString(pmDetails.get("batchId").getAsString())
                );
            }

            if (pmDetails.has("openVialId") &&
                    !pmDetails.get("openVialId").isJsonNull()) {
                request.put(
                        "openVialId",
                        UUID.fromString(pmDetails.get("openVialId").getAsString())
                );
            }

            if (pmDetails.has("personalSource") &&
                    !pmDetails.get("personalSource").isJsonNull()) {
                request.put(
                        "personalSource",
                        pmDetails.get("personalSource").getAsString()
                );
            }

            inventoryCommandService.administer(JsonUtil.toJson(request));
        }
    }

    /**
     * Missing, null or blank values are rejected with 400 "<key> is required". A value that is an
     * object or an array makes getAsString throw instead.
     */
    private String getRequiredString(JsonObject json, String key, UUID masterUUID) {
        if (!json.has(key) || json.get(key).isJsonNull() || json.get(key).getAsString().isBlank()) {
            throw new MedplatFormSubmissionException(
                    masterUUID,
                    key + " is required",
                    HttpStatus.BAD_REQUEST
            );
        }
        return json.get(key).getAsString();
    }

}
