/*
 * A form master and one of its versions travel together in one plain object with no logic: master
 * fields such as name, code, state and type sit beside version fields such as templates, field
 * config and execution sequence.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import com.fendator.medplat_workflow_engine.formconfigurator.enums.State;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormQueryMaster;

import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A form master with one of its versions, as the configurator sends and validates it. The JSON
 * parts of the version are held as text.
 */
@Getter
@Setter
public class MedplatFormConfigurationDto {
    private UUID formMasterUuid;
    private UUID versionHistoryUuid;
    private String formCode;
    private String formName;
    private String description;
    private Integer menuConfigId;
    private State state;
    private Boolean isSeparateFeature;
    /**
     * Held as text here, while MedplatFormMaster holds a FormType enum, so the value must match
     * one of that enum's names when converted.
     */
    private String formType;
    /**
     * currentVersion is the master's version in use; version and versionDescription describe the
     * version carried in this object.
     */
    private String currentVersion;
    private String version;
    private String versionDescription;
    private String templateConfig;
    private String mobileTemplateConfig;
    private String templateCss;
    private String fieldConfig;
    private String formObject;
    private String formVm;
    private String formApi;
    private String executionSequence;
    private String queryConfig;
    private String pageParams;
    private String offlineSettings;
    private String listValueFieldKeys;
    private String returnObject;
    /**
     * Held as entities, unlike the query DTOs that MedplatFormConfiguratorMapper converts.
     */
    private List<MedplatFormQueryMaster> formQueries;
}
