/*
 * Holds the settings of one generated form field as a Jackson-mapped bean with Lombok getters and
 * setters. Common settings come first. The type-specific groups after them are marked by trailing
 * comments such as Number, Date or Media.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;

/**
 * Null properties are dropped when writing JSON, so unset type-specific settings do not appear in
 * the output. Unknown incoming properties are skipped when reading.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class MedplatGeneratedFieldDto {

    private String id;
    private String fieldName;
    private String fieldType;
    private String label;
    private String placeholder;
    private String bindTo;
    private String fieldKey;
    /**
     * These Boolean defaults are non-null, so they are written out even when the input omitted
     * them, unless they are later set to null. isRequired has no default and is left out until
     * set.
     */
    private Boolean isStandardField = false;
    private Boolean isVisible = true;
    private Boolean isRequired;
    private Boolean isDisabled = false;
    private Boolean hasAsyncValidation = false;
    /**
     * Object-typed settings accept any JSON shape. Starting them at null keeps them out of the
     * output until they are assigned.
     */
    private Object styleConfig = null;
    private Object events;
    private Object alertMsgConfig;
    private Object visibility = null;
    private Object disability = null;
    private Object requirable = null;
    private Object validity = null;
    private Boolean allowDecimal; //Number
    private String pattern; //Text
    private String patternMessage;
    private String minMessage;
    private String maxMessage;
    private Integer minLength; //Text
    private Integer maxLength;
    private Integer rows; //Text Area
    private Boolean isMultiple;
    private Boolean additionalStaticOptionsRequired;
    private Boolean hasOtherOption;
    private Boolean hasNoneOption;
    private String optionsType;
    private Boolean isBoolean;
    /**
     * Each static option is a free-form map of keys to values.
     */
    private List<Map<String, Object>> staticOptions;
    private Object initialView; //Date
    private Object minField; //Date
    private Object maxField; //Date
    private Boolean hasSimplifiedModeEnabled;//Diagnosis
    private Object isStaticOrDynamic; //Diagnosis Source
    private String fileUploadType; //Media
    private List<String> allowedExtensions;
    private Integer maxNoOfFiles;
    private Integer requiredNoOfFiles;
    private String maxFileSize;
    private String fileSaveLocation;
    private Object sourceValueType; //QR
    private Object sourceType;
    private Object displayType;
    private Boolean isClickable; //Label
    private String startIcon;
    private String endIcon;
    private String variantType;
    private String sizeType;
    private String color;
    private Object clickConfig;
    private String labelMediaUUID;
    private String mediaFileName;
    private Object labelMedia;
    private String tooltip;
}
