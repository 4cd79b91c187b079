/*
 * Maps a configuration property key to a fixed, human-readable sentence explaining that property,
 * for display alongside form field settings or validation results. A single static method holds
 * all texts in one string switch, so lookups are stateless and need no setup or call order. A key
 * that matches no case but carries a colon suffix, such as "minLength:2", is reduced to the part
 * before the first colon and looked up again. Anything still unmatched yields the literal "N.A".
 * Every returned value is a string literal, so callers get a non-null result for any non-null key.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.utils;

/**
 * Holds only a static method and no fields, so it is used without instances and has no shared
 * state between threads.
 */
public class FieldDescriptionUtil {

    /**
     * Resolves a description in at most two switch passes: one on the key as given and, for
     * colon-indexed keys, one on the base key. The key must not be null, since switching on a null
     * String throws NullPointerException before any case is tested.
     */
    public static String getFieldDescription(String fieldKeyCode) {
        // Matching is exact and case-sensitive through String equals, so "Label" or " label" falls
        // to the default branch and, having no colon, returns "N.A". Supporting a new property
        // means adding a case here with its text.
        switch (fieldKeyCode) {
            case "fieldName":
                return "Displayed in the configuration panel to help identify the field.";
            case "label":
                return "Displayed on the end-user interface as the field name.";
            case "tooltip":
                return "This text will be displayed inside the tooltip on the rendering side.";
            case "placeholder":
                return "This text appears inside the input field.";
            case "bindTo":
                return "Specifies the source object this field is linked with.";
            case "fieldKey":
                return "Unique identifier used to reference this field in configuration.";
            // The "is"-prefixed keys here and below are toggle properties, and their texts
            // describe the effect of the toggle being on.
            case "isVisible":
                return "Controls whether the field should be displayed on the rendering side.";
            case "isRequired":
                return "Determines whether the field must be filled in before submission.";
            case "isDisabled":
                return "Disables user interaction with the field if enabled.";
            case "initialView":
                return "Specifies the default view mode (day, month, or year) that the date picker opens with.";
            case "minField":
                return "Sets the minimum date-time value based on another field.";
            case "maxField":
                return "Sets the maximum date-time value based on another field.";
            // Two distinct keys, additionalFilters and healthFacilityFilterTypes, return the same
            // sentence, so editing one text leaves the other unchanged unless both are updated.
            case "additionalFilters":
                return "Select one or more health facility types to filter the options shown on the rendered view.";
            case "healthFacilityFilterTypes":
                return "Select one or more health facility types to filter the options shown on the rendered view.";
            case "loadHospital":
                return "Select which source to load the hospitals list.";
            case "levelTo":
                return "Specify the relative referral level for the patient.";
            case "allowedSelection":
                return "Specify if you allow any selection or user assigned ones only.";
            case "profileType":
                return "Select if the profile is for the mother or the child.";
            case "baseFields":
                return "Define the primary set of fields that form the base structure of the profile.";
            case "tabs":
                return "Specify tab configurations used to organize fields into separate sections on the rendered UI.";
            case "optionsType":
                return "Select the source to load the options.";
            // Some texts, such as this one and the "Has Other Option?" style entries further down,
            // are phrased as the question shown next to a yes/no control rather than as an
            // explanation.
            case "isBoolean":
                return "Is this true/false question?";
            case "staticOptions":
                return "Configure static options that will be shown in the selection field on the rendering side.";
            case "loadBy":
                return "Select the source to load data in the table.";
            case "tableConfig":
                return "Define various fields and actions of the table displayed on the rendering side.";
            case "queryConfig":
                return "Configure query of the data used to populate the field.";
            case "tableTitle":
                return "Title shown above the table on the rendered view. Supports dynamic placeholders for flexible content.";
            // serialNoRequired is worded as removing serial support, the reverse sense of the
            // neighbouring toggles, which add a feature when on.
            case "serialNoRequired":
                return "Toggle to remove serial support.";
            case "isSearchSupported":
                return "Toggle to add search support in table.";
            case "isPdfDownloadSupported":
                return "Toggle to add download the table as PDF option.";
            case "isExcelDownloadSupported":
                return "Toggle to add the option to download the table as Excel sheet.";
            case "additionalStaticOptionsRequired":
                return "Additional Static Options Required?";
            case "isMultiple":
                return "Is Multiple?";
            case "hasOtherOption":
                return "Has Other Option?";
            case "hasNoneOption":
                return "Has None Option?";
            case "fileUploadType":
                return "Select the type of file that can be uploaded.";
            case "allowedExtensions":
                return "Select one or more file extensions that are allowed for upload.";
            case "maxNoOfFiles":
                return "Specifies the maximum number of files a user can upload.";
            case "requiredNoOfFiles":
                return "Defines the number of files a user must upload to proceed.";
            case "maxFileSize":
                return "Sets the maximum allowed size for each file uploaded, in megabytes.";
            case "validity":
                return "Determines when the field is considered valid on the rendering side.";
            case "rows":
                return "Sets the number of rows in the text area for the user.";
            case "minLength":
                return "Sets the minimum length of characters required for the field.";
            case "maxLength":
                return "Sets the maximum length of characters required for the field.";
            case "hasAsyncValidation":
                return "Toggle to add async validation.";
            case "pattern":
                return "Defines the expected input format using a regex pattern.";
            case "startIcon":
                return "Select the icon to be shown at the left end of the field in rendering side.";
            case "endIcon":
                return "Select the icon to be shown at the right end of the field in rendering side.";
            case "infoVariable":
                return "Select the source variable.";
            case "displayType":
                return "Select the type of datatype that is being displayed.";
            case "isStaticOrDynamic":
                return "Set if the field displays static values or dynamic values.";
            case "isClickable":
                return "Is the button clickable?";
            case "viewType":
                return "Set if this field is view only or editable.";
            case "baseDate":
                return "Select one or more base dates that will be used to calculate the schedule or due dates.";
            case "fetchType":
                return "Select ID to be fetched.";
            case "fields":
                return "Select the fields that will displayed in rendering side as filter options.";
            case "openByDefault":
                return "Open By Default?";
            // filterQueries and mobileConfig form a pair distinguished only by the web versus
            // mobile wording of their texts.
            case "filterQueries":
                return "Configure query used for the web";
            case "mobileConfig":
                return "Configure query used for the mobile";
            case "fetchUptoLevel":
                return "Select the level up to which location data should be fetched.";
            case "requiredUptoLevel":
                return "Select the required upto level.";
            case "fetchAccordingToUserAoi":
                return "Fetch According To User AOI?";
            case "isConfirmPasswordSupportRequired":
                return "Add confirm password or not.";
            case "recordsLimit":
                return "Specifies the maximum number of records to display per page in paginated views.";
            case "variantType":
                return "Select the type of button to be rendered.";
            case "sizeType":
                return "Select the size of button displayed on the rendering side.";
            case "color":
                return "Select the color of button displayed on the rendering side.";
            case "clickConfig":
                return "Defines the actions or behaviors triggered when the button is clicked.";
            case "imagePoints":
                return "Define the metadata for points annotated on the image.";
            // min and max, like minLength and maxLength above, are separate keys with mirrored
            // texts, so a change to one bound's wording usually needs the same change in its
            // partner.
            case "min":
                return "Sets the minimum value acceptable for the field.";
            case "max":
                return "Sets the maximum value acceptable for the field.";
            case "asyncValidation":
                return "Configure async validations.";
            case "url":
                return "Enter the URL.";
            case "listValueFieldVisibility":
                return "Configure the visibilities of various fields.";
            case "optionsKey":
                return "Write the key for options.";
            case "optionsValue":
                return "Write the value for options.";
            case "keyDataType":
                return "Select the type of data.";
            case "allowedLocationTypes":
                return "Select multiple location types to be allowed.";
            case "allowedNoOfLocations":
                return "Limit the number of locations.";
            case "infoText":
                return "Write the source.";
            case "infoDropdown":
                return "Select the source to be loaded.";
            // Each date bound has two entries: the plain Config key describes field-binding
            // control, and the ManDateConfig key describes conditions on other field values.
            case "customMinDateConfig":
                return "Defines conditions or field bindings to dynamically control the minimum date.";
            case "customMinManDateConfig":
                return "Define conditions for the minimum date field based on other field values.";
            case "customMaxDateConfig":
                return "Defines conditions or field bindings to dynamically control the maximum date.";
            case "customMaxManDateConfig":
                return "Define conditions for the maximum date field based on other field values.";
            case "hospitalField":
                return "Select the field to load hospital source.";
            case "hospitalVariable":
                return "Select the variable to load hospital source.";
            case "fetchTypePath":
                return "Select the path for the ID.";
            case "immunisationFetchPath":
                return "Define the path to load the ID.";
            case "displayFormat":
                return "Display the array type data in following format";
            case "allowDecimal":
                return "Choose whether the number input should allow decimals";
            case "fileSaveLocation":
                return "Choose folder where the file will be saved";
            case "chargesType":
                return "Select the type in which charges will be applied";
            case "discountType":
                return "Select the type in which discount will be applied";
            case "chargeValue":
                return "Type the extra charges to be applied";
            case "discountValue":
                return "Type the discount to be applied";
            case "mediaSourceType":
                return "Select the source from which media will be loaded.";
            case "mediaUrl":
                return "Enter the URL from which media will be loaded.";
            case "mediaUpload":
                return "Upload the media file to be displayed.";
            case "mediaUUIDVariable":
                return "Select the variable that contains the media UUID.";
            case "mediaFileNameVariable":
                return "Select the variable that contains the media file name.";
            case "mediaUrlVariable":
                return "Select the variable that contains the media URL.";
            case "mediaTitle":
                return "Enter the title of the media to be displayed.";
            case "mediaTitlePosition":
                return "Select the position where the media title will be displayed.";
            // The last three named keys return sentences worded as a statement that something in
            // the configured value is missing or invalid, not as guidance on how to fill it in.
            case "headerButtons":
                return "One or more header buttons is not available";
            case "preValidation":
                return "Configuration for pre-validation queries or conditions contains invalid or missing references.";
            case "confirmationConfig":
                return "Configuration for the submission confirmation modal contains invalid references.";
            // queryParameters shares its text with queryConfig, so both keys read identically to
            // the user.
            case "queryParameters":
                return "Configure query of the data used to populate the field.";
            // Reached for any key not listed above, including the empty string.
            default:
                // Indexed keys like "name:1" fall back to the description of the base key
                if(fieldKeyCode.contains(":")){
                    // split(":") cuts at every colon and only element 0 is kept, so "tabs:3"
                    // becomes "tabs" and "tabs:3:1" also becomes "tabs". The base key contains no
                    // colon, so the recursive call cannot take this branch again and the recursion
                    // stops after one level. A key starting with a colon, such as ":x", yields an
                    // empty base key, which matches no case and returns "N.A".
                    String baseKey = fieldKeyCode.split(":")[0];
                    return getFieldDescription(baseKey);
                }
                // "N.A" is the single fallback text. Since null is never returned, callers that
                // need to tell known keys from unknown ones must compare against this exact
                // literal.
                return "N.A";
        }
    }
}
