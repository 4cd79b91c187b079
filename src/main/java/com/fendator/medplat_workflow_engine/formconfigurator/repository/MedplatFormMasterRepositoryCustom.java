/*
 * Declares the hand-written queries that MedplatFormMasterRepository offers beside its derived
 * finders. They list and fetch forms as DTOs, return form configurations as strings keyed by UUID,
 * version, menu id or form code, and read active languages and missing translations. The
 * translation methods pass rows as lists of maps or as Spring MapSqlParameterSource objects
 * holding named SQL parameters.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormMasterDto;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormStandardFieldMaster;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public interface MedplatFormMasterRepositoryCustom {
    List<MedplatFormMasterDto> getMedplatForms(Integer menuId, Boolean showInactives);

    MedplatFormMasterDto getMedplatFormByUuid(UUID uuid);

    String getMedplatFormConfigByUuid(UUID uuid);

    String getMedplatConfigsByMenuConfigId(Integer menuId);

    String getMedplatFormConfigByUuidAndVersion(UUID uuid, String version);

    String getMedplatFormConfigByUuidForEdit(UUID uuid);

    /**
     * The caller supplies the standard field definitions along with the form code and version.
     */
    String getMedplatFormConfigByFormCode(String formCode, String version, List<MedplatFormStandardFieldMaster> standardFields);

    List<Map<String, Object>> getActiveLanguages();

    List<Map<String, Object>> getMissingTranslations(Integer languageId, int batchSize);

    void broadcastInsertTranslations(List<MapSqlParameterSource> params);

    String getFormConfigByUuid(UUID uuid);
}
