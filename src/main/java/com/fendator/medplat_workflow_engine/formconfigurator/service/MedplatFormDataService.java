/*
 * Declares the operations on submitted form data, keyed by form code, form version history UUID,
 * flow UUID and a master UUID. Submitted data is passed as a String together with FormDataType and
 * SubmissionSource. The query methods take and return QueryWithSQLDto, and a
 * MedplatFormSubmissionException can be stored through this interface.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service;

import com.fendator.medplat_workflow_engine.exception.MedplatFormSubmissionException;
import com.fendator.medplat_workflow_engine.external.query.dto.QueryWithSQLDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormDataDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormDataMasterDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormDataResponseDto;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormDataType;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.SubmissionSource;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

public interface MedplatFormDataService {

    /**
     * Takes both the form code and the version history UUID, plus a caller-supplied form data
     * UUID, and returns a UUID.
     */
    UUID dumpFormData(String formCode, UUID versionHistoryUUID, UUID flowUUID, UUID formDataUUID, String data, FormDataType type, SubmissionSource submissionSource);

    void processFormData(UUID masterUUID);

    /**
     * Takes the request DTO and a response DTO and returns a MedplatFormDataResponseDto, alongside
     * the same identifiers that dumpFormData takes.
     */
    MedplatFormDataResponseDto saveFormData(MedplatFormDataDto medplatFormDataDto, MedplatFormDataResponseDto medplatFormDataResponseDto, String formCode, UUID versionHistoryUUID, UUID flowUUID, String data, UUID masterUUID);

    /**
     * The only method here that declares the checked JsonProcessingException, so callers must
     * catch or rethrow it.
     */
    QueryWithSQLDto executeFormActionQuery(UUID masterUUID, QueryWithSQLDto queryDto) throws JsonProcessingException;

    QueryWithSQLDto executeFormConfiguratorQuery(QueryWithSQLDto queryDto);

    void saveMedplatFormSubmissionException(MedplatFormSubmissionException medplatFormSubmissionException);

    /**
     * Filters by form code and version within a LocalDateTime range, and takes Integer limit and
     * offset.
     */
    List<MedplatFormDataMasterDto> getFilteredFormData(String formCode, String version, LocalDateTime startDate, LocalDateTime endDate, Integer limit, Integer offset);

    /**
     * Takes a list of form master UUIDs and returns nothing.
     */
    void changeInProcessingToPendingState(List<UUID> allFormMasterUUIDList);
}
