/*
 * Declares the form configurator's service operations. They cover saving, updating, duplicating
 * and versioning form configurations, and reading configurations as JSON strings by UUID, version,
 * form code or menu id. They also cover form queries, standard fields, route graphs, server
 * version mappings and migration queries, as well as uploading and fetching media files.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service;

import com.fendator.medplat_workflow_engine.exception.MedplatMigrationException;
import com.fendator.medplat_workflow_engine.external.query.dto.QueryWithSQLDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormConfigurationDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormDocumentDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormLinkedFormsDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormMasterDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormQueryMasterDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormRouteGraphMasterDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormStandardFieldDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatMigrationQueryMasterDto;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormQueryType;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormQueryMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormRouteGraphMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormServerSyncVersionMapMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatMigrationQueryMaster;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.web.multipart.MultipartFile;

public interface MedplatFormService {

    /**
     * Takes a MultipartFile with the configuration, unlike saveMedplatFormConfigurationStable,
     * which takes the DTO alone. Both return an Integer.
     */
    Integer saveMedplatFormConfiguration(MedplatFormConfigurationDto medplatFormConfigurationDto, MultipartFile xlsFile);

    void updateMedplatFormConfiguration(MedplatFormConfigurationDto medplatFormConfigurationDto);

    void updateFormBuilderTypeToAdvanced(UUID formMasterUuid);

    void duplicateMedplatFormConfiguration(MedplatFormConfigurationDto newFormDto, UUID originalFormUuid, String originalVersion);

    void updateMedplatFormVersion(MedplatFormConfigurationDto medplatFormConfigurationDto);

    /**
     * Like the other configuration getters below, this returns JSON as a String rather than a DTO.
     * MedplatFormMasterRepositoryImpl has a method of the same name and parameters that builds
     * such a string in SQL.
     */
    String getMedplatFormConfigByUuidAndVersion(UUID uuid, String version);

    Integer saveMedplatFormConfigurationStable(MedplatFormConfigurationDto medplatFormConfigurationDto);

    void updateMedplatFormVersionHistoryByField(MedplatFormConfigurationDto medplatFormConfigurationDto, String field);

    String getMedplatFormConfigByUuidForEdit(UUID uuid);

    /**
     * Unlike the repository method of the same name, this takes no list of standard fields.
     */
    String getMedplatFormConfigByFormCode(String formCode, String version);

    List<MedplatFormMasterDto> getMedplatForms(Integer menuConfigId, Boolean showInactives);

    MedplatFormMasterDto getMedplatFormByUuid(UUID uuid);

    String getMedplatFormConfigByUuid(UUID uuid);

    String getMedplatConfigsByMenuConfigId(Integer menuConfigId);

    Boolean validateWebQuery(QueryWithSQLDto querySQLDto);

    List<MedplatFormQueryMaster> getAllFormQueries(UUID versionHistoryUUID, FormQueryType queryType);

    void saveFormQueries(List<MedplatFormQueryMasterDto> medplatFormQueryMasterDtos, UUID versionHistoryUUID, FormQueryType queryType);

    /**
     * Takes a list of queries and a primitive boolean isSecure, and returns a list of
     * QueryWithSQLDto.
     */
    List<QueryWithSQLDto> executeForFormConfigurator(List<QueryWithSQLDto> queryDtos, boolean isSecure);

    void resetDraftConfig(UUID formMasterUUID, String version);

    String convertPostgreSQLToSQLLite(String query);

    List<String> returnColumnsQuery(String query);

    List<String> returnColumnsQueryForMobile(String query);

    String naturalLanguageToRegex(String query);

    void deleteFormQueries(List<MedplatFormQueryMasterDto> medplatFormQueryMasterDtos);

    /**
     * checkQueryCodeAvailability tests one code and checkQueryCodesAvailability a list, both
     * within one form version history UUID, and both return a primitive boolean.
     */
    boolean checkQueryCodeAvailability(UUID formVersionHistoryUuid, String queryCode);

    boolean checkQueryCodesAvailability(UUID formVersionHistoryUuid, List<String> queryCodes);

    boolean checkFormCodeAvailability(String formCode);

    Map<String, Object> uploadFile(List<MultipartFile> filesToUpload, UUID versionReferenceUUID, String moduleName);

    /**
     * Takes raw bytes with a filename and content type instead of a MultipartFile, and returns a
     * MedplatFormDocumentDto rather than the Map that uploadFile returns.
     */
    MedplatFormDocumentDto uploadFileToFileSystem(byte[] bytes, String filename, String contentType, UUID versionReferenceUUID, String moduleName);

    /**
     * getFile and getFileByUUID declare the checked FileNotFoundException, while
     * getFileByMediaUUIDAndMediaName declares none and takes the media name first.
     */
    File getFile(UUID versionReferenceUUID, UUID mediaUUID) throws FileNotFoundException;

    File getFileByUUID(UUID mediaUUID, boolean isThumbnail) throws FileNotFoundException;

    MedplatFormConfigurationDto getMedplatFormUUIDByVersionHistoryUUID(UUID versionHistoryUUID);

    void createShallowMediaReference(MedplatFormDocumentDto medplatFormDocumentDto);

    LinkedHashMap<String, Boolean> checkIfFilesExistOrNot(List<String> fileNameList);

    List<MedplatFormStandardFieldDto> getAllStandardFields();

    void saveStandardField(MedplatFormStandardFieldDto medplatFormStandardFieldDto);

    void updateStandardField(MedplatFormStandardFieldDto medplatFormStandardFieldDto);

    /**
     * Takes a query string and returns an int.
     */
    int executeFlywayForStandardField(String queryString);

    void saveRouteGraphs(MedplatFormRouteGraphMasterDto medplatFormRouteGraphMasterDto);

    List<MedplatFormRouteGraphMaster> getRouteGraphsBySourceFormCodeAndSourceVersionHistoryUUID(MedplatFormRouteGraphMasterDto medplatFormRouteGraphMasterDto);

    /**
     * The only method of this interface that declares JsonProcessingException.
     */
    List<MedplatFormLinkedFormsDto> getAllLinkedFormsByMenuConfigId(Integer menuConfigId) throws JsonProcessingException;

    List<MedplatFormServerSyncVersionMapMaster> getVersionMappingsByFormCodeAndDestinationServerCode(String formCode, String destinationServerCode);

    /**
     * Takes only a destination form code, whereas
     * getRouteGraphsBySourceFormCodeAndSourceVersionHistoryUUID takes a DTO.
     */
    List<MedplatFormRouteGraphMaster> getAllParentRouteGraphs(String destinationFormCode);

    File getFileByMediaUUIDAndMediaName(String mediaName, UUID mediaUUID);

    MedplatMigrationQueryMaster saveMigrationQueryByFormMasterUUID(MedplatMigrationQueryMasterDto medplatMigrationQueryMasterDto);

    MedplatMigrationQueryMaster updateMigrationQueryByUUID(MedplatMigrationQueryMasterDto medplatMigrationQueryMasterDto);

    List<MedplatMigrationQueryMaster> getMigrationQueriesByFormMasterUUID(UUID formMasterUUID, boolean isExecuted);

    /**
     * isSecure is a boxed Boolean here but a primitive boolean in executeForFormConfigurator, so a
     * null can reach this implementation.
     */
    void executeMigrationsByForm(MedplatMigrationQueryMasterDto medplatMigrationQueryMasterDto, Boolean isSecure);

    void saveMigrationException(MedplatMigrationException medplatMigrationException);

    List<UUID> getMigrationUUIDsByListOfFormMasterUUID(List<UUID> formMasterUUIDs);

    /**
     * getAssignedQueriesToUser takes form version history UUIDs, while getAssignedFormsToUser
     * takes Integer menu config ids.
     */
    List<MedplatFormQueryMasterDto> getAssignedQueriesToUser(List<UUID> formVersionHistoryUuids);

    List<MedplatFormConfigurationDto> getAssignedFormsToUser(List<Integer> menuConfigIds);
}
