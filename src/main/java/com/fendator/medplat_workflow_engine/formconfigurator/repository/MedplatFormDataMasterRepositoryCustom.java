/*
 * Declares the hand-written queries that MedplatFormDataMasterRepositoryImpl runs in SQL: filtered
 * and paged form data in error or validation states, a client secret, an active system setting, an
 * active auth provider, and the protected field key and IV pair.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.AuthProviderMasterDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormDataMasterDto;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

public interface MedplatFormDataMasterRepositoryCustom {
    List<MedplatFormDataMasterDto> getFilteredFormData(String formCode, String version, LocalDateTime startDate, LocalDateTime endDate, Integer limit, Integer offset);

    String getClientSecret(String clientId);

    String getSystemConfigValue(String key);

    AuthProviderMasterDto getAuthProviderByCode(String code);

    Map<String, String> getProtectedFieldKeyAndIV();
}
