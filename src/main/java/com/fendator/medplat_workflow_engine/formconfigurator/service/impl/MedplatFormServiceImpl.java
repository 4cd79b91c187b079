/*
 * Implements the form configurator's service layer over JPA repositories: it creates and
 * duplicates form masters, keeps an editable DRAFT version history beside numbered stable
 * versions, and copies config, queries, document links and route graphs between them. Saving a
 * draft section or a set of form queries ends in validateAndUpdateErrors, which re-runs the config
 * validator, stores the error JSON on the version history and notifies parent forms when the error
 * state changes. Other paths run stored SQL for the builder, store uploaded media with thumbnails,
 * pass prompts to the LLM service, walk the route graph between form codes, run each form's
 * migration chain in linked order, and turn an uploaded Excel sheet into generated field config.
 * The class-level transaction means the repository writes of one public call share a single
 * transaction.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service.impl;

import com.fendator.medplat_shared.exception.ImtechoMobileException;
import com.fendator.medplat_shared.interfaces.data.ImtechoSecurityUserInterface;
import com.fendator.medplat_shared.interfaces.service.DocumentServiceInterface;
import com.fendator.medplat_shared.interfaces.service.LLMServiceInterface;
import com.fendator.medplat_shared.interfaces.service.TableServiceInterface;
import com.fendator.medplat_workflow_engine.common.util.ConstantUtil;
import com.fendator.medplat_workflow_engine.exception.MedplatFormSystemException;
import com.fendator.medplat_workflow_engine.exception.MedplatFormUserException;
import com.fendator.medplat_workflow_engine.exception.MedplatMigrationException;
import com.fendator.medplat_workflow_engine.external.query.dto.QueryWithSQLDto;
import com.fendator.medplat_workflow_engine.formconfigurator.constants.FormConfiguratorConstants;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.FieldOptionData;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.FieldRowData;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormConfigurationDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormDocumentDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormLinkedFormsDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormMasterDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormQueryMasterDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormRouteGraphMasterDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormStandardFieldDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatGeneratedFieldDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatMigrationQueryMasterDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.SkippedFieldDataDto;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormBuilderType;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormQueryType;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormType;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.State;
import com.fendator.medplat_workflow_engine.formconfigurator.mapper.MedplatFormConfiguratorMapper;
import com.fendator.medplat_workflow_engine.formconfigurator.mapper.MedplatFormDocumentMapper;
import com.fendator.medplat_workflow_engine.formconfigurator.mapper.MedplatFormRouteGraphMapper;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormDocumentBucket;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormDocumentRel;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormQueryMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormRouteGraphMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormServerSyncVersionMapMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormStandardFieldMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormVersionHistory;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatMigrationQueryMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.models.UploadExcelLogs;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.ExcelLogRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormDocumentBucketRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormDocumentRelRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormMasterRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormQueryMasterRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormRouteGraphMasterRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormServerSyncVersionMapMasterRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormVersionHistoryRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatMigrationQueryMasterRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.StandardFieldRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.service.FormConfigValidationService;
import com.fendator.medplat_workflow_engine.formconfigurator.service.FormTableExtractionService;
import com.fendator.medplat_workflow_engine.formconfigurator.service.MedplatFormService;
import com.fendator.medplat_workflow_engine.formconfigurator.service.MedplatFormVersionGlobalVariableMappingService;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.transaction.Transactional;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * javax.transaction.Transactional on the class wraps each public method called through the Spring
 * proxy in a transaction; the public static helpers are not proxied and run in whatever
 * transaction their caller has.
 */
@Service
@Transactional
public class MedplatFormServiceImpl implements MedplatFormService {

    @Autowired
    TableServiceInterface tableService;

    @Autowired
    MedplatFormDocumentBucketRepository documentBucketRepository;

    @Autowired
    MedplatFormDocumentRelRepository documentRelRepository;

    @Autowired
    MedplatMigrationQueryMasterRepository medplatMigrationQueryMasterRepository;

    @Autowired
    MedplatFormServerSyncVersionMapMasterRepository medplatFormServerSyncVersionMapMasterRepository;

    @Autowired
    MedplatFormRouteGraphMasterRepository medplatFormRouteGraphMasterRepository;

    @Autowired
    MedplatFormQueryMasterRepository medplatFormQueryMasterRepository;

    @Autowired
    DocumentServiceInterface documentServiceInterface;

    @Autowired
    StandardFieldRepository standardFieldRepository;

    @Autowired
    MedplatFormVersionHistoryRepository medplatFormVersionHistoryRepository;

    @Autowired
    ExcelLogRepository excelLogRepository;

    @Autowired
    MedplatFormVersionGlobalVariableMappingService globalVariableMappingService;

    @Autowired
    private FormConfigValidationService formConfigValidationService;

    @Autowired
    FormTableExtractionService formTableExtractionService;

    /**
     * Security user bean; its id is stamped as modifier and passed into query parameter
     * substitution, and its user name is checked against MEDPLAT_SECURITY_USER_LIST before raw SQL
     * or secured migrations run.
     */
    @Autowired
    private ImtechoSecurityUserInterface user;
    /**
     * Takes a text plus a prompt chosen by constant key and returns nested maps; the conversion,
     * column and regex methods read their answers out of it by further constant keys.
     */
    @Autowired
    private LLMServiceInterface llmService;

    /**
     * Supplies the current Hibernate session for the native SQL in the column lookups and
     * executeFlywayForStandardField, so those statements run inside the surrounding transaction.
     */
    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private MedplatFormMasterRepository medplatFormMasterRepository;

    /**
     * Runs each migration's SQL string as given, one execute call per migration.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Shared Jackson mapper for the stored error JSON and the form config; several methods below
     * create their own local mappers instead.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Walks the route graph depth first from startingFormCode and returns every reachable edge as
     * source code to set of destination codes. For routes A→B, B→C and C→A starting at A, the
     * result is {A:[B], B:[C], C:[A]}: the edge back to A is recorded, but the visited set stops
     * the walk there, so cycles end. A form with no outgoing route gets no key, and a start code
     * with no routes gives an empty map.
     */
    public static Map<String, Set<String>> resolveFormRoutes(String startingFormCode,
            List<MedplatFormRouteGraphMaster> routes) {
        Map<String, Set<String>> resultMap = new HashMap<>();
        Set<String> visited = new HashSet<>();
        recursiveSearchForRouteGraph(startingFormCode, routes, resultMap, visited);
        return resultMap;
    }

    /**
     * The visited check comes first, so a form reached along several paths is expanded once; each
     * expansion scans the whole route list.
     */
    private static void recursiveSearchForRouteGraph(String currentFormCode,
            List<MedplatFormRouteGraphMaster> routes, Map<String, Set<String>> resultMap,
            Set<String> visited) {
        if (visited.contains(currentFormCode)) {
            return;
        }
        visited.add(currentFormCode);
        for (MedplatFormRouteGraphMaster route : routes) {
            // Every route must have a non-null source form code, since equals is called on it.
            if (route.getSourceFormCode().equals(currentFormCode)) {
                // The edge is stored before recursing, so an edge into an already visited form
                // still appears in the result even though that form is not expanded again.
                resultMap.computeIfAbsent(currentFormCode, k -> new HashSet<>())
                        .add(route.getDestinationFormCode());
                recursiveSearchForRouteGraph(route.getDestinationFormCode(), routes, resultMap,
                        visited);
            }
        }
    }

    /**
     * Creates a new form: checks the optional Excel upload, writes version history rows "1" and
     * "DRAFT" with starter config, fills both with fields from the sheet, then saves the form
     * master. Returns 1 on success, or 9999 without writing anything when the sheet's header check
     * fails.
     */
    @Override
    public Integer saveMedplatFormConfiguration(
            MedplatFormConfigurationDto medplatFormConfigurationDto, MultipartFile xlsFile) {

        boolean isXlsPresent = xlsFile != null && !xlsFile.isEmpty();
        // The master UUID is generated up front because both version history rows and the Excel
        // import key on it before the master itself is saved.
        UUID formMasterUuid = UUID.randomUUID();
        if (isXlsPresent) {
            ResponseEntity<String> response = validateXlsFormat(xlsFile);
            // validateXlsFormat answers 400 for a missing header row or column and throws for an
            // unreadable file, so only the header check reaches this return.
            if (!response.getStatusCode().is2xxSuccessful()) {
                return 9999;
            }
        }
        medplatFormConfigurationDto.setFormMasterUuid(formMasterUuid);
        // saveOrUpdateMedplatFormVersionHistoryByGivenVersion looks its row up by
        // getCurrentVersion, so currentVersion is set to the same value as the version argument
        // before each call; with "1" still set, the DRAFT call would find and overwrite row "1"
        // instead of creating DRAFT.
        medplatFormConfigurationDto.setCurrentVersion("1");
        saveOrUpdateMedplatFormVersionHistoryByGivenVersion(medplatFormConfigurationDto, "1");
        medplatFormConfigurationDto.setCurrentVersion("DRAFT");
        saveOrUpdateMedplatFormVersionHistoryByGivenVersion(medplatFormConfigurationDto, "DRAFT");
        // The import runs only after both history rows exist, because xlsToDtoConversion loads
        // versions "1" and "DRAFT" and sets their field config.
        if (isXlsPresent) {
            xlsToDtoConversion(xlsFile, formMasterUuid);
        }
        MedplatFormMaster medplatFormMaster = new MedplatFormMaster();
        medplatFormMaster.setUuid(medplatFormConfigurationDto.getFormMasterUuid());
        medplatFormMaster.setFormName(medplatFormConfigurationDto.getFormName());
        medplatFormMaster.setFormCode(medplatFormConfigurationDto.getFormCode());
        // currentVersion is "DRAFT" at this point, so the new master points at its draft; the
        // second setCurrentVersion below writes the same value again.
        medplatFormMaster.setCurrentVersion(medplatFormConfigurationDto.getCurrentVersion());
        medplatFormMaster.setMenuConfigId(medplatFormConfigurationDto.getMenuConfigId());
        medplatFormMaster.setState(State.ACTIVE);
        medplatFormMaster.setDescription(medplatFormConfigurationDto.getDescription());
        medplatFormMaster.setIsSeparateFeature(medplatFormConfigurationDto.getIsSeparateFeature());
        medplatFormMaster.setCurrentVersion(medplatFormConfigurationDto.getCurrentVersion());
        // FormType.valueOf needs the exact constant name; a null type throws NullPointerException
        // and an unknown one IllegalArgumentException, after the history rows were already written
        // in this transaction.
        medplatFormMaster.setFormType(FormType.valueOf(medplatFormConfigurationDto.getFormType()));
        // New forms start as SIMPLE; updateFormBuilderTypeToAdvanced and a successful
        // executeMigrationsByForm switch them to ADVANCED.
        medplatFormMaster.setBuilderType(FormBuilderType.SIMPLE);
        this.medplatFormMasterRepository.save(medplatFormMaster);
        return 1;
    }

    /**
     * Overwrites the editable master fields from the DTO; form code, current version and builder
     * type are left as they are. State is copied as given, so a null state in the DTO is written
     * as null.
     */
    @Override
    public void updateMedplatFormConfiguration(
            MedplatFormConfigurationDto medplatFormConfigurationDto) {
        MedplatFormMaster medplatFormMaster = medplatFormMasterRepository
                .findById(medplatFormConfigurationDto.getFormMasterUuid()).orElse(null);
        if (medplatFormMaster == null) {
            throw new MedplatFormUserException("Form master does not exist");
        } else {
            medplatFormMaster.setFormName(medplatFormConfigurationDto.getFormName());
            medplatFormMaster.setMenuConfigId(medplatFormConfigurationDto.getMenuConfigId());
            medplatFormMaster.setState(medplatFormConfigurationDto.getState());
            medplatFormMaster.setDescription(medplatFormConfigurationDto.getDescription());
            medplatFormMaster
                    .setIsSeparateFeature(medplatFormConfigurationDto.getIsSeparateFeature());
            medplatFormMaster.setFormType(FormType.valueOf(medplatFormConfigurationDto.getFormType()));
            this.medplatFormMasterRepository.save(medplatFormMaster);
        }
    }
    /**
     * Switches the builder type to ADVANCED; no method in this class sets it back to SIMPLE after
     * creation.
     */
    @Override
    public void updateFormBuilderTypeToAdvanced(UUID formMasterUuid) {
        MedplatFormMaster medplatFormMaster = medplatFormMasterRepository
                .findById(formMasterUuid).orElse(null);
        if (medplatFormMaster == null) {
            throw new MedplatFormUserException("Form master does not exist");
        } else {
            medplatFormMaster.setBuilderType(FormBuilderType.ADVANCED);
            this.medplatFormMasterRepository.save(medplatFormMaster);
        }
    }
    /**
     * Copies a form under a new UUID and the new DTO's code: first the master, with form type and
     * builder type taken from the original, then, for each of versions "1" and "DRAFT", a version
     * history cloned from originalVersion together with that version's queries, document links and
     * route graphs. Both new versions start with identical content, and no error state is copied
     * onto them.
     */
    @Override
    public void duplicateMedplatFormConfiguration(MedplatFormConfigurationDto newFormDto,
            UUID originalFormUuid, String originalVersion) {
        MedplatFormMaster originalForm =
                medplatFormMasterRepository.findById(originalFormUuid).orElse(null);
        UUID newFormUuid = UUID.randomUUID();
        MedplatFormMaster newFormMaster = new MedplatFormMaster();
        newFormMaster.setUuid(newFormUuid);
        newFormMaster.setFormName(newFormDto.getFormName());
        newFormMaster.setFormCode(newFormDto.getFormCode());
        newFormMaster.setDescription(newFormDto.getDescription());
        newFormMaster.setMenuConfigId(newFormDto.getMenuConfigId());
        newFormMaster.setState(State.ACTIVE);
        newFormMaster.setIsSeparateFeature(newFormDto.getIsSeparateFeature());
        // The copy points at its DRAFT, as saveMedplatFormConfiguration leaves a new form.
        newFormMaster.setCurrentVersion("DRAFT");
        newFormMaster.setFormType(originalForm.getFormType());
        newFormMaster.setBuilderType(originalForm.getBuilderType());
        medplatFormMasterRepository.save(newFormMaster);
        String[] versions = {"1", "DRAFT"};
        // All source rows are read once before the loop and reused for both target versions; the
        // original version must exist, as its UUID is read without a check.
        MedplatFormVersionHistory originalVersionHistory = this.medplatFormVersionHistoryRepository
                .retrieveMedplatForm(originalFormUuid, originalVersion);
        List<MedplatFormQueryMaster> originalQueries =
                medplatFormQueryMasterRepository.findByFormMasterUuidAndVersion(originalFormUuid,
                        originalVersion);
        List<MedplatFormDocumentRel> originalDocumentRels = documentRelRepository
                .findByVersionReferenceUUID(originalVersionHistory.getUuid());
        List<MedplatFormRouteGraphMaster> originalMedplatFormRouteGraphMasters =
                medplatFormRouteGraphMasterRepository
                        .findBySourceVersionHistoryUUID(originalVersionHistory.getUuid());
        // Each pass creates a history row with a fresh UUID and hands that UUID and the version
        // name to the mappers that build the copied queries, links and routes.
        for (String version : versions) {
            MedplatFormVersionHistory newHistory = new MedplatFormVersionHistory();
            newHistory.setUuid(UUID.randomUUID());
            newHistory.setFormMasterUuid(newFormUuid);
            newHistory.setVersion(version);
            newHistory.setTemplateConfig(originalVersionHistory.getTemplateConfig());
            newHistory.setMobileTemplateConfig(originalVersionHistory.getMobileTemplateConfig());
            newHistory.setFieldConfig(originalVersionHistory.getFieldConfig());
            newHistory.setFormObject(originalVersionHistory.getFormObject());
            newHistory.setTemplateCss(originalVersionHistory.getTemplateCss());
            newHistory.setFormVm(originalVersionHistory.getFormVm());
            newHistory.setFormAPI(originalVersionHistory.getFormAPI());
            newHistory.setOfflineSettings(originalVersionHistory.getOfflineSettings());
            newHistory.setExecutionSequence(originalVersionHistory.getExecutionSequence());
            newHistory.setQueryConfig(originalVersionHistory.getQueryConfig());
            newHistory.setPageParams(originalVersionHistory.getPageParams());
            newHistory.setListValueFieldKeys(originalVersionHistory.getListValueFieldKeys());
            newHistory.setVersionDescription(originalVersionHistory.getVersionDescription());
            newHistory.setReturnObject(originalVersionHistory.getReturnObject());
            medplatFormVersionHistoryRepository.save(newHistory);
            medplatFormQueryMasterRepository
                    .saveAll(MedplatFormConfiguratorMapper
                            .convertMedplatFormQueryMasterFromNewFormMasterUUIDAndVersionHistoryUUIDAndVersion(
                                    originalQueries, newFormUuid, newHistory.getUuid(), version));
            documentRelRepository.saveAll(MedplatFormDocumentMapper
                    .duplicateRelWithNewVersion(originalDocumentRels, newHistory.getUuid()));
            // The new form code is passed along with the history UUID so the copied route rows are
            // keyed to the copy's code.
            medplatFormRouteGraphMasterRepository.saveAll(MedplatFormRouteGraphMapper
                    .createRouteGraphWithNewVersionHistoryUUIDAndSourceFormCode(
                            originalMedplatFormRouteGraphMasters, newHistory.getUuid(),
                            newFormDto.getFormCode()));
        }
    }
    /**
     * Moves the master's current-version pointer to the DTO's version; the version is not checked
     * against the stored version histories.
     */
    @Override
    public void updateMedplatFormVersion(
            MedplatFormConfigurationDto medplatFormConfigurationDto) {
        MedplatFormMaster medplatFormMaster = medplatFormMasterRepository
                .findById(medplatFormConfigurationDto.getFormMasterUuid()).orElse(null);
        if (medplatFormMaster == null) {
            throw new MedplatFormUserException("Form master does not exist");
        } else {
            medplatFormMaster.setCurrentVersion(medplatFormConfigurationDto.getVersion());
            this.medplatFormMasterRepository.save(medplatFormMaster);
        }
    }

    /**
     * Returns the stored config JSON of a version with fresh validation results written into its
     * medplatFormMasterDto node. A blank config, or one without that node, comes back untouched.
     * Otherwise the validator runs on the stored version history and its queries, previously saved
     * route errors are merged in, and hasError and errorDescription are set on both the entity and
     * the returned JSON.
     */
    @Override
    public String getMedplatFormConfigByUuidAndVersion(UUID uuid, String version) {
        String formConfig = medplatFormMasterRepository.getMedplatFormConfigByUuidAndVersion(uuid, version);
        try {
            if (formConfig == null || formConfig.trim().isEmpty()) {
                return formConfig;
            }
            // The root must be a JSON object and medplatFormMasterDto, when present, an object
            // too; other shapes fail the casts with ClassCastException, which the
            // JsonProcessingException handler does not catch.
            ObjectNode rootNode = (ObjectNode) objectMapper.readTree(formConfig);
            ObjectNode masterDtoNode = (ObjectNode) rootNode.get("medplatFormMasterDto");
            if (masterDtoNode == null || masterDtoNode.isNull()) {
                return formConfig;
            }
            // A version history row must exist for this UUID and version, since its fields are
            // read without a null check.
            MedplatFormVersionHistory medplatFormVersionHistory =
                    medplatFormVersionHistoryRepository.retrieveMedplatForm(uuid, version);
            MedplatFormConfigurationDto validationDto = new MedplatFormConfigurationDto();
            validationDto.setFormMasterUuid(medplatFormVersionHistory.getFormMasterUuid());
            validationDto.setVersionHistoryUuid(medplatFormVersionHistory.getUuid());
            validationDto.setVersion(medplatFormVersionHistory.getVersion());
            validationDto.setFieldConfig(medplatFormVersionHistory.getFieldConfig());
            validationDto.setFormVm(medplatFormVersionHistory.getFormVm());
            validationDto.setFormObject(medplatFormVersionHistory.getFormObject());
            validationDto.setExecutionSequence(medplatFormVersionHistory.getExecutionSequence());
            validationDto.setFormApi(medplatFormVersionHistory.getFormAPI());
            // The form type is taken from the JSON node's formType text, or null when the node has
            // none.
            validationDto.setFormType(masterDtoNode.path("formType").asText(null));
            List<MedplatFormQueryMaster> formQueries =
                    medplatFormQueryMasterRepository.findByVersionHistoryUuidAndOptionalQueryType(
                            medplatFormVersionHistory.getUuid(),
                            null);
            validationDto.setFormQueries(formQueries);

            ValidationResponse response =
                    formConfigValidationService.validateFormConfig(validationDto);
            JsonNode prevResponse = null;
            if (medplatFormVersionHistory.getErrorDescription() != null) {
                prevResponse =
                        objectMapper.readTree(medplatFormVersionHistory.getErrorDescription());
            }
            // Route errors saved by an earlier run are appended to the fresh ones per route key.
            // With stored {"R1":["a"]} and new {"R1":["b"]}, R1 ends as ["b","a"]; a key present
            // only in the stored JSON is added as it stands.
            if (prevResponse != null && prevResponse.has("routeErrors")) {
                JsonNode prevRouteErrorsNode = prevResponse.get("routeErrors");
                if (prevRouteErrorsNode != null && !prevRouteErrorsNode.isEmpty()) {
                    if (response.getRouteErrors() == null) {
                        response.setRouteErrors(new HashMap<>());
                    }
                    Iterator<Map.Entry<String, JsonNode>> fields =
                            prevRouteErrorsNode.fields();
                    while (fields.hasNext()) {
                        Map.Entry<String, JsonNode> entry = fields.next();
                        String routeKey = entry.getKey();
                        JsonNode errorsArray = entry.getValue();
                        List<String> errors = new ArrayList<>();
                        for (JsonNode errorNode : errorsArray) {
                            errors.add(errorNode.asText());
                        }
                        response.getRouteErrors()
                                .computeIfAbsent(routeKey, k -> new ArrayList<>()).addAll(errors);
                    }
                }
            }
            // When errors remain, the whole response, merged route errors included, is serialised
            // into both the entity and the returned JSON; otherwise both are cleared.
            boolean hasError = response.isHasErrors();
            medplatFormVersionHistory.setHasError(hasError);
            if (hasError) {
                String errorJson = objectMapper.writeValueAsString(response);
                medplatFormVersionHistory.setErrorDescription(errorJson);
                masterDtoNode.put("hasError", true);
                masterDtoNode.put("errorDescription", errorJson);
            } else {
                medplatFormVersionHistory.setErrorDescription(null);
                masterDtoNode.put("hasError", false);
                masterDtoNode.putNull("errorDescription");
            }
            return objectMapper.writeValueAsString(rootNode);
        } catch (JsonProcessingException e) {
            // Parse or write failures surface as an unchecked exception naming the form UUID.
            throw new RuntimeException("Invalid JSON for form " + uuid, e);
        }
    }

    /**
     * Publishes the DRAFT as the next numbered version: reads the highest stored version, adds
     * one, and copies the draft's config and its queries under a new history UUID, plus the
     * document links and route graphs of the version history named in the DTO. Returns the new
     * number, e.g. 4 when the highest is "3", or -1 with nothing written when
     * findMaxVersionByFormMasterUuid returns null.
     */
    @Override
    public Integer saveMedplatFormConfigurationStable(
            MedplatFormConfigurationDto medplatFormConfigurationDto) {
        int newVersion = -1;
        String latestVersion = medplatFormVersionHistoryRepository.
                findMaxVersionByFormMasterUuid(medplatFormConfigurationDto.getFormMasterUuid());
        MedplatFormVersionHistory medplatFormVersionHistory =
                medplatFormVersionHistoryRepository.retrieveMedplatForm(
                        medplatFormConfigurationDto.getFormMasterUuid(), "DRAFT");
        if (latestVersion != null) {
            // The stored maximum must parse as an integer, or NumberFormatException is thrown
            // before anything is saved.
            newVersion = Integer.parseInt(latestVersion) + 1;
            UUID newUUID = UUID.randomUUID();
            MedplatFormVersionHistory medplatFormVersionHistoryNew = new MedplatFormVersionHistory();
            medplatFormVersionHistoryNew.setUuid(newUUID);
            medplatFormVersionHistoryNew
                    .setFormMasterUuid(medplatFormVersionHistory.getFormMasterUuid());
            medplatFormVersionHistoryNew
                    .setTemplateConfig(medplatFormVersionHistory.getTemplateConfig());
            medplatFormVersionHistoryNew
                    .setMobileTemplateConfig(medplatFormVersionHistory.getMobileTemplateConfig());
            medplatFormVersionHistoryNew.setFieldConfig(medplatFormVersionHistory.getFieldConfig());
            medplatFormVersionHistoryNew.setVersion(Integer.toString(newVersion));
            medplatFormVersionHistoryNew.setFormObject(medplatFormVersionHistory.getFormObject());
            medplatFormVersionHistoryNew.setTemplateCss(medplatFormVersionHistory.getTemplateCss());
            medplatFormVersionHistoryNew.setFormVm(medplatFormVersionHistory.getFormVm());
            medplatFormVersionHistoryNew.setFormAPI(medplatFormVersionHistory.getFormAPI());
            medplatFormVersionHistoryNew
                    .setOfflineSettings(medplatFormVersionHistory.getOfflineSettings());
            medplatFormVersionHistoryNew
                    .setExecutionSequence(medplatFormVersionHistory.getExecutionSequence());
            medplatFormVersionHistoryNew.setQueryConfig(medplatFormVersionHistory.getQueryConfig());
            medplatFormVersionHistoryNew
                    .setMobileTemplateConfig(medplatFormVersionHistory.getMobileTemplateConfig());
            medplatFormVersionHistoryNew.setPageParams(medplatFormVersionHistory.getPageParams());
            medplatFormVersionHistoryNew
                    .setListValueFieldKeys(medplatFormVersionHistory.getListValueFieldKeys());
            // The version description comes from the caller's DTO, not from the draft.
            medplatFormVersionHistoryNew
                    .setVersionDescription(medplatFormConfigurationDto.getVersionDescription());
            medplatFormVersionHistoryNew.setReturnObject(medplatFormVersionHistory.getReturnObject());
            medplatFormVersionHistoryRepository.save(medplatFormVersionHistoryNew);
            // Queries are copied one type at a time for FORM_QUERY, FORM_BACKEND, FORM_VALIDATION,
            // FORM_MOBILE_QUERY and FORM_ACTION_QUERY; a draft query of any other type is not
            // carried into the new version.
            List<MedplatFormQueryMaster> medplatFormQueryMasters = this.medplatFormQueryMasterRepository
                    .findByFormMasterUuidAndVersionAndQueryType(
                            medplatFormConfigurationDto.getFormMasterUuid(), "DRAFT",
                            FormQueryType.FORM_QUERY);
            List<MedplatFormQueryMaster> newMedplatFormQueryMasters = MedplatFormConfiguratorMapper
                    .convertMedplatFormQueryMasterFromNewVersionHistoryUUIDAndVersion(
                            medplatFormQueryMasters, newUUID, Integer.toString(newVersion));
            this.medplatFormQueryMasterRepository.saveAll(newMedplatFormQueryMasters);
            List<MedplatFormQueryMaster> medplatFormBackendQueryMasters = this.medplatFormQueryMasterRepository
                    .findByFormMasterUuidAndVersionAndQueryType(
                            medplatFormConfigurationDto.getFormMasterUuid(), "DRAFT",
                            FormQueryType.FORM_BACKEND);
            List<MedplatFormQueryMaster> newMedplatFormBackendQueryMasters = MedplatFormConfiguratorMapper
                    .convertMedplatFormQueryMasterFromNewVersionHistoryUUIDAndVersion(
                            medplatFormBackendQueryMasters, newUUID, Integer.toString(newVersion));
            this.medplatFormQueryMasterRepository.saveAll(newMedplatFormBackendQueryMasters);
            List<MedplatFormQueryMaster> medplatFormBackendValidationQueryMasters =
                    this.medplatFormQueryMasterRepository
                            .findByFormMasterUuidAndVersionAndQueryType(
                                    medplatFormConfigurationDto.getFormMasterUuid(), "DRAFT",
                                    FormQueryType.FORM_VALIDATION);
            List<MedplatFormQueryMaster> newMedplatFormBackendValidationQueryMasters =
                    MedplatFormConfiguratorMapper
                            .convertMedplatFormQueryMasterFromNewVersionHistoryUUIDAndVersion(
                                    medplatFormBackendValidationQueryMasters, newUUID,
                                    Integer.toString(newVersion));
            this.medplatFormQueryMasterRepository
                    .saveAll(newMedplatFormBackendValidationQueryMasters);
            List<MedplatFormQueryMaster> medplatFormMobileQueryMasters = this.medplatFormQueryMasterRepository
                    .findByFormMasterUuidAndVersionAndQueryType(
                            medplatFormConfigurationDto.getFormMasterUuid(), "DRAFT",
                            FormQueryType.FORM_MOBILE_QUERY);
            List<MedplatFormQueryMaster> newMedplatFormMobileQueryMasters = MedplatFormConfiguratorMapper
                    .convertMedplatFormQueryMasterFromNewVersionHistoryUUIDAndVersion(
                            medplatFormMobileQueryMasters, newUUID, Integer.toString(newVersion));
            this.medplatFormQueryMasterRepository.saveAll(newMedplatFormMobileQueryMasters);
            List<MedplatFormQueryMaster> medplatFormActionQueryMasters =
                    this.medplatFormQueryMasterRepository
                            .findByFormMasterUuidAndVersionAndQueryType(
                                    medplatFormConfigurationDto.getFormMasterUuid(), "DRAFT",
                                    FormQueryType.FORM_ACTION_QUERY);
            List<MedplatFormQueryMaster> newMedplatFormActionQueryMasters = MedplatFormConfiguratorMapper
                    .convertMedplatFormQueryMasterFromNewVersionHistoryUUIDAndVersion(
                            medplatFormActionQueryMasters, newUUID, Integer.toString(newVersion));
            this.medplatFormQueryMasterRepository.saveAll(newMedplatFormActionQueryMasters);
            // Document links and route graphs are read by the DTO's versionHistoryUuid, not by the
            // draft row looked up above, so whatever history the caller names is the one whose
            // links and routes are copied.
            List<MedplatFormDocumentRel> medplatFormDocumentRels =
                    documentRelRepository.findByVersionReferenceUUID(
                            medplatFormConfigurationDto.getVersionHistoryUuid());
            List<MedplatFormDocumentRel> newMedplatFormDocumentRels = MedplatFormDocumentMapper
                    .duplicateRelWithNewVersion(medplatFormDocumentRels, newUUID);
            documentRelRepository.saveAll(newMedplatFormDocumentRels);
            List<MedplatFormRouteGraphMaster> medplatFormRouteGraphMasterList =
                    this.medplatFormRouteGraphMasterRepository.findBySourceVersionHistoryUUID(
                            medplatFormConfigurationDto.getVersionHistoryUuid());
            List<MedplatFormRouteGraphMaster> newMedplatFormRouteGraphMasters =
                    MedplatFormRouteGraphMapper
                            .createRouteGraphWithNewVersionHistoryUUID(medplatFormRouteGraphMasterList, newUUID);
            medplatFormRouteGraphMasterRepository.saveAll(newMedplatFormRouteGraphMasters);
        }
        return newVersion;
    }

    /**
     * Saves one section of the DRAFT config, chosen by field, then refreshes the tables attached
     * to the version. The master's current version is copied into the DTO first, though the
     * section update itself targets the DRAFT row. JSON errors from the field-config checks become
     * a 500 system exception.
     */
    @Override
    public void updateMedplatFormVersionHistoryByField(
            MedplatFormConfigurationDto medplatFormConfigurationDto, String field) {
        MedplatFormMaster medplatFormMaster = medplatFormMasterRepository
                .findById(medplatFormConfigurationDto.getFormMasterUuid()).orElse(null);
        if (medplatFormMaster == null) {
            throw new MedplatFormUserException("Form master does not exist");
        }
        medplatFormConfigurationDto.setVersion(medplatFormMaster.getCurrentVersion());
        try {
            saveOrUpdateMedplatFormVersionHistory(medplatFormConfigurationDto, field);
        } catch (JsonProcessingException e) {
            throw new MedplatFormSystemException("Could not update form configuration",
                    HttpStatus.INTERNAL_SERVER_ERROR, e);
        }
        // Runs after the section has been applied and validated, using the version history UUID
        // the caller put in the DTO.
        this.formTableExtractionService.updateTablesAttachedForVersion(
                medplatFormConfigurationDto.getVersionHistoryUuid());
    }

    @Override
    public String getMedplatFormConfigByUuidForEdit(UUID uuid) {
        return medplatFormMasterRepository.getMedplatFormConfigByUuidForEdit(uuid);
    }

    /**
     * The repository call receives the full standard field list along with the form code and
     * version.
     */
    @Override
    public String getMedplatFormConfigByFormCode(String formCode, String version) {
        List<MedplatFormStandardFieldMaster> medplatFormStandardFieldMasters =
                standardFieldRepository.findAll();
        return medplatFormMasterRepository.getMedplatFormConfigByFormCode(formCode, version,
                medplatFormStandardFieldMasters);
    }

    @Override
    public List<MedplatFormMasterDto> getMedplatForms(Integer menuConfigId, Boolean showInactives) {
        return medplatFormMasterRepository.getMedplatForms(menuConfigId, showInactives);
    }

    @Override
    public MedplatFormMasterDto getMedplatFormByUuid(UUID uuid) {
        return medplatFormMasterRepository.getMedplatFormByUuid(uuid);
    }

    @Override
    public String getMedplatFormConfigByUuid(UUID uuid) {
        return medplatFormMasterRepository.getMedplatFormConfigByUuid(uuid);
    }

    @Override
    public String getMedplatConfigsByMenuConfigId(Integer menuConfigId) {
        return medplatFormMasterRepository.getMedplatConfigsByMenuConfigId(menuConfigId);
    }




    /**
     * Checks a query by running it through the table service after substituting its parameters
     * into the text; any failure becomes the user error "Query is not valid" without the original
     * cause. Parameter values are turned into JSON trees first, e.g. {"id": 5} gives a numeric
     * node 5 for ConstantUtil.replaceParameterInQuery. A null query returns true without running
     * anything, and true is the only value returned.
     */
    @Override
    public Boolean validateWebQuery(QueryWithSQLDto querySQLDto) {
        Map<String, JsonNode> parameterMap = new LinkedHashMap<>();
        ObjectMapper objectMapper = new ObjectMapper();
        if (querySQLDto.getQuery() != null) {
            String query = querySQLDto.getQuery();
            if (!CollectionUtils.isEmpty(querySQLDto.getParameters())) {
                for (Map.Entry<String, Object> updateEntry : querySQLDto.getParameters().entrySet()) {
                    String key = updateEntry.getKey();
                    Object value = updateEntry.getValue();
                    parameterMap.put(key, objectMapper.valueToTree(value));
                }
                query = ConstantUtil.replaceParameterInQuery(query, parameterMap);
            }
            try {
                tableService.executeQuery(query);
            } catch (Exception e) {
                throw new MedplatFormUserException("Query is not valid");
            }
        }
        return true;
    }

    @Override
    public List<MedplatFormQueryMaster> getAllFormQueries(UUID versionHistoryUUID,
            FormQueryType queryType) {
        return medplatFormQueryMasterRepository
                .findByVersionHistoryUuidAndOptionalQueryType(versionHistoryUUID, queryType);
    }

    /**
     * Replaces a version's queries of one type with the given list, then re-validates the version.
     * For FORM_ACTION_QUERY and FORM_VALIDATION only stored rows whose code matches an incoming
     * query are deleted, so other codes of those types remain; for every other type all stored
     * rows of that type are deleted first.
     */
    @Override
    public void saveFormQueries(List<MedplatFormQueryMasterDto> medplatFormQueryMasterDtos,
            UUID versionHistoryUUID, FormQueryType queryType) {
        List<MedplatFormQueryMaster> medplatFormQueryMasters =
                MedplatFormConfiguratorMapper.convertMedplatFormQueryMasterDtoToMedplatFormQueryMaster(
                        medplatFormQueryMasterDtos);
        // queryType must be non-null, since equals is called on it.
        if (queryType.equals(FormQueryType.FORM_ACTION_QUERY) || queryType.equals(FormQueryType.FORM_VALIDATION)) {
            medplatFormQueryMasters.forEach(query -> {
                MedplatFormQueryMaster medplatFormQueryMasterOld =
                        medplatFormQueryMasterRepository
                                .findByFormVersionHistoryUuidAndQueryCodeAndQueryType(
                                        versionHistoryUUID, query.getQueryCode(), queryType);
                if (Objects.nonNull(medplatFormQueryMasterOld)) {
                    medplatFormQueryMasterRepository.delete(medplatFormQueryMasterOld);
                }
            });
        } else {
            this.medplatFormQueryMasterRepository.deleteAll(this.medplatFormQueryMasterRepository
                    .findByVersionHistoryUuidAndOptionalQueryType(versionHistoryUUID, queryType));
        }
        // Hibernate's flush runs inserts before deletes, so without this flush the replacement
        // rows would be inserted while the old rows still exist.
        this.medplatFormQueryMasterRepository.flush();
        this.medplatFormQueryMasterRepository.saveAll(medplatFormQueryMasters);
        // Query changes feed into validation, so the version's error state is recomputed after the
        // save.
        validateAndUpdateErrors(versionHistoryUUID);
    }

    /**
     * Runs the stored queries named by code in each DTO, in ascending sequence order, and returns
     * one result DTO per input in that order. Each query's text is found by version history and
     * code, its params are filled from the caller's values and the current user id, then
     * FORM_ACTION_QUERY rows run as updates with a null result and other types run as selects
     * whose rows become the result. The first unknown code or failing query throws and ends the
     * batch.
     */
    @Override
    public List<QueryWithSQLDto> executeForFormConfigurator(List<QueryWithSQLDto> queryDtos,
            boolean isSecure) {
        // Sorts the caller's list in place by sequence before anything runs.
        queryDtos.sort(Comparator.comparing(QueryWithSQLDto::getSequence));
        List<QueryWithSQLDto> resultQueryDtos = new LinkedList<>();
        queryDtos.stream().map(queryDto -> {
            MedplatFormQueryMaster medplatFormQueryMaster =
                    medplatFormQueryMasterRepository.findByFormVersionHistoryUuidAndQueryCode(
                            queryDto.getVersionHistoryUUID(), queryDto.getCode());
            QueryWithSQLDto queryResultDto = new QueryWithSQLDto();
            queryResultDto.setCode(queryDto.getCode());
            queryResultDto.setSequence(queryDto.getSequence());
            queryResultDto.setVersionHistoryUUID(queryDto.getVersionHistoryUUID());
            // Throws for a missing query or code before any SQL runs, and also when isSecure is
            // false for a found query.
            checkIsSecureForFormConfigurator(isSecure, queryDto, medplatFormQueryMaster);
            Integer userId = this.user.getId();
            // The stored query text and param definitions are combined with the request parameters
            // and user id; the same request parameters are passed again to the table service call
            // below.
            String replacedQuery = ConstantUtil.replaceParamWithValue(medplatFormQueryMaster.getQuery(),
                    medplatFormQueryMaster.getParams(), queryDto.getParameters(), userId);
            if (medplatFormQueryMaster.getQueryType().equals(FormQueryType.FORM_ACTION_QUERY)) {
                try {
                    tableService.executeUpdateQuery(replacedQuery, queryDto.getParameters());
                    queryResultDto.setResult(null);
                } catch (Exception e) {
                    // On failure the query code and substituted SQL are printed and returned in
                    // the user error message; the original exception is not attached.
                    System.out.println("Exception In Query");
                    String queryWithCode = "Query Code : " + queryDto.getCode() + "\nQuery : " + replacedQuery + " \n ";
                    System.out.println(queryWithCode);
                    throw new MedplatFormUserException(queryWithCode);
                }
            } else {
                try {
                    List<LinkedHashMap<String, Object>> executeQuery = tableService
                            .execute(replacedQuery, queryDto.getParameters());
                    queryResultDto.setResult(executeQuery);
                } catch (Exception e) {
                    System.out.println("Exception In Query");
                    String queryWithCode = "Query Code : " + queryDto.getCode() + "\nQuery : " + replacedQuery + " \n ";
                    System.out.println(queryWithCode);
                    throw new MedplatFormUserException(queryWithCode);
                }
            }
            return queryResultDto;
        }).forEach(resultQueryDtos::add);
        return resultQueryDtos;
    }

    /**
     * Discards draft edits by copying every config section of the given stable version onto the
     * DRAFT row and replacing the draft's queries with copies of that version's queries. Both rows
     * must exist, or a user error is thrown before anything changes. Document links and route
     * graphs of the draft are left as they are, and the draft's error state is not recomputed
     * here.
     */
    @Override
    public void resetDraftConfig(UUID formMasterUUID, String version) {
        MedplatFormVersionHistory medplatFormVersionHistoryDraft =
                medplatFormVersionHistoryRepository.retrieveMedplatForm(formMasterUUID, "DRAFT");
        if (medplatFormVersionHistoryDraft == null) {
            throw new MedplatFormUserException("Draft version of form does not exist");
        }

        MedplatFormVersionHistory medplatFormVersionHistoryStable =
                medplatFormVersionHistoryRepository.retrieveMedplatForm(formMasterUUID, version);
        if (medplatFormVersionHistoryStable == null) {
            throw new MedplatFormUserException("Given stable version of form does not exist");
        }

        Integer userId = this.user.getId();
        medplatFormVersionHistoryDraft
                .setFormObject(medplatFormVersionHistoryStable.getFormObject());
        medplatFormVersionHistoryDraft.setFormVm(medplatFormVersionHistoryStable.getFormVm());
        medplatFormVersionHistoryDraft.setFormAPI(medplatFormVersionHistoryStable.getFormAPI());
        medplatFormVersionHistoryDraft
                .setFieldConfig(medplatFormVersionHistoryStable.getFieldConfig());
        medplatFormVersionHistoryDraft.setPageParams(medplatFormVersionHistoryStable.getPageParams());
        medplatFormVersionHistoryDraft
                .setExecutionSequence(medplatFormVersionHistoryStable.getExecutionSequence());
        medplatFormVersionHistoryDraft
                .setTemplateConfig(medplatFormVersionHistoryStable.getTemplateConfig());
        medplatFormVersionHistoryDraft.setMobileTemplateConfig(
                medplatFormVersionHistoryStable.getMobileTemplateConfig());
        medplatFormVersionHistoryDraft.setQueryConfig(medplatFormVersionHistoryStable.getQueryConfig());
        medplatFormVersionHistoryDraft.setTemplateCss(medplatFormVersionHistoryStable.getTemplateCss());
        medplatFormVersionHistoryDraft
                .setListValueFieldKeys(medplatFormVersionHistoryStable.getListValueFieldKeys());
        medplatFormVersionHistoryDraft.setReturnObject(medplatFormVersionHistoryStable.getReturnObject());
        medplatFormVersionHistoryDraft
                .setOfflineSettings(medplatFormVersionHistoryStable.getOfflineSettings());
        medplatFormVersionHistoryDraft.setModifiedBy(userId);
        medplatFormVersionHistoryDraft.setModifiedOn(new Date());
        medplatFormVersionHistoryRepository.save(medplatFormVersionHistoryDraft);
        List<MedplatFormQueryMaster> medplatFormQueryMastersDraft =
                medplatFormQueryMasterRepository.findByFormMasterUuidAndVersion(formMasterUUID, "DRAFT");
        medplatFormQueryMasterRepository.deleteAll(medplatFormQueryMastersDraft);
        // The deletes are flushed before the copies are inserted, because Hibernate would
        // otherwise issue the inserts first within one flush.
        medplatFormQueryMasterRepository.flush();
        List<MedplatFormQueryMaster> medplatFormQueryMastersStable = medplatFormQueryMasterRepository
                .findByFormMasterUuidAndVersion(formMasterUUID, version);
        // The copies are keyed to the draft's history UUID and version "DRAFT"; queries of every
        // type in the stable version are copied.
        List<MedplatFormQueryMaster> newMedplatFormQueryMastersDraft =
                MedplatFormConfiguratorMapper
                        .convertMedplatFormQueryMasterFromNewVersionHistoryUUIDAndVersion(
                                medplatFormQueryMastersStable, medplatFormVersionHistoryDraft.getUuid(),
                                "DRAFT");
        this.medplatFormQueryMasterRepository.saveAll(newMedplatFormQueryMastersDraft);
    }

    /**
     * Creates or overwrites the version history for the DTO's master and current version with
     * starter content: the DTO's field config and page params, empty list value keys, and fixed
     * default JSON for the form object, view model and execution sequence. The version argument is
     * used only when no row is found, so callers set currentVersion to the same value. An existing
     * row found by the lookup has those three sections reset to the defaults.
     */
    private MedplatFormVersionHistory saveOrUpdateMedplatFormVersionHistoryByGivenVersion(
            MedplatFormConfigurationDto medplatFormConfigurationDto, String version) {
        MedplatFormVersionHistory medplatFormVersionHistory =
                medplatFormVersionHistoryRepository.retrieveMedplatForm(
                        medplatFormConfigurationDto.getFormMasterUuid(),
                        medplatFormConfigurationDto.getCurrentVersion());
        if (medplatFormVersionHistory == null) {
            medplatFormVersionHistory = new MedplatFormVersionHistory();
            medplatFormVersionHistory.setUuid(UUID.randomUUID());
            medplatFormVersionHistory.setVersion(version);
        }

        medplatFormVersionHistory
                .setFormMasterUuid(medplatFormConfigurationDto.getFormMasterUuid());
        medplatFormVersionHistory.setFieldConfig(medplatFormConfigurationDto.getFieldConfig());
        // The default form object, view model and execution sequence are stored verbatim without
        // parsing; the execution sequence entry refers to the __today__ variable declared in the
        // view model string.
        medplatFormVersionHistory.setFormObject(
                "[{\"id\":\"1e20cb7f-26e5-4b8c-89f7-d84966c81338\",\"title\":\"__formData__\",\"isArray\":false,\"nodes\":[{\"id\":\"925e56ac-4d60-c35e-44a3-a0978982011d\",\"title\":\"details\",\"label\":\"Details\",\"isArray\":false,\"nodes\":[],\"path\":\"__formData__.details\",\"indexAlias\":\"\"}],\"path\":\"__formData__\"},{\"id\":\"c3ac5c4d-55a4-4041-a05c-3deceff267b1\",\"title\":\"__infoData__\",\"isArray\":false,\"nodes\":[],\"path\":\"__infoData__\"}]");
        medplatFormVersionHistory.setFormVm(
                "[{\"value\":\"__today__\",\"type\":\"DATE\",\"bindTo\":\"__utilityData__\",\"setter\":true,\"setterMethodName\":\"set__today__\",\"setterMethodCode\":\"(() => {\\n\\treturn dayjs().startOf('day').valueOf();\\n})();\",\"hasSetterMethod\":true}]");
        medplatFormVersionHistory.setExecutionSequence(
                "[{\"id\":\"939261c6-c1e0-964b-f7fb-9a378259e928\",\"displayValue\":\"__today__\",\"value\":\"__today__\",\"type\":\"FORM_VARIABLE_SETTER\",\"config\":{\"continueIfFail\":true}}]");
        medplatFormVersionHistory.setPageParams(medplatFormConfigurationDto.getPageParams());
        medplatFormVersionHistory.setListValueFieldKeys("");
        medplatFormVersionHistoryRepository.save(medplatFormVersionHistory);
        return medplatFormVersionHistory;
    }

    /**
     * Applies one section of the DTO to the DRAFT version history, picked by field name, then
     * re-validates the draft. An unmatched field name changes nothing but still triggers
     * validation. The DRAFT row must exist, since it is used without a null check; no save is
     * called here, and validateAndUpdateErrors loads the row by UUID in the same transaction and
     * saves it.
     */
    private MedplatFormVersionHistory saveOrUpdateMedplatFormVersionHistory(
            MedplatFormConfigurationDto medplatFormConfigurationDto, String field) throws JsonProcessingException {
        MedplatFormVersionHistory medplatFormVersionHistory =
                medplatFormVersionHistoryRepository.retrieveMedplatForm(
                        medplatFormConfigurationDto.getFormMasterUuid(), "DRAFT");
        switch (field) {
            case "FIELD_CONFIG":
                medplatFormVersionHistory.setFieldConfig(medplatFormConfigurationDto.getFieldConfig());

                // Both checks read the field config just set on the entity, so they see the new
                // config rather than the stored one.
                boolean hasHospitalSelection = checkForHospitalFields(medplatFormVersionHistory);
                boolean hasSchoolRequiringGrants = checkForSchoolGrantRequirements(medplatFormVersionHistory);
                String listKeys = medplatFormConfigurationDto.getListValueFieldKeys();

                // Rebuilds the list-value keys: splits the DTO's comma list, trims, drops blanks
                // and duplicates while keeping order, then adds or removes infra_type and
                // school_grant_types to match the new fields. E.g. " a, b,,a" with a hospital
                // field and no school grant need gives "a,b,infra_type"; a null list with neither
                // gives an empty string.
                Set<String> keysSet = Arrays.stream(listKeys == null ? new String[0 ] : listKeys.split(","))
                                            .map(String::trim)
                                            .filter( k -> !k.isEmpty())
                                            .collect(Collectors.toCollection( LinkedHashSet::new ));

                if (hasHospitalSelection) {
                    keysSet.add("infra_type");
                } else {
                    keysSet.remove("infra_type");
                }

                if (hasSchoolRequiringGrants) {
                    keysSet.add("school_grant_types");
                } else {
                    keysSet.remove("school_grant_types");
                }
                listKeys = String.join(",", keysSet);
                medplatFormVersionHistory.setListValueFieldKeys(listKeys);
                break;
            case "FORM_VM":
                medplatFormVersionHistory.setFormVm(medplatFormConfigurationDto.getFormVm());
                // The view model is also synced into the global variable mapping of this history
                // UUID, so the mapping follows each FORM_VM save.
                globalVariableMappingService.syncFormGlobalVariableMapping(
                        medplatFormVersionHistory.getUuid(), medplatFormConfigurationDto.getFormVm());
                break;
            case "FORM_OBJECT":
                medplatFormVersionHistory.setFormObject(medplatFormConfigurationDto.getFormObject());
                break;
            case "FORM_TEMPLATE_CONFIG":
                medplatFormVersionHistory.setTemplateCss(medplatFormConfigurationDto.getTemplateCss());
                medplatFormVersionHistory
                        .setTemplateConfig(medplatFormConfigurationDto.getTemplateConfig());
                break;
            case "EXECUTION_SEQUENCE":
                medplatFormVersionHistory
                        .setExecutionSequence(medplatFormConfigurationDto.getExecutionSequence());
                break;
            case "FORM_QUERY_CONFIG":
                medplatFormVersionHistory.setQueryConfig(medplatFormConfigurationDto.getQueryConfig());
                break;
            case "MOBILE_TEMPLATE_CONFIG":
                medplatFormVersionHistory
                        .setMobileTemplateConfig(medplatFormConfigurationDto.getMobileTemplateConfig());
                break;
            case "PAGE_PARAMS":
                // PAGE_PARAMS writes offline settings too, so a page-params save also overwrites
                // them with the DTO's value, null included.
                medplatFormVersionHistory.setPageParams(medplatFormConfigurationDto.getPageParams());
                medplatFormVersionHistory
                        .setOfflineSettings(medplatFormConfigurationDto.getOfflineSettings());
                break;
            case "RETURN_OBJECT":
                medplatFormVersionHistory
                        .setReturnObject(medplatFormConfigurationDto.getReturnObject());
                break;
            case "FORM_API":
                medplatFormVersionHistory.setFormAPI(medplatFormConfigurationDto.getFormApi());
                break;
            case "OFFLINE_SETTINGS":
                medplatFormVersionHistory.setOfflineSettings(medplatFormConfigurationDto.getOfflineSettings());
                break;
        }
        // Every section save ends in validation, so the stored error state follows the latest
        // draft content.
        validateAndUpdateErrors(medplatFormVersionHistory.getUuid());
        return medplatFormVersionHistory;
    }

    /**
     * Upsert by master UUID and the DTO's version that writes template config, field config, page
     * params and list value keys. A newly created row gets a random UUID and the master UUID, but
     * its version field is not set by this method.
     */
    private MedplatFormVersionHistory saveOrUpdateMedplatFormVersionHistory(
            MedplatFormConfigurationDto medplatFormConfigurationDto) {
        MedplatFormVersionHistory medplatFormVersionHistory =
                medplatFormVersionHistoryRepository.retrieveMedplatForm(
                        medplatFormConfigurationDto.getFormMasterUuid(),
                        medplatFormConfigurationDto.getVersion());
        if (medplatFormVersionHistory == null) {
            medplatFormVersionHistory = new MedplatFormVersionHistory();
            medplatFormVersionHistory.setUuid(UUID.randomUUID());
        }

        medplatFormVersionHistory
                .setFormMasterUuid(medplatFormConfigurationDto.getFormMasterUuid());
        medplatFormVersionHistory
                .setTemplateConfig(medplatFormConfigurationDto.getTemplateConfig());
        medplatFormVersionHistory.setFieldConfig(medplatFormConfigurationDto.getFieldConfig());
        medplatFormVersionHistory.setPageParams(medplatFormConfigurationDto.getPageParams());
        medplatFormVersionHistory
                .setListValueFieldKeys(medplatFormConfigurationDto.getListValueFieldKeys());
        medplatFormVersionHistoryRepository.save(medplatFormVersionHistory);
        return medplatFormVersionHistory;
    }

    /**
     * Throws a not-found error unless a query row exists with both query text and a non-empty
     * code; for a found query, throws an authorisation error only when isSecure is false. A null
     * isSecure passes, because Boolean.FALSE.equals(null) is false.
     */
    private void checkIsSecureForFormConfigurator(Boolean isSecure, QueryWithSQLDto queryDto,
            MedplatFormQueryMaster medplatFormQueryMaster) {
        if (medplatFormQueryMaster != null && medplatFormQueryMaster.getQuery() != null && !medplatFormQueryMaster.getQueryCode().isEmpty()) {
            if (Boolean.FALSE.equals(isSecure)) {
                throw new MedplatFormSystemException("You are not authorised to access this resource");
            }
        } else {
            throw new MedplatFormSystemException(
                    "The resource with given code not found : " + queryDto.getCode());
        }
    }

    /**
     * Sends the query with the SQL_CONVERSION_PC prompt and returns the text found under
     * RESPONSE_KEY and then QUERY_KEY; the response must have that map shape, or the unchecked
     * casts and lookups fail at runtime.
     */
    @Override
    public String convertPostgreSQLToSQLLite(String query) {
        Map<String, Object> llmResponse = this.llmService.getLLMResponse(query,
                this.llmService.getLLMConstantsValue("SQL_CONVERSION_PC"));
        Map<String, Object> response = (Map<String, Object>) llmResponse
                .get(this.llmService.getLLMConstantsValue("RESPONSE_KEY"));
        return response.get(this.llmService.getLLMConstantsValue("QUERY_KEY")).toString();
    }

    /**
     * Sends the query with the QUERY_COLUMNS_PC prompt and flattens the answer into column names:
     * an entry whose attribute type equals the TABLE_ENUM constant expands to all columns of that
     * table from information_schema, and any other entry adds its own attribute name. Order
     * follows the answer, and duplicate names are kept.
     */
    @Override
    public List<String> returnColumnsQuery(String query) {
        Map<String, Object> llmResponse = this.llmService.getLLMResponse(query,
                this.llmService.getLLMConstantsValue("QUERY_COLUMNS_PC"));
        Map<String, Object> response = (Map<String, Object>) llmResponse
                .get(this.llmService.getLLMConstantsValue("RESPONSE_KEY"));
        List<Map<String, String>> queryColumns = (List<Map<String, String>>) response
                .get(this.llmService.getLLMConstantsValue("QUERY_COLUMNS_KEY"));
        List<String> ans = new ArrayList<>();
        queryColumns.forEach(queryColumn -> {
            if (queryColumn.get(this.llmService.getLLMConstantsValue("ATTRIBUTE_TYPE_KEY"))
                    .equals(this.llmService.getLLMConstantsValue("TABLE_ENUM"))) {
                List<String> l = getColumnNamesFromTableName(
                        queryColumn.get(this.llmService.getLLMConstantsValue("ATTRIBUTE_NAME_KEY")));
                ans.addAll(l);
            } else {
                ans.add(queryColumn.get(this.llmService.getLLMConstantsValue("ATTRIBUTE_NAME_KEY")));
            }
        });
        return ans;
    }

    /**
     * Same flow as returnColumnsQuery with the QUERY_COLUMNS_MOBILE_PC prompt, except that table
     * entries expand to the column keys recorded in mfa_entity_master instead of the database
     * schema.
     */
    @Override
    public List<String> returnColumnsQueryForMobile(String query) {
        Map<String, Object> llmResponse = this.llmService.getLLMResponse(query,
                this.llmService.getLLMConstantsValue("QUERY_COLUMNS_MOBILE_PC"));
        Map<String, Object> response = (Map<String, Object>) llmResponse
                .get(this.llmService.getLLMConstantsValue("RESPONSE_KEY"));
        List<Map<String, String>> queryColumns = (List<Map<String, String>>) response
                .get(this.llmService.getLLMConstantsValue("QUERY_COLUMNS_KEY"));
        List<String> ans = new ArrayList<>();
        queryColumns.forEach(queryColumn -> {
            if (queryColumn.get(this.llmService.getLLMConstantsValue("ATTRIBUTE_TYPE_KEY"))
                    .equals(this.llmService.getLLMConstantsValue("TABLE_ENUM"))) {
                List<String> l = getMobileColumnNamesFromMfaEntityMaster(
                        queryColumn.get(this.llmService.getLLMConstantsValue("ATTRIBUTE_NAME_KEY")));
                ans.addAll(l);
            } else {
                ans.add(queryColumn.get(this.llmService.getLLMConstantsValue("ATTRIBUTE_NAME_KEY")));
            }
        });
        return ans;
    }

    /**
     * Returns a table's columns in declared order from information_schema. The table name is bound
     * as a parameter, and there is no schema filter, so a name present in several schemas returns
     * the columns of each.
     */
    private List<String> getColumnNamesFromTableName(String tableName) {
        String query =
                "SELECT column_name FROM information_schema.columns WHERE table_name = :tableName"
                        + " ORDER BY ordinal_position;";
        NativeQuery<String> queryResult = sessionFactory.getCurrentSession().createNativeQuery(query);
        queryResult.setParameter("tableName", tableName);
        return queryResult.list();
    }

    /**
     * Lists the top-level keys of the column_info JSON stored for the table in mfa_entity_master;
     * json_object_keys yields one row per key, and several rows with the same table name add their
     * keys together. column_info must cast to a JSON object, or PostgreSQL raises an error.
     */
    private List<String> getMobileColumnNamesFromMfaEntityMaster(String tableName) {
        String query =
                "select json_object_keys(cast(mem.column_info as json)) as column_name from mfa_entity_master mem where mem.table_name = :tableName"
                        + " ;";
        NativeQuery<String> queryResult = sessionFactory.getCurrentSession().createNativeQuery(query);
        queryResult.setParameter("tableName", tableName);
        return queryResult.list();
    }
    /**
     * Sends the text with the QUERY_TO_REGEX_PC prompt and returns the value found under
     * RESPONSE_KEY and then REGEX_KEY.
     */
    @Override
    public String naturalLanguageToRegex(String query) {
        Map<String, Object> llmResponse = this.llmService.getLLMResponse(query,
                this.llmService.getLLMConstantsValue("QUERY_TO_REGEX_PC"));
        Map<String, Object> response = (Map<String, Object>) llmResponse
                .get(this.llmService.getLLMConstantsValue("RESPONSE_KEY"));
        return response.get(this.llmService.getLLMConstantsValue("REGEX_KEY")).toString();
    }

    /**
     * Deletes each listed query matched by version history UUID, code and type; entries with no
     * match are skipped. The type string must name a FormQueryType constant, or valueOf throws.
     * Unlike saveFormQueries, the version is not re-validated here.
     */
    @Override
    public void deleteFormQueries(List<MedplatFormQueryMasterDto> medplatFormQueryMasterDtos) {
        medplatFormQueryMasterDtos.forEach(query -> {
            MedplatFormQueryMaster medplatFormQueryMasterOld =
                    medplatFormQueryMasterRepository
                            .findByFormVersionHistoryUuidAndQueryCodeAndQueryType(
                                    query.getFormVersionHistoryUuid(), query.getQueryCode(), FormQueryType.valueOf(query.getQueryType()));
            if (Objects.nonNull(medplatFormQueryMasterOld)) {
                medplatFormQueryMasterRepository.delete(medplatFormQueryMasterOld);
            }
        });
    }

    /**
     * True when no query with this code exists in the version; the lookup takes no query type.
     */
    @Override
    public boolean checkQueryCodeAvailability(UUID formVersionHistoryUuid, String queryCode) {
        MedplatFormQueryMaster medplatFormQueryMaster =
                medplatFormQueryMasterRepository.findByFormVersionHistoryUuidAndQueryCode(
                        formVersionHistoryUuid, queryCode);
        if (Objects.nonNull(medplatFormQueryMaster)) {
            return false;
        }
        return true;
    }

    /**
     * True only when none of the given codes is already used in the version.
     */
    @Override
    public boolean checkQueryCodesAvailability(UUID formVersionHistoryUuid, List<String> queryCodes) {
        boolean exists = medplatFormQueryMasterRepository.existsByFormVersionHistoryUuidAndQueryCodeIn(
                formVersionHistoryUuid, queryCodes);
        return !exists;
    }

    /**
     * Form codes are compared ignoring case, so "ABC" counts as taken when "abc" exists.
     */
    @Override
    public boolean checkFormCodeAvailability(String formCode) {
        MedplatFormMaster existingForm = medplatFormMasterRepository.findByFormCodeIgnoreCase(formCode);
        return existingForm == null;
    }

    /**
     * Stores each uploaded file through uploadFileToFileSystem and returns four lists kept in step
     * by index: media UUIDs under docIds, stored names under mediaFileNames, module ids, and
     * thumbnail names under fileNamesTh. A read failure on any file ends the loop with a user
     * error.
     */
    @Override
    public Map<String, Object> uploadFile(List<MultipartFile> filesToUpload,
            UUID versionReferenceUUID, String moduleName) {
        try {
            Map<String, Object> map = new HashMap<>();
            List<UUID> docIds = new ArrayList<>();
            List<String> fileNames = new ArrayList<>();
            List<Integer> moduleIds = new ArrayList<>();
            List<String> fileNamesTh = new ArrayList<>();
            for (MultipartFile file : filesToUpload) {
                // The name is split and joined again with a dot, e.g. "scan.final.png" gives base
                // "scan.final", extension "png" and back "scan.final.png".
                String extention = FilenameUtils.getExtension(file.getOriginalFilename());
                String tempFileName = FilenameUtils.removeExtension(file.getOriginalFilename());
                String filename = tempFileName + "." + extention;
                MedplatFormDocumentDto medplatFormDocumentDto =
                        uploadFileToFileSystem(file.getBytes(), filename, file.getContentType(),
                                versionReferenceUUID, moduleName);
                fileNames.add(medplatFormDocumentDto.getFileName());
                docIds.add(medplatFormDocumentDto.getMediaUUID());
                moduleIds.add(medplatFormDocumentDto.getModuleId());
                fileNamesTh.add(medplatFormDocumentDto.getFileNameTh());
            }
            map.put("docIds", docIds);
            map.put("mediaFileNames", fileNames);
            map.put("moduleIds", moduleIds);
            map.put("fileNamesTh", fileNamesTh);
            return map;
        } catch (IOException e) {
            throw new MedplatFormUserException("Unable to write a file");
        }
    }
    /**
     * Grabs the image at frame number 100 of a video and writes it as a JPEG beside the source,
     * named from the source's base name plus "_.jpg", e.g. "clip.mp4" gives "clip_.jpg". Returns
     * that file name, not a path. The name must contain a dot, since lastIndexOf returns -1
     * otherwise and substring throws.
     */
    public static String createThumbnailForVideo(File inputImgFile) throws FrameGrabber.Exception {
        String tempFileName =
                inputImgFile.getName().substring(0, inputImgFile.getName().lastIndexOf(".")) + "_"
                        + ".jpg";
        String mp4Path = inputImgFile.getParentFile() + File.separator + inputImgFile.getName();
        String imagePath = inputImgFile.getParentFile() + File.separator + tempFileName;
        Java2DFrameConverter converter = new Java2DFrameConverter();
        // try-with-resources closes the grabber when the block exits, whether or not the grab and
        // write succeed.
        try (FFmpegFrameGrabber frameGrabber = new FFmpegFrameGrabber(mp4Path)) {
            frameGrabber.start();
            frameGrabber.setFrameNumber(100);
            Frame f = frameGrabber.grabImage();
            BufferedImage bi = converter.convert(f);
            ImageIO.write(bi, "jpg", new File(imagePath));
            frameGrabber.stop();
            return tempFileName;
        } catch (IOException e) {
            throw new ImtechoMobileException("Unable to write a thumbnail", e);
        }
    }
    /**
     * Writes a JPEG copy of an image scaled to 40% in each dimension beside the source, named as
     * for videos ("photo.png" gives "photo_.jpg"), and returns that name. A 1000×800 image gives
     * 400×320; an image under 3 pixels wide or tall scales to 0, which BufferedImage rejects with
     * IllegalArgumentException.
     */
    public static String createThumbnailForImage(File inputImgFile) {
        String tempFileName =
                inputImgFile.getName().substring(0, inputImgFile.getName().lastIndexOf("."))
                        + "_" + ".jpg";
        try {
            BufferedImage originalBufferedImage = ImageIO.read(inputImgFile);
            int width = (int) (originalBufferedImage.getWidth() * 0.4);
            int height = (int) (originalBufferedImage.getHeight() * 0.4);
            // TYPE_INT_RGB has no alpha channel, so transparent areas come out opaque in the JPEG.
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            img.createGraphics().drawImage(
                    ImageIO.read(inputImgFile).getScaledInstance(width, height, Image.SCALE_SMOOTH), 0,
                    0, null);
            String imagePath = inputImgFile.getParentFile() + File.separator + tempFileName;
            ImageIO.write(img, "jpg", new File(imagePath));
            return tempFileName;
        } catch (IOException e) {
            throw new ImtechoMobileException("Unable to write a thumbnail", e);
        }
    }
    /**
     * Writes the bytes through the document service under the base name plus a random number,
     * makes a thumbnail for image and video content types, then records a bucket row and a link
     * from it to versionReferenceUUID. E.g. "scan.png" is stored as "scan" +
     * ConstantUtil.randomNumber() + ".png". Returns the media UUID, stored name, module id and
     * thumbnail name, or null when the written file does not exist.
     */
    @Override
    public MedplatFormDocumentDto uploadFileToFileSystem(byte[] bytes, String filename,
            String contentType, UUID versionReferenceUUID, String moduleName) {
        MedplatFormDocumentDto fileDto = null;
        String extention = FilenameUtils.getExtension(filename);
        String tempFileName = FilenameUtils.removeExtension(filename) + ConstantUtil.randomNumber();
        String fileName = tempFileName + "." + extention;
        File originalFile =
                documentServiceInterface.uploadFileToFileSystem(bytes, fileName, moduleName);

        // The module id is stored on the bucket so the file can later be located by module and
        // stored name.
        Integer moduleId = documentServiceInterface.getModuleIdByModuleName(moduleName);

        String thumbFileName = null;

        if (originalFile.exists() && contentType != null) {
            // The content type must contain a slash; the part before the last slash picks the
            // thumbnail kind, e.g. "image/png" gives "image".
            String mimetype = contentType.substring(0, contentType.lastIndexOf("/"));
            try {
                if ("video".equals(mimetype)) {
                    thumbFileName = createThumbnailForVideo(originalFile);
                } else if ("image".equals(mimetype)) {
                    thumbFileName = createThumbnailForImage(originalFile);
                }
            } catch (Exception e) {
                System.err.println("Thumbnail generation failed: " + e.getMessage());
                e.printStackTrace();
            }
        }
        // Without a thumbnail the stored file is recorded as its own thumbnail, so getFileByUUID
        // with isThumbnail still finds a file for uploads made here.
        if (thumbFileName == null) {
            thumbFileName = fileName;
        }
        if (originalFile.exists()) {
            MedplatFormDocumentBucket bucket = MedplatFormDocumentMapper.bucketEntityMaker(fileName,
                    thumbFileName, extention, filename, moduleId);
            documentBucketRepository.save(bucket);
            // Flushing writes the bucket before the relation that refers to its media UUID is
            // built and saved.
            documentBucketRepository.flush();
            MedplatFormDocumentRel rel = MedplatFormDocumentMapper
                    .relEntityMaker(bucket.getMediaUUID(), versionReferenceUUID);
            documentRelRepository.save(rel);
            fileDto = new MedplatFormDocumentDto();
            fileDto.setMediaUUID(bucket.getMediaUUID());
            fileDto.setFileName(bucket.getFileName());
            fileDto.setModuleId(moduleId);
            fileDto.setFileNameTh(thumbFileName);
        }
        return fileDto;
    }

    /**
     * Serves a document only through its link to the given version: without a relation row for
     * this media UUID and version a user error is thrown, even if the bucket exists. The file is
     * then located by the bucket's module id and stored name.
     */
    @Override
    public File getFile(UUID versionReferenceUUID, UUID mediaUUID) throws FileNotFoundException {
        MedplatFormDocumentRel rel =
                documentRelRepository.findByBucketMediaUUIDAndVersionReferenceUUID(mediaUUID,
                        versionReferenceUUID);
        if (rel == null) {
            throw new MedplatFormUserException("Document not found for mediaUUID: " + mediaUUID
                    + " and versionHistoryUUID: " + versionReferenceUUID);
        }
        MedplatFormDocumentBucket bucket = rel.getBucket();
        MedplatFormDocumentDto fileDto =
                MedplatFormDocumentMapper.bucketToDto(bucket, versionReferenceUUID);
        return documentServiceInterface.getFileForFormConfigurator(fileDto.getModuleId(),
                fileDto.getFileName());
    }

    /**
     * Finds the bucket by media UUID with no version check and returns either its thumbnail or its
     * stored file; a null thumbnail name is a user error.
     */
    @Override
    public File getFileByUUID(UUID mediaUUID, boolean isThumbnail) throws FileNotFoundException {
        MedplatFormDocumentBucket bucket =
                documentBucketRepository.findById(mediaUUID).orElse(null);
        if (bucket == null) {
            throw new MedplatFormUserException("Document not found for mediaUUID: " + mediaUUID);
        }
        String fileToFetch;
        if (isThumbnail) {
            fileToFetch = bucket.getFileNameTh();
            if (fileToFetch == null) {
                throw new MedplatFormUserException(
                        "Thumbnail not available for mediaUUID: " + mediaUUID);
            }
        } else {
            fileToFetch = bucket.getFileName();
        }
        return documentServiceInterface.getFileForFormConfigurator(bucket.getModuleId(),
                fileToFetch);
    }

    @Override
    public MedplatFormConfigurationDto getMedplatFormUUIDByVersionHistoryUUID(
            UUID versionHistoryUUID) {
        return medplatFormVersionHistoryRepository
                .getMedplatFormUUIDByVersionHistoryUUID(versionHistoryUUID);
    }

    /**
     * Registers media by reference without writing any file: creates or overwrites the bucket row
     * with the DTO's names, extension and module id, and links it to the version if no link exists
     * yet. Repeating the call with the same UUIDs updates the bucket and adds no second link.
     */
    @Override
    public void createShallowMediaReference(MedplatFormDocumentDto medplatFormDocumentDto) {
        UUID mediaUUID = medplatFormDocumentDto.getMediaUUID();
        UUID versionHistoryUUID = medplatFormDocumentDto.getVersionHistoryUUID();
        MedplatFormDocumentBucket bucket =
                documentBucketRepository.findById(mediaUUID).orElse(null);
        if (bucket == null) {
            bucket = new MedplatFormDocumentBucket();
            bucket.setMediaUUID(mediaUUID);
        }
        bucket.setFileName(medplatFormDocumentDto.getFileName());
        bucket.setFileNameTh(medplatFormDocumentDto.getFileNameTh());
        bucket.setExtension(medplatFormDocumentDto.getExtension());
        bucket.setActualFileName(medplatFormDocumentDto.getActualFileName());
        bucket.setModuleId(medplatFormDocumentDto.getModuleId());
        documentBucketRepository.save(bucket);
        MedplatFormDocumentRel rel =
                documentRelRepository.findByBucketMediaUUIDAndVersionReferenceUUID(mediaUUID,
                        versionHistoryUUID);
        if (rel == null) {
            rel = MedplatFormDocumentMapper.relEntityMaker(mediaUUID, versionHistoryUUID);
            documentRelRepository.save(rel);
        }
    }

    /**
     * Maps each name to whether a bucket row with that exact stored name exists, in list order; a
     * repeated name keeps a single entry.
     */
    @Override
    public LinkedHashMap<String, Boolean> checkIfFilesExistOrNot(List<String> fileNameList) {
        LinkedHashMap<String, Boolean> fileNameToExistsMap = new LinkedHashMap<>();
        fileNameList.forEach(fileName -> {
            fileNameToExistsMap.put(fileName, documentBucketRepository.existsByFileName(fileName));
        });
        return fileNameToExistsMap;
    }

    @Override
    public List<MedplatFormStandardFieldDto> getAllStandardFields() {
        return standardFieldRepository.retrieveAllStandardFields();
    }

    /**
     * Saves a new standard field under a random UUID; field codes are not checked for duplicates
     * here.
     */
    @Override
    public void saveStandardField(MedplatFormStandardFieldDto medplatFormStandardFieldDto) {
        MedplatFormStandardFieldMaster medplatFormStandardFieldMaster =
                new MedplatFormStandardFieldMaster();
        medplatFormStandardFieldMaster.setUuid(UUID.randomUUID());
        medplatFormStandardFieldMaster.setFieldCode(medplatFormStandardFieldDto.getFieldCode());
        medplatFormStandardFieldMaster.setFieldName(medplatFormStandardFieldDto.getFieldName());
        medplatFormStandardFieldMaster.setFieldType(medplatFormStandardFieldDto.getFieldType());
        medplatFormStandardFieldMaster.setFieldConfig(medplatFormStandardFieldDto.getFieldConfig());
        medplatFormStandardFieldMaster
                .setListValueFieldKeys(medplatFormStandardFieldDto.getListValueFieldKeys());
        standardFieldRepository.save(medplatFormStandardFieldMaster);
    }

    /**
     * Overwrites a standard field's editable values and stamps the current user and time; an
     * unknown UUID is a user error.
     */
    @Override
    public void updateStandardField(MedplatFormStandardFieldDto medplatFormStandardFieldDto) {
        MedplatFormStandardFieldMaster medplatFormStandardFieldMaster =
                standardFieldRepository.findById(medplatFormStandardFieldDto.getUuid()).orElse(null);
        if (Objects.nonNull(medplatFormStandardFieldMaster)) {
            medplatFormStandardFieldMaster
                    .setFieldCode(medplatFormStandardFieldDto.getFieldCode());
            medplatFormStandardFieldMaster
                    .setFieldName(medplatFormStandardFieldDto.getFieldName());
            medplatFormStandardFieldMaster
                    .setFieldType(medplatFormStandardFieldDto.getFieldType());
            medplatFormStandardFieldMaster
                    .setFieldConfig(medplatFormStandardFieldDto.getFieldConfig());
            medplatFormStandardFieldMaster
                    .setListValueFieldKeys(medplatFormStandardFieldDto.getListValueFieldKeys());
            medplatFormStandardFieldMaster.setModifiedBy(this.user.getId());
            medplatFormStandardFieldMaster.setModifiedOn(new Date());
            standardFieldRepository.save(medplatFormStandardFieldMaster);
        } else {
            throw new MedplatFormUserException(
                    "Standard field which was supposed to be updated does not exist");
        }
    }


    /**
     * Runs the given SQL as a native update in the current session for users named in
     * MEDPLAT_SECURITY_USER_LIST and returns the count from executeUpdate; any other user gets a
     * user error naming them.
     */
    @Override
    public int executeFlywayForStandardField(String queryString) {
        if (!FormConfiguratorConstants.MEDPLAT_SECURITY_USER_LIST.contains(this.user.getUserName())) {
            throw new MedplatFormUserException(
                    this.user.getUserName() + " does not have rights to perform this action");
        }
        NativeQuery<Integer> query =
                this.sessionFactory.getCurrentSession().createNativeQuery(queryString);
        return query.executeUpdate();
    }

    /**
     * Replaces the outgoing routes of one source form version: deletes every stored route for that
     * source code and version history, flushes, and saves one new row per destination code. An
     * empty destination list leaves the source with no routes; a repeated destination code becomes
     * two rows.
     */
    @Override
    public void saveRouteGraphs(MedplatFormRouteGraphMasterDto medplatFormRouteGraphMasterDto) {
        List<MedplatFormRouteGraphMaster> medplatFormRouteGraphMasterListOld =
                this.medplatFormRouteGraphMasterRepository
                        .findBySourceFormCodeAndSourceVersionHistoryUUID(
                                medplatFormRouteGraphMasterDto.getSourceFormCode(),
                                medplatFormRouteGraphMasterDto.getSourceVersionHistoryUUID());
        medplatFormRouteGraphMasterRepository.deleteAll(medplatFormRouteGraphMasterListOld);
        // The flush puts the deletes in the database before the inserts, since Hibernate would
        // otherwise run the inserts first within one flush.
        medplatFormRouteGraphMasterRepository.flush();
        List<MedplatFormRouteGraphMaster> medplatFormRouteGraphMasterList = new ArrayList<>();
        medplatFormRouteGraphMasterDto.getDestinationFormCodes().forEach(formCode -> {
            MedplatFormRouteGraphMaster medplatFormRouteGraphMaster =
                    new MedplatFormRouteGraphMaster();
            medplatFormRouteGraphMaster.setUuid(UUID.randomUUID());
            medplatFormRouteGraphMaster
                    .setSourceFormCode(medplatFormRouteGraphMasterDto.getSourceFormCode());
            medplatFormRouteGraphMaster.setSourceVersionHistoryUUID(
                    medplatFormRouteGraphMasterDto.getSourceVersionHistoryUUID());
            medplatFormRouteGraphMaster.setDestinationFormCode(formCode);
            medplatFormRouteGraphMasterList.add(medplatFormRouteGraphMaster);
        });
        medplatFormRouteGraphMasterRepository.saveAll(medplatFormRouteGraphMasterList);
    }

    @Override
    public List<MedplatFormRouteGraphMaster> getRouteGraphsBySourceFormCodeAndSourceVersionHistoryUUID(
            MedplatFormRouteGraphMasterDto medplatFormRouteGraphMasterDto) {
        return this.medplatFormRouteGraphMasterRepository
                .findBySourceFormCodeAndSourceVersionHistoryUUID(
                        medplatFormRouteGraphMasterDto.getSourceFormCode(),
                        medplatFormRouteGraphMasterDto.getSourceVersionHistoryUUID());
    }

    /**
     * Builds the list for a menu entry's form and everything it routes to: the first DTO is the
     * root form, then one DTO per route edge found by resolveFormRoutes over the routes of the
     * latest versions. Each DTO carries the form's UUID, name, a JSON array of its versions, and
     * its executed, error-free migrations oldest first. A form reached by two edges appears twice,
     * once per source.
     */
    @Override
    public List<MedplatFormLinkedFormsDto> getAllLinkedFormsByMenuConfigId(Integer menuConfigId) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        // All masters and all version histories are loaded once and filtered in memory for each
        // form below.
        List<MedplatFormMaster> medplatFormMasterList = this.medplatFormMasterRepository.findAll();
        List<MedplatFormVersionHistory> medplatFormVersionHistoryList = this.medplatFormVersionHistoryRepository.findAll();
        // A master must exist for the menu config id, as its form code is read directly.
        MedplatFormMaster medplatFormMaster = this.medplatFormMasterRepository
                .findByMenuConfigId(menuConfigId);
        List<MedplatFormRouteGraphMaster> medplatFormRouteGraphMasters = this.medplatFormRouteGraphMasterRepository
                .retrieveAllByLatestVersions();
        Map<String, Set<String>> result = resolveFormRoutes(
                medplatFormMaster.getFormCode(), medplatFormRouteGraphMasters);
        List<MedplatFormLinkedFormsDto> medplatFormLinkedFormsDtos = new ArrayList<>();
        MedplatFormLinkedFormsDto medplatFormLinkedFormsDto = new MedplatFormLinkedFormsDto();
        Optional<MedplatFormMaster> foundForm = medplatFormMasterList.stream()
                .filter(form -> form.getFormCode().equals(medplatFormMaster.getFormCode())).findFirst();
        ArrayNode arrayNode = objectMapper.createArrayNode();
        // Version entries come out as e.g.
        // [{"version":"1","versionDescription":null,"createdOn":<Date text>}], in the order
        // findAll returned the rows.
        for (MedplatFormVersionHistory fvh : medplatFormVersionHistoryList) {
            if (fvh.getFormMasterUuid().equals(medplatFormMaster.getUuid())) {
                ObjectNode node = objectMapper.createObjectNode();
                node.put("version", fvh.getVersion());
                node.put("versionDescription", fvh.getVersionDescription());
                node.put("createdOn", fvh.getCreatedOn().toString());
                arrayNode.add(node);
            }
        }
        // The root entry names its own code as its source form code.
        medplatFormLinkedFormsDto.setSourceFormCode(medplatFormMaster.getFormCode());
        medplatFormLinkedFormsDto.setUuid(String.valueOf(foundForm.get().getUuid()));
        medplatFormLinkedFormsDto.setFormCode(medplatFormMaster.getFormCode());
        medplatFormLinkedFormsDto.setFormName(foundForm.get().getFormName());
        medplatFormLinkedFormsDto.setVersions(objectMapper.writeValueAsString(arrayNode));
        medplatFormLinkedFormsDto.setMigrationList(
                this.medplatMigrationQueryMasterRepository.findByFormMasterUUIDAndIsErrorFalseAndIsExecutedTrueOrderByCreatedOnAsc(foundForm.get().getUuid()));
        medplatFormLinkedFormsDtos.add(medplatFormLinkedFormsDto);
        result.forEach(
                (source, destinations) -> destinations.forEach(destination -> {
                    MedplatFormLinkedFormsDto medplatFormLinkedFormsDtoNew =
                            new MedplatFormLinkedFormsDto();
                    // Each destination code must match a loaded master, since the Optional is read
                    // with get.
                    Optional<MedplatFormMaster> foundFormNew = medplatFormMasterList.stream()
                            .filter(form -> form.getFormCode().equals(destination)).findFirst();
                    ArrayNode arrayNodeNew = objectMapper.createArrayNode();
                    for (MedplatFormVersionHistory fvh : medplatFormVersionHistoryList) {
                        if (fvh.getFormMasterUuid().equals(foundFormNew.get().getUuid())) {
                            ObjectNode nodeNew = objectMapper.createObjectNode();
                            nodeNew.put("version", fvh.getVersion());
                            nodeNew.put("versionDescription", fvh.getVersionDescription());
                            nodeNew.put("createdOn", fvh.getCreatedOn().toString());
                            arrayNodeNew.add(nodeNew);
                        }
                    }
                    medplatFormLinkedFormsDtoNew.setSourceFormCode(source);
                    medplatFormLinkedFormsDtoNew.setUuid(String.valueOf(foundFormNew.get().getUuid()));
                    medplatFormLinkedFormsDtoNew.setFormCode(destination);
                    medplatFormLinkedFormsDtoNew.setFormName(foundFormNew.get().getFormName());
                    medplatFormLinkedFormsDtoNew.setMigrationList(
                            this.medplatMigrationQueryMasterRepository.findByFormMasterUUIDAndIsErrorFalseAndIsExecutedTrueOrderByCreatedOnAsc(foundFormNew.get().getUuid()));
                    // The checked JsonProcessingException has to be caught inside the lambda, so
                    // it is rethrown as a system exception.
                    try {
                        medplatFormLinkedFormsDtoNew.setVersions(objectMapper.writeValueAsString(arrayNodeNew));
                    } catch (JsonProcessingException e) {
                        throw new MedplatFormSystemException(e.getMessage());
                    }
                    medplatFormLinkedFormsDtos.add(medplatFormLinkedFormsDtoNew);
                }));
        return medplatFormLinkedFormsDtos;
    }

    @Override
    public List<MedplatFormServerSyncVersionMapMaster> getVersionMappingsByFormCodeAndDestinationServerCode(String formCode, String destinationServerCode) {
        return medplatFormServerSyncVersionMapMasterRepository.findByFormCodeAndDestinationServerCode(formCode, destinationServerCode);
    }
    
    /**
     * Returns the routes whose destination is the given code, that is, the forms that route into
     * it.
     */
    @Override
    public List<MedplatFormRouteGraphMaster> getAllParentRouteGraphs(String destinationFormCode) {
        return this.medplatFormRouteGraphMasterRepository.findByDestinationFormCode(destinationFormCode);
    }

    /**
     * Finds the first bucket with this media UUID and stored name and returns its file; no version
     * link is required, so a null version reference is passed to the mapper.
     */
    @Override
    public File getFileByMediaUUIDAndMediaName(String mediaName, UUID mediaUUID) {
        MedplatFormDocumentBucket bucket =
                documentBucketRepository.findFirstByMediaUUIDAndFileName(mediaUUID, mediaName);
        if (bucket == null) {
            throw new MedplatFormUserException("Document not found for mediaUUID: " + mediaUUID
                    + " and fileName: " + mediaName);
        }
        MedplatFormDocumentDto fileDto =
                MedplatFormDocumentMapper.bucketToDto(bucket, null);
        return documentServiceInterface.getFileForFormConfigurator(fileDto.getModuleId(),
                fileDto.getFileName());
    }

    /**
     * Appends a migration to the form's chain: the new row records the master's current
     * lastMigrationQueryUUID as its previous link, starts as neither executed nor failed, and then
     * becomes the master's last migration. Saving M1, M2 and M3 in turn gives M1 ← M2 ← M3 with
     * the master pointing at M3.
     */
    @Override
    public MedplatMigrationQueryMaster saveMigrationQueryByFormMasterUUID(
            MedplatMigrationQueryMasterDto medplatMigrationQueryMasterDto) {
        MedplatMigrationQueryMaster medplatMigrationQueryMaster =
                new MedplatMigrationQueryMaster();
        MedplatFormMaster medplatFormMaster =
                medplatFormMasterRepository.findById(medplatMigrationQueryMasterDto.getFormMasterUUID())
                        .orElse(null);
        if (Objects.isNull(medplatFormMaster)) {
            throw new MedplatFormUserException("Form master does not exist");
        }
        UUID migrationUUID = UUID.randomUUID();
        medplatMigrationQueryMaster.setUuid(migrationUUID);
        medplatMigrationQueryMaster
                .setFormMasterUUID(medplatMigrationQueryMasterDto.getFormMasterUUID());
        medplatMigrationQueryMaster
                .setPreviousMigrationUUID(medplatFormMaster.getLastMigrationQueryUUID());
        medplatMigrationQueryMaster.setQuery(medplatMigrationQueryMasterDto.getQuery());
        medplatMigrationQueryMaster.setIsExecuted(Boolean.FALSE);
        medplatMigrationQueryMaster.setIsError(Boolean.FALSE);
        medplatMigrationQueryMasterRepository.save(medplatMigrationQueryMaster);
        medplatFormMaster.setLastMigrationQueryUUID(migrationUUID);
        medplatFormMaster.setModifiedBy(user.getId());
        medplatFormMaster.setModifiedOn(new Date());
        medplatFormMasterRepository.save(medplatFormMaster);
        return medplatMigrationQueryMaster;
    }

    /**
     * Replaces the SQL of a migration that has not run; executed ones, including those that
     * saveMigrationException marked executed after a failure, are refused.
     */
    @Override
    public MedplatMigrationQueryMaster updateMigrationQueryByUUID(
            MedplatMigrationQueryMasterDto medplatMigrationQueryMasterDto) {
        MedplatMigrationQueryMaster medplatMigrationQueryMaster =
                medplatMigrationQueryMasterRepository
                        .findById(medplatMigrationQueryMasterDto.getUuid()).orElse(null);
        if (Objects.isNull(medplatMigrationQueryMaster)) {
            throw new MedplatFormUserException("Migration query does not exist");
        }
        if (medplatMigrationQueryMaster.getIsExecuted()) {
            throw new MedplatFormUserException(
                    "Updating a executed migration query is not allowed");
        }
        medplatMigrationQueryMaster.setQuery(medplatMigrationQueryMasterDto.getQuery());
        medplatMigrationQueryMaster.setModifiedBy(user.getId());
        medplatMigrationQueryMaster.setModifiedOn(new Date());
        medplatMigrationQueryMasterRepository.save(medplatMigrationQueryMaster);
        return medplatMigrationQueryMaster;
    }

    /**
     * Executed migrations come newest first, pending ones oldest first.
     */
    @Override
    public List<MedplatMigrationQueryMaster> getMigrationQueriesByFormMasterUUID(
            UUID formMasterUUID, boolean isExecuted) {
        if (isExecuted) {
            return medplatMigrationQueryMasterRepository
                    .findByFormMasterUUIDAndIsExecutedTrueOrderByCreatedOnDesc(formMasterUUID);
        } else {
            return medplatMigrationQueryMasterRepository
                    .findByFormMasterUUIDAndIsExecutedFalseOrderByCreatedOnAsc(formMasterUUID);
        }
    }

    /**
     * Runs a contiguous stretch of the form's pending migration chain, from startUUID to endUUID
     * inclusive, each as plain SQL, marks each executed, and then sets the form's builder type to
     * ADVANCED. With pending M1 ← M2 ← M3, start M1 and end M2 run M1 then M2 and leave M3
     * pending. When isSecure is true only users in MEDPLAT_SECURITY_USER_LIST may run this.
     */
    @Override
    public void executeMigrationsByForm(MedplatMigrationQueryMasterDto medplatMigrationQueryMasterDto, Boolean isSecure) {
        if (isSecure && !FormConfiguratorConstants.MEDPLAT_SECURITY_USER_LIST.contains(this.user.getUserName())) {
            throw new MedplatFormUserException(
                    this.user.getUserName() + " does not have rights to perform this action");
        }
        List<MedplatMigrationQueryMaster> allMigrations =
                medplatMigrationQueryMasterRepository
                        .findByFormMasterUUIDAndIsExecutedFalseOrderByCreatedOnAsc(
                                medplatMigrationQueryMasterDto.getFormMasterUUID());
        // Only pending migrations are in the map, so a start that already ran, or a chain that
        // passes through an executed migration, ends the walk early.
        Map<UUID, MedplatMigrationQueryMaster> migrationMap = allMigrations.stream()
                .collect(Collectors.toMap(MedplatMigrationQueryMaster::getUuid, m -> m));
        List<MedplatMigrationQueryMaster> executionList = new ArrayList<>();
        UUID currentUUID = medplatMigrationQueryMasterDto.getStartUUID();

        while (currentUUID != null) {
            MedplatMigrationQueryMaster current = migrationMap.get(currentUUID);
            if (current == null) {
                break;
            }
            executionList.add(current);
            if (currentUUID.equals(medplatMigrationQueryMasterDto.getEndUUID())) {
                break;
            }
            // The next step is the pending migration whose previous link is the current one, and
            // the lambda needs an effectively final copy of the loop variable. If two pending rows
            // name the same previous migration, the earliest created one is taken.
            UUID finalCurrentUUID = currentUUID;
            currentUUID = allMigrations.stream()
                    .filter(m -> Objects.equals(m.getPreviousMigrationUUID(), finalCurrentUUID))
                    .map(MedplatMigrationQueryMaster::getUuid).findFirst().orElse(null);
        }
        // The walk must end exactly on endUUID; an unknown start, a gap, or an end placed before
        // the start all fail here with 400 before any SQL runs. E.g. start M2 and end M1 walks M2
        // and M3, then stops without reaching M1.
        if (executionList.isEmpty() || !executionList.get(executionList.size() - 1).getUuid()
                .equals(medplatMigrationQueryMasterDto.getEndUUID())) {
            throw new MedplatMigrationException(Collections.emptyList(), null,
                    "Migration chain is broken or endUUID unreachable", HttpStatus.BAD_REQUEST);
        }
        // The full batch of UUIDs goes into any failure exception so saveMigrationException can
        // mark every migration of the batch, not only the failing one.
        List<UUID> currentMigrationUUIDBatch = executionList.stream()
                .map(MedplatMigrationQueryMaster::getUuid).collect(Collectors.toList());
        for (MedplatMigrationQueryMaster migration : executionList) {
            if (migration.getIsExecuted() == Boolean.TRUE) {
                throw new MedplatFormUserException(
                        "Execution is not allowed for migrations that have already been executed");
            }
            try {
                // Each statement runs and is marked executed in turn; on the first failure the
                // exception names the batch and the failing UUID, and the migrations after it are
                // not attempted.
                this.jdbcTemplate.execute(migration.getQuery());
                migration.setIsExecuted(true);
                migration.setModifiedBy(user.getId());
                migration.setModifiedOn(new Date());
                this.medplatMigrationQueryMasterRepository.save(migration);
            } catch (Exception e) {
                throw new MedplatMigrationException(currentMigrationUUIDBatch, migration.getUuid(),
                        "Error in running migration query", HttpStatus.INTERNAL_SERVER_ERROR, e);
            }
        }
        MedplatFormMaster form =
                this.medplatFormMasterRepository.findById(medplatMigrationQueryMasterDto.getFormMasterUUID())
                        .orElse(null);
        // A successful run moves the form to the ADVANCED builder; a missing master is passed
        // over.
        if (form != null) {
            form.setBuilderType(FormBuilderType.ADVANCED);
            this.medplatFormMasterRepository.save(form);
        }
    }

    /**
     * Records a failed run: every UUID of the batch is marked as errored and executed, the failing
     * one with the exception's stack trace and the others with a message naming it. Being marked
     * executed, they drop out of the pending lists and updateMigrationQueryByUUID refuses them. A
     * null batch saves nothing.
     */
    @Override
    public void saveMigrationException(
            MedplatMigrationException medplatMigrationException) {
        List<MedplatMigrationQueryMaster> medplatMigrationQueryMasterList = new ArrayList<>();
        if (Objects.nonNull(medplatMigrationException.getCurrentMigrationUUIDBatch())) {
            medplatMigrationException.getCurrentMigrationUUIDBatch().forEach(migrationUUID -> {
                MedplatMigrationQueryMaster medplatMigrationQueryMaster =
                        medplatMigrationQueryMasterRepository.findById(migrationUUID).orElse(null);
                if (Objects.equals(migrationUUID, medplatMigrationException.getMedplatMigrationMasterUUID())) {
                    medplatMigrationQueryMaster
                            .setErrorMessage(medplatMigrationException.getStackTraceString());
                } else {
                    medplatMigrationQueryMaster.setErrorMessage(
                            "Execution failed because the migration with UUID " + medplatMigrationException
                                    .getMedplatMigrationMasterUUID() + " encountered an error.");
                }
                medplatMigrationQueryMaster.setIsError(Boolean.TRUE);
                medplatMigrationQueryMaster.setIsExecuted(Boolean.TRUE);
                medplatMigrationQueryMaster.setModifiedBy(user.getId());
                medplatMigrationQueryMaster.setModifiedOn(new Date());
                medplatMigrationQueryMasterList.add(medplatMigrationQueryMaster);
            });
        }
        this.medplatMigrationQueryMasterRepository.saveAll(medplatMigrationQueryMasterList);
    }

    @Override
    public List<UUID> getMigrationUUIDsByListOfFormMasterUUID(List<UUID> formMasterUUIDs) {
        return this.medplatMigrationQueryMasterRepository.findUuidsByFormMasterUUIDIn(formMasterUUIDs);
    }

    @Override
    public List<MedplatFormQueryMasterDto> getAssignedQueriesToUser(List<UUID> formVersionHistoryUuids) {
        return medplatFormQueryMasterRepository.getAssignedQueriesToUser(formVersionHistoryUuids);
    }

    /**
     * Collects the form codes of the forms under the given menu configs plus every code reachable
     * from them through any stored route, of any version, drops null or blank codes and
     * duplicates, and asks the repository for those forms. E.g. form A with routes A→B and B→C
     * gives [A, B, C].
     */
    @Override
    public List<MedplatFormConfigurationDto> getAssignedFormsToUser(List<Integer> menuConfigIds) {
        List<MedplatFormMaster> medplatFormMasters = medplatFormMasterRepository.findByMenuConfigIdIn(menuConfigIds);
        List<MedplatFormRouteGraphMaster> medplatFormRouteGraphMasters = medplatFormRouteGraphMasterRepository.findAll();
        List<Map<String, Set<String>>> res = new ArrayList<>();
        List<String> uniqueFormCodes = new ArrayList<>();
        if (Objects.nonNull(medplatFormMasters)) {
            // An effectively final alias is needed because uniqueFormCodes is reassigned below
            // while the lambda captures it.
            List<String> finalUniqueFormCodes = uniqueFormCodes;
            medplatFormMasters.forEach(form -> {
                finalUniqueFormCodes.add(form.getFormCode());
                Map<String, Set<String>> result =
                        resolveFormRoutes(form.getFormCode(), medplatFormRouteGraphMasters);
                res.add(result);
            });
        }
        uniqueFormCodes
                .addAll(res.stream()
                        .flatMap(map -> Stream.concat(map.keySet().stream(),
                                map.values().stream().flatMap(Collection::stream)))
                        .toList());
        // distinct keeps first-occurrence order, and toList returns an unmodifiable list.
        uniqueFormCodes = uniqueFormCodes.stream()
                .filter(code -> code != null && !code.trim().isEmpty()).distinct().toList();
        return medplatFormQueryMasterRepository.getAssignedFormsToUser(uniqueFormCodes);
    }

    /**
     * Reads the first sheet of an uploaded workbook into generated field definitions, stores them
     * as the field config of versions "1" and "DRAFT" of the form, and saves an upload log listing
     * the skipped rows. Columns are found by header text, and each row becomes a field, an option
     * of the field above it, or a skipped entry. Any failure, including a missing version row, is
     * reported as "Unable to read Excel file".
     */
    public void xlsToDtoConversion( MultipartFile xlsFile, UUID formMasterUuid ) {
        Map<String, MedplatGeneratedFieldDto> result = new LinkedHashMap<>();
        List<SkippedFieldDataDto> skippedLogs = new ArrayList<>();
        int totalFields = 0;
        int skippedFields = 0;

        try (InputStream inputStream = xlsFile.getInputStream(); Workbook workbook = WorkbookFactory.create( inputStream )) {
            Sheet sheet = workbook.getSheetAt( 0 );
            DataFormatter formatter =new DataFormatter();
            Row headerRow = sheet.getRow( 0 );
            if (headerRow == null) throw new RuntimeException("Header row not found in Excel");
            // -1 marks a header that was not found; reads from such a column yield an empty string
            // below.
            int idCol = -1, questionCol = -1, typeCol = -1, mandatoryCol = -1, lengthCol = -1, keyCol = -1, valueCol = -1;
            for ( int i = 0; i < headerRow.getLastCellNum(); i++ ) {
                Cell cell = headerRow.getCell(i);
                if (cell != null) {
                    // Headers match ignoring case after trimming; if a header appears twice, the
                    // later column wins.
                    String header = getCellValue( headerRow.getCell(i), formatter );
                    if (header.equalsIgnoreCase("Id")) {
                        idCol = i;
                    } else if (header.equalsIgnoreCase("Question")) {
                        questionCol = i;
                    } else if (header.equalsIgnoreCase("Type")) {
                        typeCol = i;
                    } else if (header.equalsIgnoreCase("Is Mandatory")) {
                        mandatoryCol = i;
                    } else if (header.equalsIgnoreCase("Length")) {
                        lengthCol = i;
                    } else if (header.equalsIgnoreCase("Key")) {
                        keyCol = i;
                    } else if (header.equalsIgnoreCase("Value")) {
                        valueCol = i;
                    }
                }
            }
            // Counts uses of each lowercased question so that repeated questions get distinct
            // names and keys in dtoByFieldType.
            Map<String, Integer> questionCount = new HashMap<>();
            // The field still collecting options; it is converted only when the next valid field
            // starts or the sheet ends, so its trailing option rows are included.
            FieldRowData currentField = null;
            // True while the rows directly under a field may be its options; a blank row or any
            // non-option row turns it off.
            boolean readingOptions = false;

            // Row 0 is the header; getLastRowNum is inclusive, so the last row is read too.
            for ( int rowIndex = 1; rowIndex <= sheet.getLastRowNum(); rowIndex++ ) {
                Row row = sheet.getRow(rowIndex);
                if (row == null) continue;
                String id = idCol == -1 ? "" : getCellValue(row.getCell(idCol), formatter);
                String question = questionCol == -1 ? "" : getCellValue(row.getCell(questionCol), formatter);
                String type = typeCol == -1 ? "" : getCellValue(row.getCell(typeCol), formatter);
                String optionKey = keyCol == -1 ? "" : getCellValue(row.getCell(keyCol), formatter);
                String optionValue = valueCol == -1 ? "" : getCellValue(row.getCell(valueCol), formatter);
                boolean rowIsBlank = id.isBlank() && question.isBlank() && type.isBlank()
                        && optionKey.isBlank() && optionValue.isBlank();
                if (rowIsBlank) {
                    readingOptions = false;
                } else {
                    // An option row has blank question and type but a key or value, and its id
                    // cell is ignored. E.g. a row (1, "Gender", "RB", "M", "Male") followed by a
                    // row with only key "F" and value "Female" yields Gender with options M/Male
                    // and F/Female.
                    boolean isOptionRow = readingOptions
                            && question.isBlank()
                            && type.isBlank()
                            && (!optionKey.isBlank() || !optionValue.isBlank());
                    // Any other row ends the options of the field before it
                    readingOptions = isOptionRow;
                    if (isOptionRow) {
                        if (currentField != null) {
                            currentField.getOptions().add(new FieldOptionData(optionKey, optionValue));
                        }
                    } else if (id.equals("9997") || id.equals("9998") || id.equals("9999")) {
                        // rows with these ids are ignored
                    } else if (!question.isBlank() && question.startsWith("Hidden")) {
                        // Questions starting with "Hidden", matched case-sensitively, are logged
                        // as skipped.
                        skippedFields++;
                        skippedLogs.add(SkippedFieldDataDto.builder()
                                .fieldId(id)
                                .fieldName(question)
                                .reason("Question is marked as Hidden")
                                .build());
                    } else if (question.isBlank()) {
                        // An option-looking row that no longer follows a field, e.g. one under a
                        // skipped or hidden row, lands here as a row without a question.
                        skippedFields++;
                        skippedLogs.add(SkippedFieldDataDto.builder()
                                .fieldId(id)
                                .fieldName("")
                                .reason("Question column is empty")
                                .build());
                    } else if (type.isBlank()) {
                        skippedFields++;
                        skippedLogs.add(SkippedFieldDataDto.builder()
                                .fieldId(id)
                                .fieldName(question)
                                .reason("Type column is empty")
                                .build());
                    } else if (!isValidType(type)) {
                        // The type code must be in one of the type sets, matched exactly after the
                        // cell's trim, so case matters.
                        skippedFields++;
                        skippedLogs.add(SkippedFieldDataDto.builder()
                                .fieldId(id)
                                .fieldName(question)
                                .reason("Cannot parse Field Type: " + type)
                                .build());
                    } else {
                        String lengthVal = (lengthCol == -1) ? "" : getCellValue( row.getCell(lengthCol), formatter );
                        Integer length = null;

                        if (!lengthVal.isBlank()) {
                            try {
                                // A length that is not a whole number skips the row; continue
                                // leaves the previous field pending with option reading already
                                // off, so option rows under this row are logged as empty-question
                                // rows.
                                length = Integer.parseInt(lengthVal.trim());
                            } catch ( NumberFormatException e ) {
                                skippedFields++;
                                skippedLogs.add(
                                        SkippedFieldDataDto.builder()
                                                .fieldId( id )
                                                .fieldName( question )
                                                .reason("Invalid length: " + lengthVal )
                                                .build()
                                );
                                continue;
                            }
                        }
                        // The previous field is converted once a new valid field begins, by which
                        // time its options are complete.
                        if (currentField != null) {
                            MedplatGeneratedFieldDto medplatGeneratedFieldDto = dtoByFieldType(currentField, questionCount);
                            result.put(medplatGeneratedFieldDto.getId(), medplatGeneratedFieldDto);
                        }
                        totalFields++;
                        FieldRowData newField = new FieldRowData();
                        newField.setQuestion(question);
                        newField.setType(type);
                        // Only the text "T", in any case, marks a field mandatory; a missing
                        // column or other text gives false.
                        newField.setIsMandatory(mandatoryCol != -1 && getCellValue(row.getCell(mandatoryCol), formatter).equalsIgnoreCase("T"));
                        newField.setLength(length);
                        newField.setOptions(new ArrayList<>());
                        // A key and value on the field's own row become its first option.
                        if (!optionKey.isBlank() || !optionValue.isBlank()) {
                            newField.getOptions().add(new FieldOptionData(optionKey, optionValue));
                        }
                        currentField = newField;
                        readingOptions = true;
                    }
                }
            }
            if (currentField != null) {
                MedplatGeneratedFieldDto dto = dtoByFieldType( currentField, questionCount );
                result.put(dto.getId(), dto);
            }

            ObjectMapper mapper = new ObjectMapper();
            String json = mapper.writeValueAsString( result );
            String logsJson = mapper.writeValueAsString( skippedLogs );

            // Both rows written by saveMedplatFormConfiguration get the same field config; a
            // missing row throws NullPointerException, which the catch below turns into the
            // generic read error.
            for (String formVersion : Arrays.asList("1", "DRAFT")) {
                MedplatFormVersionHistory hist = medplatFormVersionHistoryRepository.retrieveMedplatForm(formMasterUuid, formVersion);
                hist.setFieldConfig(json);
                medplatFormVersionHistoryRepository.save( hist );
            }

            // Totals count converted fields plus skipped log entries, and the logged field config
            // is the skipped-row list rather than the generated fields.
            UploadExcelLogs logEntry = UploadExcelLogs.builder()
                    .uuid( UUID.randomUUID() )
                    .formUuid( formMasterUuid )
                    .fileName( xlsFile.getOriginalFilename() )
                    .totalFields( result.size() + skippedLogs.size() )
                    .skippedFields( skippedLogs.size() )
                    .fieldConfig( logsJson )
                    .build();

            excelLogRepository.save( logEntry );

        } catch ( Exception e ) {
            // Every failure in this method, including the missing header, JSON writing and
            // repository saves, becomes this one user error with no cause attached.
            throw new MedplatFormUserException("Unable to read Excel file");
        }
    }

    /**
     * Spreadsheet type codes grouped by the field type they produce; isValidType and
     * dtoByFieldType both read these sets, so a code added to one set is both accepted and
     * converted.
     */
    private static final Set<String> RADIO_TYPES = Set.of( "RB", "SCB" );
    private static final Set<String> NUMBER_TYPES = Set.of( "AB", "WB", "MB", "HB", "TEMB" );
    private static final Set<String> DROPDOWN_TYPES = Set.of( "CB", "CBDS", "MS", "SRMS", "QSDC" );
    private static final Set<String> DATE_TYPES = Set.of( "CDB", "WDB", "SDB", "PPG", "SDBFB" );
    private static final Set<String> SHORT_TEXT_TYPES = Set.of( "TB", "HTB", "CHTB", "CHTA" );
    private static final Set<String> LONG_TEXT_TYPES = Set.of( "TA" );
    private static final Set<String> INFORMATION_DISPLAY_TYPES = Set.of( "MFN", "LF" );
    private static final Set<String> INFORMATION_TEXT_TYPES = Set.of( "L", "LWI" );
    private static final Set<String> TIME_TYPES = Set.of( "CTP" );
    private static final Set<String> HOSPITAL_SELECTION_TYPES = Set.of( "HIC" );
    private static final Set<String> FILE_UPLOAD_TYPES = Set.of( "PP", "VPA" );
    private static final Set<String> TABLE_TYPES = Set.of( "TV" );

    /**
     * Turns one collected row into a generated field with a random UUID id. The key is the
     * question lowercased with everything but ASCII letters and digits removed, and repeats of the
     * same question, ignoring case, get a numeric suffix: "Age?" gives name "Age?" and key "age",
     * and a later "AGE?" gives "AGE?_1" and "age_1". A question with no letters or digits gets key
     * "field_" plus the first six characters of the id.
     */
    private MedplatGeneratedFieldDto dtoByFieldType( FieldRowData rowData, Map<String, Integer> questions ) {
        String uuid = UUID.randomUUID().toString();
        // Every generated input binds to __formData__.details, the node declared in the default
        // form object.
        String bindTo = "__formData__.details";
        String base = rowData.question.trim();
        String baseKey = base.replaceAll( "[^A-Za-z0-9]", "" ).toLowerCase();
        if (baseKey.isBlank()) baseKey = "field_" + uuid.substring(0, 6);
        String baseLower = base.toLowerCase();
        int count = questions.getOrDefault(baseLower, 0);
        String fieldName = (count == 0) ? base : base + "_" + count;
        String fieldKey = (count == 0) ? baseKey : baseKey + "_" + count;
        questions.put(baseLower, count + 1);

        MedplatGeneratedFieldDto dto = new MedplatGeneratedFieldDto();
        dto.setId( uuid );
        dto.setFieldName( fieldName );

        String type = rowData.type.trim();
        if (RADIO_TYPES.contains(type)) {
            setFieldConfig( dto, bindTo, rowData, fieldKey, "RADIO" );
            applyOptionsIfNeeded( dto, rowData );
        } else if (NUMBER_TYPES.contains(type)) {
            setFieldConfig(dto, bindTo, rowData, fieldKey, "NUMBER");
        } else if (DROPDOWN_TYPES.contains(type)) {
            setFieldConfig( dto, bindTo, rowData, fieldKey, "DROPDOWN" );
            applyOptionsIfNeeded( dto, rowData );
        } else if (DATE_TYPES.contains(type)) {
            setFieldConfig( dto, bindTo, rowData, fieldKey, "DATE" );
        } else if (SHORT_TEXT_TYPES.contains(type)) {
            setFieldConfig( dto, bindTo, rowData, fieldKey, "SHORT_TEXT" );
        } else if (LONG_TEXT_TYPES.contains( type) ) {
            setFieldConfig( dto, bindTo, rowData, fieldKey, "LONG_TEXT" );
        } else if (INFORMATION_DISPLAY_TYPES.contains(type)) {
            dto.setLabel( rowData.question );
            dto.setFieldType( "INFORMATION_DISPLAY" );
        } else if (INFORMATION_TEXT_TYPES.contains(type)) {
            dto.setFieldType( "INFORMATION_TEXT" );
        } else if (TIME_TYPES.contains(type)) {
            setFieldConfig( dto, bindTo, rowData, fieldKey, "TIME" );
        } else if (HOSPITAL_SELECTION_TYPES.contains(type)) {
            setFieldConfig( dto, bindTo, rowData, fieldKey, "HOSPITAL_SELECTION" );
        } else if (FILE_UPLOAD_TYPES.contains(type)) {
            setFieldConfig( dto, bindTo, rowData, fieldKey, "FILE_UPLOAD" );
        } else if (TABLE_TYPES.contains(type)) {
            dto.setFieldType( "TABLE" );
        }
        return dto;
    }

    /**
     * Copies the row's options into static options for radio and dropdown fields. Options with a
     * blank key or value are dropped, as is key -1 with a value containing "select"; keys OTHER
     * and NONE, in any case, only set hasOtherOption and hasNoneOption. E.g. (-1, "--Select--"),
     * (1, "Yes"), (other, "Other"), (2, "") keep only 1/Yes and set hasOther. With no options at
     * all nothing is set, not even the options type.
     */
    private void applyOptionsIfNeeded( MedplatGeneratedFieldDto dto, FieldRowData rowData ) {
        if (rowData.options == null || rowData.options.isEmpty()) return;

        dto.setOptionsType( "staticOptions" );
        List<Map<String, Object>> optionList = new ArrayList<>();
        boolean hasOther = false;
        boolean hasNone = false;

        for (FieldOptionData opt : rowData.options) {
            if (opt.key == null || opt.key.isBlank() || opt.value == null || opt.value.isBlank()) {
                continue;
            }

            if ( "-1".equals(opt.key) && opt.value.trim().toLowerCase().contains("select") ) {
                continue;
            }

            String normalizedKey = opt.key.trim().toUpperCase();

            if ( "OTHER".equals(normalizedKey) ) {
                hasOther = true;
                continue;
            }

            if ( "NONE".equals(normalizedKey) ) {
                hasNone = true;
                continue;
            }

            // Each kept option carries its original key and value, plus visibility, disability,
            // ICD-10, ICD-11 and SNOMED entries set to null.
            Map<String, Object> optMap = new HashMap<>();
            optMap.put("key", opt.key);
            optMap.put("value", opt.value);
            optMap.put("visibility", null);
            optMap.put("disability", null);
            optMap.put("ICD-10", null);
            optMap.put("ICD-11", null);
            optMap.put("SNOMED", null);

            optionList.add(optMap);
        }

        dto.setHasOtherOption(hasOther);
        dto.setHasNoneOption(hasNone);
        dto.setStaticOptions(optionList);
    }


    /**
     * Fills the properties shared by input fields, with the question as label and "Enter
     * <question>" as placeholder, then type-specific defaults. A type with no case here, such as
     * HOSPITAL_SELECTION, keeps only the shared properties, so isRequired is not set for it.
     */
    private void setFieldConfig(MedplatGeneratedFieldDto dto, String bindTo, FieldRowData rowData, String fieldKey, String fieldType) {
        dto.setFieldKey(fieldKey);
        dto.setBindTo(bindTo);
        dto.setLabel(rowData.question);
        dto.setPlaceholder("Enter " + rowData.question);
        dto.setFieldType(fieldType);
        switch (fieldType) {
            case "NUMBER" -> {
                // Number fields accept digits only, e.g. "42" matches but "4.2" and "-4" do not.
                dto.setPattern("^\\d+$");
                dto.setAllowDecimal(false);
                dto.setIsRequired(rowData.isMandatory);
            }
            case "SHORT_TEXT" -> {
                // Text patterns allow only ASCII letters and digits, so "ab c" does not match; the
                // sheet's Length becomes the maximum length.
                dto.setPattern("^[a-zA-Z0-9]+$");
                dto.setMinLength(null);
                dto.setMaxLength(rowData.length);
                dto.setIsRequired(rowData.isMandatory);
            }
            case "LONG_TEXT" -> {
                dto.setPattern("^[a-zA-Z0-9]+$");
                dto.setMinLength(null);
                dto.setMaxLength(rowData.length);
                dto.setRows(null);
                dto.setIsRequired(rowData.isMandatory);
            }
            case "DROPDOWN" -> {
                dto.setAdditionalStaticOptionsRequired(false);
                dto.setIsMultiple(false);
                dto.setIsRequired(rowData.isMandatory);
            }
            case "RADIO" -> {
                dto.setIsBoolean(false);
                dto.setAdditionalStaticOptionsRequired(false);
                dto.setIsRequired(rowData.isMandatory);
            }
            case "DATE" -> {
                dto.setInitialView(null);
                dto.setMinField(null);
                dto.setMaxField(null);
                dto.setHasSimplifiedModeEnabled(false);
                dto.setIsRequired(rowData.isMandatory);
            }
            case "TIME" -> {
                dto.setIsStaticOrDynamic(null);
                dto.setIsRequired(rowData.isMandatory);
            }
            case "INFORMATION_TEXT" -> {
                dto.setSourceValueType(null);
                dto.setIsStaticOrDynamic(null);
                dto.setIsClickable(false);
            }
            case "INFORMATION_DISPLAY" -> {
                dto.setSourceType(null);
                dto.setDisplayType(null);
            }
            case "FILE_UPLOAD" -> {
                dto.setFileUploadType(null);
                dto.setAllowedExtensions(null);
                // For file uploads the sheet's Length sets both the maximum and the required
                // number of files.
                dto.setMaxNoOfFiles(rowData.length);
                dto.setRequiredNoOfFiles(rowData.length);
                dto.setMaxFileSize(null);
                dto.setFileSaveLocation(null);
                dto.setIsRequired(rowData.isMandatory);
            }
            case "BUTTON" -> {
                dto.setStartIcon(null);
                dto.setEndIcon(null);
                dto.setVariantType(null);
                dto.setSizeType(null);
                dto.setColor(null);
                dto.setClickConfig(null);
                dto.setFieldKey("");
            }
        }
    }

    /**
     * Returns the cell as Excel would display it, trimmed, e.g. a numeric id cell reads "12"
     * rather than "12.0"; a missing cell reads as empty.
     */
    private String getCellValue( Cell cell, DataFormatter formatter ) {
        if (cell == null) return "";
        return formatter.formatCellValue(cell).trim();
    }

    /**
     * True when the code is in any type set; these are exactly the sets dtoByFieldType dispatches
     * on, so every accepted code gets a field type there.
     */
    private boolean isValidType( String type ) {
        return RADIO_TYPES.contains(type)
                || NUMBER_TYPES.contains(type)
                || DROPDOWN_TYPES.contains(type)
                || DATE_TYPES.contains(type)
                || SHORT_TEXT_TYPES.contains(type)
                || LONG_TEXT_TYPES.contains(type)
                || INFORMATION_DISPLAY_TYPES.contains(type)
                || INFORMATION_TEXT_TYPES.contains(type)
                || TIME_TYPES.contains(type)
                || HOSPITAL_SELECTION_TYPES.contains(type)
                || FILE_UPLOAD_TYPES.contains(type)
                || TABLE_TYPES.contains(type);
    }

    /**
     * Accepts the sheet when its first row holds all seven headers id, question, type, is
     * mandatory, length, key and value, ignoring case, surrounding spaces and column order; extra
     * headers are allowed. Returns 400 with a message when the header row or a header is missing,
     * and throws a system error when the file cannot be opened as a workbook.
     */
    private ResponseEntity<String> validateXlsFormat( MultipartFile xlsFile ) {
        try ( InputStream inputStream = xlsFile.getInputStream(); Workbook workbook = WorkbookFactory.create( inputStream ) ) {
            Sheet sheet = workbook.getSheetAt(0);

            Row header = sheet.getRow(0);
            if (header == null) {
                return ResponseEntity
                        .status(HttpStatus.BAD_REQUEST)
                        .body("XLS FILE FORMAT INVALID : HEADER ROW MISSING");
            }

            DataFormatter formatter = new DataFormatter();

            Set<String> actualHeaders = new HashSet<>();
            for (int i = 0; i < header.getLastCellNum(); i++) {
                Cell cell = header.getCell(i);
                if (cell == null) continue;
                String cellValue = formatter.formatCellValue(cell).trim().toLowerCase();
                if (!cellValue.isBlank()) {
                    actualHeaders.add(cellValue);
                }
            }
            String[] requiredHeaders = {
                    "id", "question", "type", "is mandatory", "length", "key", "value"
            };
            for ( String expected : requiredHeaders ) {
                if (!actualHeaders.contains(expected)) {
                    return ResponseEntity
                            .status(HttpStatus.BAD_REQUEST)
                            .body("XLS FILE FORMAT INVALID");
                }
            }

            return ResponseEntity.ok("XLS FILE VALID");
        } catch ( Exception e ) {
            throw new MedplatFormSystemException("Unable to read Excel file");
        }
    }
    /**
     * Reads the field config as a JSON object of fields and reports whether any has fieldType
     * HOSPITAL_SELECTION or HOSPITAL_REFERRAL. A null history or config gives false, a config that
     * is not an object has no fields to iterate and also gives false, and malformed JSON throws.
     */
    private boolean checkForHospitalFields(MedplatFormVersionHistory medplatFormVersionHistory) throws JsonProcessingException {
        if (Objects.isNull(medplatFormVersionHistory) || Objects.isNull(medplatFormVersionHistory.getFieldConfig())) {
            return false;
        }
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode fieldConfigNode = objectMapper.readTree(medplatFormVersionHistory.getFieldConfig());
        boolean hasHospitalSelection = false;
        Iterator<Map.Entry<String, JsonNode>> fields = fieldConfigNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            // A field whose value has no fieldType is passed over.
            JsonNode fieldTypeNode = field.getValue().get("fieldType");
            if (fieldTypeNode != null) {
                String fieldType = fieldTypeNode.asText();
                if ("HOSPITAL_SELECTION".equals(fieldType) || "HOSPITAL_REFERRAL".equals(fieldType)) {
                    hasHospitalSelection = true;
                    break;
                }
            }
        }
        return hasHospitalSelection;
    }

    /**
     * Checks whether the form's field config has a SCHOOL_SELECTION field whose
     * educationFacilityFilterTypes is missing or empty, or contains SCHOOL.
     *
     * @param medplatFormVersionHistory The form version history holding the field config.
     * @return true if the `school_grant_types` list value key is needed, false otherwise.
     */
    private boolean checkForSchoolGrantRequirements(MedplatFormVersionHistory medplatFormVersionHistory) throws JsonProcessingException {
        if (Objects.isNull(medplatFormVersionHistory) || Objects.isNull(medplatFormVersionHistory.getFieldConfig())) {
            return false;
        }
        ObjectMapper objectMapper = new ObjectMapper();

        JsonNode fieldConfigNode = objectMapper.readTree(medplatFormVersionHistory.getFieldConfig());
        Iterator<Map.Entry<String, JsonNode>> fields = fieldConfigNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode fieldTypeNode = field.getValue().get("fieldType");
            if (fieldTypeNode != null) {
                String fieldType = fieldTypeNode.asText();
                if ("SCHOOL_SELECTION".equals(fieldType)) {
                    JsonNode facilityTypesNode = field.getValue().get("educationFacilityFilterTypes");
                    // A missing, JSON null or empty educationFacilityFilterTypes counts as no
                    // filter and needs the key; Jackson's isEmpty is size() == 0, so a plain
                    // string or number value also lands here.
                    if (Objects.isNull(facilityTypesNode) || facilityTypesNode.isNull()
                            || facilityTypesNode.isEmpty()) {
                        return true;
                    }
                    // Otherwise only an array containing the text SCHOOL needs the key; the first
                    // field that qualifies decides, and other SCHOOL_SELECTION fields are passed
                    // over.
                    if (facilityTypesNode.isArray()) {
                        for (JsonNode typeNode : facilityTypesNode) {
                            if ("SCHOOL".equals(typeNode.asText())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Re-validates a stored version history and saves the result on it: the validator receives the
     * row's config sections, the master's form type and the version's queries. Route errors from
     * the stored description are appended per key, as in getMedplatFormConfigByUuidAndVersion.
     * Parent forms are told only when the error flag or the serialised description differs from
     * what was stored; e.g. going from no errors to errors calls
     * propagateErrorsToParentForms(code, true).
     */
    private void validateAndUpdateErrors(UUID versionHistoryUuid) {
        try {
            MedplatFormVersionHistory medplatFormVersionHistory = medplatFormVersionHistoryRepository
                    .findById(versionHistoryUuid)
                    .orElseThrow(() -> new RuntimeException("Version history not found for UUID: " + versionHistoryUuid));
            MedplatFormConfigurationDto validationDto = new MedplatFormConfigurationDto();
            validationDto.setFormMasterUuid(medplatFormVersionHistory.getFormMasterUuid());
            validationDto.setVersionHistoryUuid(medplatFormVersionHistory.getUuid());
            validationDto.setVersion(medplatFormVersionHistory.getVersion());
            validationDto.setFieldConfig(medplatFormVersionHistory.getFieldConfig());
            validationDto.setFormVm(medplatFormVersionHistory.getFormVm());
            validationDto.setFormObject(medplatFormVersionHistory.getFormObject());
            validationDto.setExecutionSequence(medplatFormVersionHistory.getExecutionSequence());
            validationDto.setFormApi(medplatFormVersionHistory.getFormAPI());
            medplatFormMasterRepository.findById(medplatFormVersionHistory.getFormMasterUuid())
                    .ifPresent(master -> {
                        // A master without a form type leaves the DTO's form type null.
                        if (master.getFormType() != null) {
                            validationDto.setFormType(master.getFormType().name());
                        }
                    });
            List<MedplatFormQueryMaster> formQueries = medplatFormQueryMasterRepository
                    .findByVersionHistoryUuidAndOptionalQueryType(medplatFormVersionHistory.getUuid(), null);
            validationDto.setFormQueries(formQueries);
            ValidationResponse response = formConfigValidationService.validateFormConfig(validationDto);
            JsonNode prevResponse = null;
            if (medplatFormVersionHistory.getErrorDescription() != null) {
                prevResponse = objectMapper.readTree(medplatFormVersionHistory.getErrorDescription());
            }
            if (prevResponse != null && prevResponse.has("routeErrors")) {
                JsonNode prevRouteErrorsNode = prevResponse.get("routeErrors");
                if (prevRouteErrorsNode != null && !prevRouteErrorsNode.isEmpty()) {
                    if (response.getRouteErrors() == null) {
                        response.setRouteErrors(new HashMap<>());
                    }
                    Iterator<Map.Entry<String, JsonNode>> fields = prevRouteErrorsNode.fields();
                    while (fields.hasNext()) {
                        Map.Entry<String, JsonNode> entry = fields.next();
                        String routeKey = entry.getKey();
                        JsonNode errorsArray = entry.getValue();
                        List<String> errors = new ArrayList<>();
                        for (JsonNode errorNode : errorsArray) {
                            errors.add(errorNode.asText());
                        }
                        response.getRouteErrors().computeIfAbsent(routeKey, k -> new ArrayList<>()).addAll(errors);
                    }
                }
            }
            Boolean previousHasError = medplatFormVersionHistory.getHasError();
            String previousErrorDescription = medplatFormVersionHistory.getErrorDescription();
            boolean newHasError = response.isHasErrors();
            // The description is null whenever there are no errors, so a clean run clears it and
            // counts as a change only if something was stored before.
            String newErrorJson = newHasError ? objectMapper.writeValueAsString(response) : null;
            // Comparing the serialised JSON means any difference in the error content or its order
            // counts as a change, not only a flip of hasError.
            boolean errorChanged = !Objects.equals(previousHasError, newHasError) || !Objects.equals(previousErrorDescription, newErrorJson);
            MedplatFormMaster formMaster = medplatFormMasterRepository.findById(medplatFormVersionHistory.getFormMasterUuid()).orElse(null);
            if (errorChanged && formMaster != null && formMaster.getFormCode() != null) {
                formConfigValidationService.propagateErrorsToParentForms(formMaster.getFormCode(), newHasError);
            }
            medplatFormVersionHistory.setHasError(newHasError);
            medplatFormVersionHistory.setErrorDescription(newErrorJson);
            medplatFormVersionHistoryRepository.save(medplatFormVersionHistory);
        } catch (JsonProcessingException e) {
            // JSON parse or write errors become an IllegalStateException naming the version
            // history.
            throw new IllegalStateException("Error processing validation JSON for versionHistoryUuid: " + versionHistoryUuid, e);
        }
    }
}
