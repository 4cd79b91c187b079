/*
 * Checks a mobile form layout, held as a Jackson tree, against the form's fields, variables,
 * queries, flows and page parameters, and records problems in the response's mobile layout error
 * map keyed by element id. validate gathers the profile and formLayout elements into one array,
 * fills them in with addConfigForLayout, then passes them to getMobileLayoutWithErrorChecks. That
 * method builds lookup lists from the context and walks the tree through
 * processMobileElementsRecursively, which sends each element to a handler by type. Each check adds
 * its error key on failure and removes it on success, so entries already in the map affect the
 * result.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.global;

import com.fendator.medplat_workflow_engine.formconfigurator.constants.FormConfiguratorConstants;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ValidationRule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and run as one ValidationRule; the target argument is not read,
 * since all input comes from the context.
 */
@Component
public class MobileLayoutValidator implements ValidationRule<Object> {

    private static final Logger log = LoggerFactory.getLogger(MobileLayoutValidator.class);
    /**
     * Used only to create the empty array node that holds the combined profile and layout
     * elements.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * The four error keys that checkDeleteConfigErrorsMobile owns: it clears all of them for a
     * loop element before re-checking its delete actions, so a fixed action drops its old error.
     */
    private static final List<String> DELETE_CONFIG_ERRORS = List.of("Delete-Config:Variable", "Delete-Config:Field",
            "Delete-Config:Query", "Delete-Config:Query-Response-Path");

    @Override
    public void validate(Object target, FormValidationContext context, ValidationResponse response) {
        // The template config must be non-null and the field config node must be an ObjectNode,
        // because the cast below fails on any other node type.
        JsonNode mobileTemplateConfig = context.getMobileTemplateConfig();
        JsonNode medplatFieldConfigs = context.getFieldConfigNode();

        ArrayNode combinedElements = mapper.createArrayNode();
        // The profile is checked as an element in its own right and goes first. When profile is
        // missing or not an object, only the formLayout items are checked.
        JsonNode profileNode = mobileTemplateConfig.path("profile");
        if (profileNode.isObject()) {
            combinedElements.add(profileNode);
        }
        JsonNode formLayoutNode = mobileTemplateConfig.path("formLayout");
        if (formLayoutNode.isArray()) {
            // The layout array's items are appended one by one, so the profile and the top-level
            // layout elements form one sibling list for the Tabset and Form Submission check.
            combinedElements.addAll((ArrayNode) formLayoutNode);
        }

        // Enrichment must run before the checks, because handleMobileField reads the fieldName
        // written onto FIELD elements and handleMobileFilter reads the fieldName written into
        // FILTER configs. Both would report deleted fields without this step.
        this.addConfigForLayout(combinedElements, (ObjectNode) medplatFieldConfigs);
        this.getMobileLayoutWithErrorChecks(combinedElements, context, false, response);
    }

    /**
     * Public entry for one sibling list: it prepares lookup lists once and then starts the
     * recursive walk. The Tabset and Form Submission conflict check runs only on the list passed
     * in. From validate, that is the top-level list; nested lists are reached through
     * processMobileElementsRecursively and skip it.
     */
    public void getMobileLayoutWithErrorChecks(ArrayNode elementList, FormValidationContext context, boolean isInLoopElement, ValidationResponse response) {
        // A null or empty list leaves the error map untouched, including any entries already in
        // it.
        if (elementList == null || elementList.isEmpty()) {
            return;
        }

        // Copied into a plain list so the recursive walker can take the same type for top-level
        // and child element lists.
        List<JsonNode> elements = new ArrayList<>();
        elementList.forEach(elements::add);

        // Pre-fetch context fields
        List<Map<String, Object>> fieldList = context.getFieldList();
        Set<String> formVmVariableList = context.getFormVariableNames();
        List<String> bindToList = context.getBindToList();
        List<String> sourceList = context.getSourceList();
        List<String> backendFlowListIds = context.getBackendFlowListIds();
        List<String> formObjectGroupKeys = context.getFormObjectGroupKeys();
        List<String> formObjectArrayKeysWithIndex = context.getFormObjectArrayKeysWithIndex();
        List<Map<String, Object>> variableList = context.getVariableList();

        boolean isSearchOrWrapperForm = isSearchOrWrapperForm(context);

        // Bind-to object keys combine group keys and indexed array keys, and either source may be
        // null. They are later matched against a FORM_QUERY delete action's response path.
        List<String> bindToObjectKeys = new ArrayList<>();
        if (formObjectGroupKeys != null) bindToObjectKeys.addAll(formObjectGroupKeys);
        if (formObjectArrayKeysWithIndex != null) bindToObjectKeys.addAll(formObjectArrayKeysWithIndex);
        // Filter out the root info and form data keys
        bindToObjectKeys = bindToObjectKeys.stream()
                .filter(item -> !"__infoData__".equals(item) && !"__formData__".equals(item))
                .collect(Collectors.toList());

        // Collects variable values that name arrays: a variable counts when its type is ARRAY or
        // its value holds a bracketed segment. For example, "items[0]" and "rows[]" both match,
        // "items" does not. A missing type or value becomes the text "null" through String.valueOf
        // and is not treated as ARRAY.
        List<String> arrayVariableList = new ArrayList<>();
        if (variableList != null) {
            Pattern pattern = Pattern.compile("\\[[^\\]]*\\]");
            for (Map<String, Object> variable : variableList) {
                String type = String.valueOf(variable.get("type"));
                String value = String.valueOf(variable.get("value"));
                // These values serve as extra valid sources for FIXED loops in handleMobileLoop,
                // next to the context's source list.
                if ("ARRAY".equals(type) || pattern.matcher(value).find()) {
                    arrayVariableList.add(value);
                }
            }
        }

        // Find Tabset / Form Submission combination conflicts at current array level
        JsonNode tabset = null;
        JsonNode formSubmission = null;
        // If a level holds several elements of the same type, the later one overwrites the
        // earlier, so only the last TABSET and the last FORM_SUBMISSION are checked.
        for (JsonNode el : elements) {
            if ("TABSET".equals(el.path("type").asText())) tabset = el;
            if ("FORM_SUBMISSION".equals(el.path("type").asText())) formSubmission = el;
        }

        // A multiple-mode tabset next to a form submission on the same level is an error for both,
        // except in SEARCH or WRAPPER forms. Both ids get their key, so the client can mark both
        // elements.
        if (!isSearchOrWrapperForm && tabset != null && "multiple".equals(tabset.path("config").path("mode").asText()) && formSubmission != null) {
            addItemIfNotExists(response.getMobileLayoutErrors(), formSubmission.path("id").asText(), "FORM_SUBMISSION:outside_tabset_not_allowed");
            addItemIfNotExists(response.getMobileLayoutErrors(), tabset.path("id").asText(), "TABSET:form_submission_outside");
        } else {
            if (formSubmission != null) removeItemIfExists(response.getMobileLayoutErrors(), formSubmission.path("id").asText(), "FORM_SUBMISSION:outside_tabset_not_allowed");
            if (tabset != null) removeItemIfExists(response.getMobileLayoutErrors(), tabset.path("id").asText(), "TABSET:form_submission_outside");
            if (isSearchOrWrapperForm && formSubmission != null) removeItemIfExists(response.getMobileLayoutErrors(), formSubmission.path("id").asText(), "FORM_SUBMISSION:outside_tabset_not_allowed");
        }

        processMobileElementsRecursively(elements, isInLoopElement, response, context, 
                fieldList, formVmVariableList, bindToList, sourceList, 
                backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
    }

    /**
     * Walks one list of siblings and sends each element to its handler by type. Container-like
     * handlers call back here for their children, so depth follows the JSON nesting. The twelve
     * parameters are the context lookups built once in getMobileLayoutWithErrorChecks and passed
     * down unchanged, with only the loop flag changing.
     */
    private void processMobileElementsRecursively(List<JsonNode> elementList, boolean isInLoopElement, ValidationResponse response, 
                                                   FormValidationContext context, List<Map<String, Object>> fieldList,
                                                   Set<String> formVmVariableList, List<String> bindToList, List<String> sourceList,
                                                   List<String> backendFlowListIds, List<String> bindToObjectKeys,
                                                   List<String> arrayVariableList, List<Map<String, Object>> variableList) {
        // Recomputed on each call from the context's form type; the value is the same on every
        // level.
        boolean isSearchOrWrapperForm = isSearchOrWrapperForm(context);

        for (JsonNode element : elementList) {
            // The flag handed to children is true inside any LOOP ancestor or for a LOOP itself.
            // For example, in LOOP > CONTAINER > FIELD the container receives true from the loop,
            // and the field then sees true as its own isInLoopElement.
            boolean isLoopField = "LOOP".equals(element.path("type").asText()) || isInLoopElement;
            String elementId = element.path("id").asText();
            String elementType = element.path("type").asText();

            // Check if element has a profile
            if (element.hasNonNull("profile")) {
                JsonNode profile = element.get("profile");
                String profileId = profile.path("id").asText();
                handleMobileField(profile, profileId, isInLoopElement, response);
            }

            // A missing type reads as an empty string and falls to the default case. Types with no
            // case here, such as CARD, are neither checked nor descended into during this walk.
            switch (elementType) {
                case "LOOP" -> handleMobileLoop(element, elementId, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
                case "TABSET" -> handleMobileTabset(element, elementId, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
                case "STEPPER" -> handleMobileStepper(element, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
                case "PAGE" -> handleMobilePage(element, elementId, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
                case "TAB" -> handleMobileTab(element, elementId, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
                case "FILTER" -> handleMobileFilter(element, elementId, response);
                case "FORM_SUBMISSION" -> handleMobileFormSubmission(element, elementId, response, backendFlowListIds, isSearchOrWrapperForm);
                // Fields get the parent's loop flag, not isLoopField, so a field is judged by
                // whether an enclosing element is a loop.
                case "FIELD" -> handleMobileField(element, elementId, isInLoopElement, response);
                case "FORM" -> handleForm(element, elementId, response, context);
                case "CONTAINER" -> handleMobileContainer(element, elementId, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
                default -> { /* No-op */ }
            }
        }
    }

    /**
     * Steppers have no checks of their own; their children are walked with the same loop flag.
     */
    private void handleMobileStepper(JsonNode element, boolean isLoopField, ValidationResponse response,
                                     FormValidationContext context, List<Map<String, Object>> fieldList,
                                     Set<String> formVmVariableList, List<String> bindToList, List<String> sourceList,
                                     List<String> backendFlowListIds, List<String> bindToObjectKeys,
                                     List<String> arrayVariableList, List<Map<String, Object>> variableList) {
        List<JsonNode> childElements = new ArrayList<>();
        if (element.has("elements") && element.get("elements").isArray()) {
            element.get("elements").forEach(childElements::add);
        }
        processMobileElementsRecursively(childElements, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
    }

    private void handleMobilePage(JsonNode element, String elementId, boolean isLoopField, ValidationResponse response,
                                  FormValidationContext context, List<Map<String, Object>> fieldList,
                                  Set<String> formVmVariableList, List<String> bindToList, List<String> sourceList,
                                  List<String> backendFlowListIds, List<String> bindToObjectKeys,
                                  List<String> arrayVariableList, List<Map<String, Object>> variableList) {
        List<JsonNode> childElements = new ArrayList<>();
        if (element.has("elements") && element.get("elements").isArray()) {
            element.get("elements").forEach(childElements::add);
        }
        // Children are checked first. The page's own condition and nested field checks follow, and
        // they do not depend on the children's results in the error map.
        processMobileElementsRecursively(childElements, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);

        JsonNode config = element.path("config");
        // get is used rather than path so a missing key yields null. A present disableCondition is
        // checked for operands that no longer resolve, under the key "DISABILITY_CONDTION:Operand
        // Undefined".
        JsonNode disableCondition = config.get("disableCondition");
        if (disableCondition != null && !disableCondition.isMissingNode() && !disableCondition.isNull()) {
            boolean hasConditionErrors = checkConditionRendererErrors(disableCondition, fieldList, formVmVariableList, context);
            if (hasConditionErrors) {
                addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "DISABILITY_CONDTION:Operand Undefined");
            } else {
                removeItemIfExists(response.getMobileLayoutErrors(), elementId, "DISABILITY_CONDTION:Operand Undefined");
            }
        }

        // A page with no children keeps whatever Tab:Field_Errors entry it already had. Otherwise
        // the key follows whether any descendant carries a non-empty errorMsgListKeys array.
        if (!childElements.isEmpty()) {
            boolean fieldHasErrors = checkNestedTabFieldErrors(childElements);
            if (fieldHasErrors) {
                addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "Tab:Field_Errors");
            } else {
                removeItemIfExists(response.getMobileLayoutErrors(), elementId, "Tab:Field_Errors");
            }
        }
    }

    /**
     * Checks one loop element's list title, bindTo, source, init object and delete actions, then
     * walks its children with the loop flag set. fieldList and formVmVariableList must be
     * non-null, because they are read directly.
     */
    private void handleMobileLoop(JsonNode element, String elementId, boolean isLoopField, ValidationResponse response,
                                   FormValidationContext context, List<Map<String, Object>> fieldList,
                                   Set<String> formVmVariableList, List<String> bindToList, List<String> sourceList,
                                   List<String> backendFlowListIds, List<String> bindToObjectKeys,
                                   List<String> arrayVariableList, List<Map<String, Object>> variableList) {
        JsonNode config = element.path("config");
        String listTitle = config.path("listTitle").asText("");
        String listTitleType = config.path("listTitleType").asText("");

        // The list title counts as present when it equals some field's value entry or is one of
        // the form variable names. For example, title "patientName" passes if any field map has
        // value "patientName".
        boolean fieldExists = fieldList.stream().anyMatch(field -> listTitle.equals(field.get("value"))) || formVmVariableList.contains(listTitle);

        // A CUSTOM title type is never looked up, so its listTitleDeleted error is always cleared.
        if ("CUSTOM".equals(listTitleType)) {
            removeItemIfExists(response.getMobileLayoutErrors(), elementId, "listTitleDeleted");
        } else {
            if (fieldExists) {
                removeItemIfExists(response.getMobileLayoutErrors(), elementId, "listTitleDeleted");
            } else {
                addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "listTitleDeleted");
            }
        }

        String bindTo = config.path("bindTo").asText("");
        // When the context has no bindTo list, the bindTo error is cleared rather than raised.
        if (bindToList != null && !bindToList.contains(bindTo)) {
            addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "bindTo");
        } else {
            removeItemIfExists(response.getMobileLayoutErrors(), elementId, "bindTo");
        }

        String iterationType = config.path("iterationType").asText("");
        String source = config.path("source").asText("");
        boolean validSource = true;

        // Only FIXED loops have a source to verify. For RUNTIME and other types validSource stays
        // true and any sourceKey entry is left as it was.
        if ("FIXED".equals(iterationType)) {
            validSource = sourceList != null && sourceList.contains(source) ||
                          arrayVariableList.stream().anyMatch(item -> item.equals(source));
            
            if (!validSource) {
                addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "sourceKey");
            } else {
                removeItemIfExists(response.getMobileLayoutErrors(), elementId, "sourceKey");
            }
        }

        // When every check for the iteration type passes, the whole entry for this id is dropped,
        // not single keys. The init object and delete config checks below run afterwards, so their
        // errors are added again when they still fail.
        if ("FIXED".equals(iterationType) && bindToList != null && bindToList.contains(bindTo) && validSource && fieldExists) {
            removeItemIfExists(response.getMobileLayoutErrors(), elementId, null);
        } else if ("RUNTIME".equals(iterationType) && bindToList != null && bindToList.contains(bindTo) && fieldExists) {
            removeItemIfExists(response.getMobileLayoutErrors(), elementId, null);
        }

        // Init objects are checked only for RUNTIME loops with initConfig true. A missing or
        // non-boolean initConfig reads as false, and an absent initObject leaves its key
        // unchanged.
        if ("RUNTIME".equals(iterationType) && config.path("initConfig").asBoolean(false)) {
            if (config.has("initObject")) {
                boolean hasError = checkInitObjectForDeletedFields(config.get("initObject"), fieldList, formVmVariableList);
                if (hasError) {
                    addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "initObject");
                } else {
                    removeItemIfExists(response.getMobileLayoutErrors(), elementId, "initObject");
                }
            }
        }

        // Delete actions are checked only for RUNTIME loops; other loops keep any delete-config
        // entries from before.
        if ("RUNTIME".equals(iterationType)) {
            this.checkDeleteConfigErrorsMobile(element, response, elementId, variableList, fieldList, bindToObjectKeys, context);
        }

        // The loop's children receive isLoopField, which is true here because the element is a
        // LOOP.
        if (element.has("elements") && element.get("elements").isArray()) {
            List<JsonNode> childElements = new ArrayList<>();
            element.get("elements").forEach(childElements::add);
            processMobileElementsRecursively(childElements, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
        }
    }

    /**
     * Enforces where form submissions may sit inside a tabset's tabs, depending on the tabset's
     * mode, then walks the tabs themselves as children.
     */
    private void handleMobileTabset(JsonNode element, String elementId, boolean isLoopField, ValidationResponse response,
                                     FormValidationContext context, List<Map<String, Object>> fieldList,
                                     Set<String> formVmVariableList, List<String> bindToList, List<String> sourceList,
                                     List<String> backendFlowListIds, List<String> bindToObjectKeys,
                                     List<String> arrayVariableList, List<Map<String, Object>> variableList) {
        String mode = element.path("config").path("mode").asText("");
        if ("multiple".equals(mode)) {
            if (element.has("elements") && element.get("elements").isArray()) {
                // In multiple mode, a tab holding a form submission is allowed. The
                // Tab:mode_single key is cleared from the tab, the tabset and that submission, so
                // errors left over from single mode disappear.
                for (JsonNode tab : element.get("elements")) {
                    String tabId = tab.path("id").asText();
                    if (tab.has("elements") && tab.get("elements").isArray()) {
                        JsonNode formSubmissionEl = null;
                        // Only the first FORM_SUBMISSION in a tab is found because of the break;
                        // later ones in the same tab are not touched.
                        for (JsonNode el : tab.get("elements")) {
                            if ("FORM_SUBMISSION".equals(el.path("type").asText())) {
                                formSubmissionEl = el;
                                break;
                            }
                        }
                        if (formSubmissionEl != null) {
                            removeItemIfExists(response.getMobileLayoutErrors(), tabId, "Tab:mode_single");
                            removeItemIfExists(response.getMobileLayoutErrors(), elementId, "Tab:mode_single");
                            removeItemIfExists(response.getMobileLayoutErrors(), formSubmissionEl.path("id").asText(), "Tab:mode_single");
                        }
                    }
                }
            }
        } else if ("single".equals(mode)) {
            if (element.has("elements") && element.get("elements").isArray()) {
                for (JsonNode tab : element.get("elements")) {
                    if (tab.has("elements") && tab.get("elements").isArray()) {
                        JsonNode formSubmissionEl = null;
                        // In single mode, a form submission inside any tab is an error, recorded
                        // on the submission's id.
                        for (JsonNode el : tab.get("elements")) {
                            if ("FORM_SUBMISSION".equals(el.path("type").asText())) {
                                formSubmissionEl = el;
                                break;
                            }
                        }
                        if (formSubmissionEl != null) {
                            addItemIfNotExists(response.getMobileLayoutErrors(), formSubmissionEl.path("id").asText(), "Tab:mode_single");
                        } else {
                            removeItemIfExists(response.getMobileLayoutErrors(), formSubmissionEl != null ? formSubmissionEl.path("id").asText() : null, "Tab:mode_single");
                        }
                    }
                }
            }
        }

        // Tab children are walked after the mode checks whatever the mode is, so each tab is then
        // handled by handleMobileTab.
        List<JsonNode> childElements = new ArrayList<>();
        if (element.has("elements") && element.get("elements").isArray()) {
            element.get("elements").forEach(childElements::add);
        }
        processMobileElementsRecursively(childElements, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
    }

    /**
     * Checks one tab: whether its leading filter still names a field, its visibility conditions,
     * and whether any descendant reports field errors. The children are walked between the filter
     * check and the other checks.
     */
    private void handleMobileTab(JsonNode element, String elementId, boolean isLoopField, ValidationResponse response,
                                  FormValidationContext context, List<Map<String, Object>> fieldList,
                                  Set<String> formVmVariableList, List<String> bindToList, List<String> sourceList,
                                  List<String> backendFlowListIds, List<String> bindToObjectKeys,
                                  List<String> arrayVariableList, List<Map<String, Object>> variableList) {
        List<JsonNode> childElements = new ArrayList<>();
        if (element.has("elements") && element.get("elements").isArray()) {
            element.get("elements").forEach(childElements::add);
        }

        // Only the first child is looked at. A leading FILTER with a missing or empty fieldName
        // flags the tab. The filter itself also gets FILTER:filter_deleted when the walk reaches
        // it.
        if (!childElements.isEmpty() && "FILTER".equals(childElements.get(0).path("type").asText())) {
            if (childElements.get(0).path("config").has("fieldName") && !childElements.get(0).path("config").path("fieldName").asText("").isEmpty()) {
                removeItemIfExists(response.getMobileLayoutErrors(), elementId, "Tab:Filter_deleted");
            } else {
                addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "Tab:Filter_deleted");
            }
            processMobileElementsRecursively(childElements, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
        } else {
            // A tab whose first child is not a filter has any earlier filter error cleared,
            // because no filter is there to be deleted.
            removeItemIfExists(response.getMobileLayoutErrors(), elementId, "Tab:Filter_deleted");
            processMobileElementsRecursively(childElements, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
        }

        // Visibility conditions resolve the same way as page disable conditions, through
        // checkConditionRendererErrors, but under the key "VISIBILITY_CONDTION:Operand Undefined".
        if (element.path("config").has("appliedConditions")) {
            boolean hasConditionErrors = checkConditionRendererErrors(element.path("config").get("appliedConditions"), fieldList, formVmVariableList, context);
            if (hasConditionErrors) {
                addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "VISIBILITY_CONDTION:Operand Undefined");
            } else {
                removeItemIfExists(response.getMobileLayoutErrors(), elementId, "VISIBILITY_CONDTION:Operand Undefined");
            }
        }

        // A tab with no children keeps any Tab:Field_Errors entry it already had.
        if (!childElements.isEmpty()) {
            if (childElements.isEmpty()) {
                removeItemIfExists(response.getMobileLayoutErrors(), elementId, "Tab:Field_Errors");
            } else {
                boolean fieldHasErrors = checkNestedTabFieldErrors(childElements);
                if (fieldHasErrors) {
                    addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "Tab:Field_Errors");
                } else {
                    removeItemIfExists(response.getMobileLayoutErrors(), elementId, "Tab:Field_Errors");
                }
            }
        }
    }

    /**
     * A filter is flagged when its config lacks fieldName or holds an empty one.
     * addConfigForLayout copies the name into config from field configs, so an id missing from
     * field configs leaves the filter flagged unless the layout already carried a name.
     */
    private void handleMobileFilter(JsonNode element, String elementId, ValidationResponse response) {
        if (element.path("config").has("fieldName") && !element.path("config").path("fieldName").asText("").isEmpty()) {
            removeItemIfExists(response.getMobileLayoutErrors(), elementId, "FILTER:filter_deleted");
        } else {
            addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "FILTER:filter_deleted");
        }
    }

    /**
     * Checks a submission's configured flow ids. SEARCH and WRAPPER forms skip all submission
     * checks and clear the three submission keys.
     */
    private void handleMobileFormSubmission(JsonNode element, String elementId, ValidationResponse response,
                                            List<String> backendFlowListIds, boolean isSearchOrWrapperForm) {
        if (isSearchOrWrapperForm) {
            removeItemIfExists(response.getMobileLayoutErrors(), elementId, "FORM_SUBMISSION:no_flow_configured");
            removeItemIfExists(response.getMobileLayoutErrors(), elementId, "FORM_SUBMISSION:flow_deleted");
            removeItemIfExists(response.getMobileLayoutErrors(), elementId, "FORM_SUBMISSION:outside_tabset_not_allowed");
            return;
        }

        JsonNode flowIds = element.path("config").path("formSubmissionFlowIds");
        // Only a present but empty array counts as "no flow". A missing formSubmissionFlowIds key,
        // or a non-array value, clears that key.
        if (!flowIds.isMissingNode() && flowIds.isArray() && flowIds.isEmpty()) {
            addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "FORM_SUBMISSION:no_flow_configured");
        } else {
            removeItemIfExists(response.getMobileLayoutErrors(), elementId, "FORM_SUBMISSION:no_flow_configured");
        }

        // With a non-array value the flow_deleted key is left as it was. For example, flow ids
        // ["a","b"] with backend ids ["a"] raise flow_deleted because of "b".
        if (flowIds.isArray()) {
            boolean hasDeletedFlow = false;
            for (JsonNode flowId : flowIds) {
                // The default submission id is accepted without a lookup. If the backend id list
                // is null, every other id counts as deleted.
                if (!FormConfiguratorConstants.DEFAULT_SUBMISSION_ID.equals(flowId.asText()) && 
                    (backendFlowListIds == null || !backendFlowListIds.contains(flowId.asText()))) {
                    hasDeletedFlow = true;
                    break;
                }
            }
            if (hasDeletedFlow) {
                addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "FORM_SUBMISSION:flow_deleted");
            } else {
                removeItemIfExists(response.getMobileLayoutErrors(), elementId, "FORM_SUBMISSION:flow_deleted");
            }
        }
    }

    /**
     * True for SEARCH or WRAPPER forms, compared without regard to case. A null context or form
     * config reads as neither.
     */
    private boolean isSearchOrWrapperForm(FormValidationContext context) {
        return context != null && context.getFormConfig() != null &&
                ("SEARCH".equalsIgnoreCase(context.getFormConfig().getFormType()) || "WRAPPER".equalsIgnoreCase(context.getFormConfig().getFormType()));
    }

    /**
     * Judges one field, or a profile, by name and loop placement. The branches run in order and
     * the first match wins. fieldName and fieldType are read from the element itself, where
     * addConfigForLayout copies them for FIELD elements.
     */
    private void handleMobileField(JsonNode element, String elementId, boolean isInLoopElement, ValidationResponse response) {
        String fieldName = element.path("fieldName").asText("");
        boolean isLoopField = element.path("config").path("isLoopField").asBoolean(false);
        String fieldType = element.path("fieldType").asText("");

        // An empty name means the field config has no name for this id, or the id was not in the
        // field configs and the layout had no name of its own.
        if (fieldName.isEmpty()) {
            addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "FIELD:field_deleted");
        } else if (isInLoopElement && !isLoopField && 
                   !"BUTTON".equals(fieldType) && !"ICON".equals(fieldType) && 
                   !"INFORMATION_TEXT".equals(fieldType) && !"INFORMATION_DISPLAY".equals(fieldType) && 
                   !"PROFILE_COMPONENT".equals(fieldType) && !"PROFILE_COMPONENT_V2".equals(fieldType)) {
            addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "FIELD:non_loop_field_in_loop_element");
        } else if (!isInLoopElement && isLoopField) {
            addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "FIELD:loop_field_in_non_loop_element");
        } else if (response.getMobileLayoutErrors().containsKey(elementId)) {
            removeItemIfExists(response.getMobileLayoutErrors(), elementId, null);
        }
    }

    /**
     * Walks the container's children first, then checks its visibility conditions with the same
     * rule and key as tabs.
     */
    private void handleMobileContainer(JsonNode element, String elementId, boolean isLoopField, ValidationResponse response,
                                        FormValidationContext context, List<Map<String, Object>> fieldList,
                                        Set<String> formVmVariableList, List<String> bindToList, List<String> sourceList,
                                        List<String> backendFlowListIds, List<String> bindToObjectKeys,
                                        List<String> arrayVariableList, List<Map<String, Object>> variableList) {
        List<JsonNode> childElements = new ArrayList<>();
        if (element.has("elements") && element.get("elements").isArray()) {
            element.get("elements").forEach(childElements::add);
        }
        processMobileElementsRecursively(childElements, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);

        if (element.path("config").has("appliedConditions")) {
            boolean hasConditionErrors = checkConditionRendererErrors(element.path("config").get("appliedConditions"), fieldList, formVmVariableList, context);
            if (hasConditionErrors) {
                addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "VISIBILITY_CONDTION:Operand Undefined");
            } else {
                removeItemIfExists(response.getMobileLayoutErrors(), elementId, "VISIBILITY_CONDTION:Operand Undefined");
            }
        }
    }

    /**
     * Checks an embedded form element: that a form is chosen, that its mapped parent params still
     * exist, and that its saved required params match those the nested form declares. The
     * context's form code map and form config must be non-null here.
     */
    private void handleForm(JsonNode element, String elementId, ValidationResponse response, FormValidationContext context) {
        JsonNode config = element.path("config");
        String formCode = config.path("formCode").asText("");

        // Without a form code the parameter checks are skipped, so their keys keep whatever state
        // they had.
        if (formCode.isEmpty()) {
            addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "FORM:no_form_selected");
            return;
        } else {
            removeItemIfExists(response.getMobileLayoutErrors(), elementId, "FORM:no_form_selected");
        }

        // Verification of mapped parent params requirements
        JsonNode mappingNode = config.path("pageParamsMapping");
        Map<String, Object> actualNestedParamsMap = context.getFormCodeToPageParams().get(formCode);
        String pageParams = context.getFormConfig().getPageParams();
        // The parent form's own params come from a comma-separated list with blank parts dropped.
        // For example, "a,,b" yields [a, b].
        List<String> currentParentParams = pageParams == null ? new ArrayList<>() : Arrays.stream(pageParams.split(","))
                .filter(s -> !s.isBlank()).toList();

        boolean hasDeletedMappedParentParam = false;
        // Mapping values name parent params. A blank value is allowed, but any other value missing
        // from the parent list raises mapped_param_deleted; one such value is enough.
        if (mappingNode.isObject()) {
            Iterator<JsonNode> values = mappingNode.elements();
            while (values.hasNext()) {
                String mappedParentParam = values.next().asText();
                if (!mappedParentParam.isBlank() && !currentParentParams.contains(mappedParentParam)) {
                    hasDeletedMappedParentParam = true;
                    break;
                }
            }
        }
        if (hasDeletedMappedParentParam) {
            addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "FORM:mapped_param_deleted");
        } else {
            removeItemIfExists(response.getMobileLayoutErrors(), elementId, "FORM:mapped_param_deleted");
        }

        // When the context has no params for this form code, the pageParams key is left as it was.
        if (actualNestedParamsMap != null) {
            List<String> actualNestedParams = new ArrayList<>(actualNestedParamsMap.keySet());
            Collections.sort(actualNestedParams);

            List<String> savedNestedParams = new ArrayList<>();
            JsonNode requiredParamsNode = config.path("requiredParams");
            if (requiredParamsNode.isArray()) {
                for (JsonNode node : requiredParamsNode) {
                    savedNestedParams.add(node.asText());
                }
            }
            Collections.sort(savedNestedParams);

            // Both lists are sorted and joined, so order does not matter but duplicates do. For
            // example, actual {x, y} and saved ["y","x"] both give "x,y" and match, while saved
            // ["x","x","y"] gives "x,x,y" and mismatches.
            boolean isPageParamsMismatched = !String.join(",", actualNestedParams).equals(String.join(",", savedNestedParams));

            boolean mappingHasDeletedNestedParam = false;
            // Mapping keys name nested params, so a key the nested form no longer declares also
            // raises pageParams.
            if (mappingNode.isObject()) {
                Iterator<String> fieldNames = mappingNode.fieldNames();
                while (fieldNames.hasNext()) {
                    String nestedKey = fieldNames.next();
                    if (!actualNestedParams.contains(nestedKey)) {
                        mappingHasDeletedNestedParam = true;
                        break;
                    }
                }
            }

            if (isPageParamsMismatched || mappingHasDeletedNestedParam) {
                addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "pageParams");
            } else {
                removeItemIfExists(response.getMobileLayoutErrors(), elementId, "pageParams");
            }
        }
    }

    private void checkDeleteConfigErrorsMobile(JsonNode element, ValidationResponse response, String elementId,
                                               List<Map<String, Object>> variableList, List<Map<String, Object>> fieldList,
                                               List<String> bindToObjectKeys, FormValidationContext context) {
        // The delete-config keys are cleared first; each failing action below adds its own again.
        // The element's other errors stay.
        DELETE_CONFIG_ERRORS.forEach(error -> removeItemIfExists(response.getMobileLayoutErrors(), elementId, error));
        if (!element.path("config").has("deleteConfig") || !element.path("config").get("deleteConfig").has("actions") ||
                !element.path("config").get("deleteConfig").get("actions").isArray()) {
            return;
        }

        JsonNode actions = element.path("config").get("deleteConfig").get("actions");
        List<Map<String, Object>> variableListWithoutBindTo = context.getVariableListWithoutBindTo();
        List<String> queryList = context.getQueryList();

        // Each action checks one shared error key per kind and adds it when it fails, so one failing
        // action of a kind is enough. queryList and the variable list without bind-to must be
        // non-null here.
        for (JsonNode action : actions) {
            String actionType = action.path("type").asText("");
            switch (actionType) {
                case "FORM_VARIABLE_SETTER" -> {
                    String value = action.path("value").asText("");
                    boolean variableExists = variableListWithoutBindTo.stream().anyMatch(v -> value.equals(v.get("value")));
                    if (!variableExists) {
                        addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "Delete-Config:Variable");
                    }
                }
                case "SET_FIELD", "RESET_FIELD" -> {
                    String value = action.path("value").asText("");
                    // Field actions match on the field map's id entry, while list titles and
                    // operands elsewhere match on its value entry.
                    boolean fieldExists = fieldList.stream().anyMatch(field -> value.equals(field.get("id")));
                    if ("SET_FIELD".equals(actionType)) {
                        String variableValue = action.path("variableValue").asText("");
                        boolean variableExists = variableListWithoutBindTo.stream().anyMatch(v -> variableValue.equals(v.get("value")));
                        if (!variableExists) {
                            addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "Delete-Config:Variable");
                        }
                    }
                    if (!fieldExists) {
                        addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "Delete-Config:Field");
                    }
                }
                // A query action fails when its query is unknown. Its response path separately
                // fails unless it is a form variable name or one of the bind-to object keys, which
                // have the root info and form data keys removed.
                case "FORM_QUERY" -> {
                    String value = action.path("value").asText("");
                    boolean queryExists = queryList.contains(value);
                    if (!queryExists) {
                        addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "Delete-Config:Query");
                    }

                    String queryResponsePath = action.path("config").path("queryResponsePath").asText("");
                    List<String> variableValues = new ArrayList<>(context.getFormVariableNames());
                    if (!variableValues.contains(queryResponsePath) && !bindToObjectKeys.contains(queryResponsePath)) {
                        addItemIfNotExists(response.getMobileLayoutErrors(), elementId, "Delete-Config:Query-Response-Path");
                    }
                }
                default -> { /* No-op */ }
            }
        }
    }

    /**
     * Searches depth-first and returns true at the first element whose config holds a non-empty
     * errorMsgListKeys array. An empty list yields false, and a profile or card header is not
     * searched.
     */
    private boolean checkNestedTabFieldErrors(List<JsonNode> elements) {
        for (JsonNode ele : elements) {
            if (ele.path("config").has("errorMsgListKeys") && ele.path("config").get("errorMsgListKeys").isArray() && ele.path("config").get("errorMsgListKeys").size() > 0) {
                return true;
            }

            if (ele.has("elements") && ele.get("elements").isArray()) {
                List<JsonNode> childElements = new ArrayList<>();
                ele.get("elements").forEach(childElements::add);
                if (checkNestedTabFieldErrors(childElements)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true as soon as one operand in the flattened conditions fails to resolve. Up to
     * seven operand slots are read per condition, and a missing slot reads as null and is skipped.
     */
    private boolean checkConditionRendererErrors(JsonNode runCondition, List<Map<String, Object>> fieldList,
                                                 Set<String> formVmVariableList, FormValidationContext context) {
        List<JsonNode> flattenedVisibility = flattenConditions(runCondition);
        for (JsonNode condition : flattenedVisibility) {
            List<String> operandsToCheck = Arrays.asList(
                    condition.path("operand").asText(null),
                    condition.path("config").path("operand").asText(null),
                    condition.path("config").path("operand1").asText(null),
                    condition.path("config").path("operand2").asText(null),
                    condition.path("config").path("config").path("operand").asText(null),
                    condition.path("config").path("config").path("operand1").asText(null),
                    condition.path("config").path("config").path("operand2").asText(null)
            );

            for (String op : operandsToCheck) {
                // Empty operands and the CUSTOM marker hold no reference to resolve, so they are
                // skipped.
                if (op == null || op.isEmpty() || "CUSTOM".equals(op)) {
                    continue;
                }
                // The prefix chooses the list to resolve against: form data against field values,
                // utility data against variable names, route data against all values of the
                // context's route maps. Operands with any other prefix are never reported.
                if (op.startsWith("__formData__")) {
                    List<String> fieldValues = fieldList.stream().map(f -> String.valueOf(f.get("value"))).collect(Collectors.toList());
                    if (!isValidOperand(op, fieldValues)) return true;
                } else if (op.startsWith("__utilityData__")) {
                    List<String> variableValues = new ArrayList<>(formVmVariableList);
                    if (!isValidOperand(op, variableValues)) return true;
                } else if (op.startsWith("__routeData__")) {
                    List<String> routeList = context.getRouteList().stream()
                            .flatMap(map -> map.values().stream())
                            .collect(Collectors.toList());
                    if (!isValidOperand(op, routeList)) return true;
                }
            }
        }
        return false;
    }

    private List<JsonNode> flattenConditions(JsonNode conditions) {
        List<JsonNode> flattened = new ArrayList<>();
        flattenConditionsRecursive(conditions, flattened);
        return flattened;
    }

    /**
     * A node with an operand is a leaf and is collected. A node with conditions.options is a group
     * whose options are flattened in turn, so nesting of any depth is covered. Nodes with neither
     * are dropped.
     */
    private void flattenConditionsRecursive(JsonNode condition, List<JsonNode> flattened) {
        if (condition == null || condition.isNull()) return;
        
        if (condition.has("operand")) {
            flattened.add(condition);
        } else if (condition.has("conditions") && condition.get("conditions").has("options")) {
            JsonNode options = condition.get("conditions").get("options");
            if (options.isArray()) {
                for (JsonNode opt : options) {
                    flattenConditionsRecursive(opt, flattened);
                }
            }
        }
    }

    /**
     * Flags an init object whose entries point at fields or variables that are gone. Entries
     * without a value key, or whose value is CUSTOM or UUID, are not checked. A non-object
     * initObject yields false.
     */
    private boolean checkInitObjectForDeletedFields(JsonNode initObject, List<Map<String, Object>> fieldList, Set<String> formVmVariableList) {
        if (!initObject.isObject()) {
            return false;
        }
        List<String> fieldValues = fieldList.stream().map(f -> String.valueOf(f.get("value"))).collect(Collectors.toList());
        Iterator<Map.Entry<String, JsonNode>> fields = initObject.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            JsonNode entryValue = entry.getValue();
            if (entryValue.has("value")) {
                String selectedValue = entryValue.get("value").asText();
                if ("CUSTOM".equals(selectedValue) || "UUID".equals(selectedValue)) {
                    continue;
                }
                boolean isStillValid = fieldValues.contains(selectedValue) || formVmVariableList.contains(selectedValue);
                if (!isStillValid) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An operand resolves when it equals a list item or starts with one followed by a dot. For
     * example, "__formData__.patient.age" resolves against the item "__formData__.patient", but
     * "__formData__.patientAge" does not.
     */
    private boolean isValidOperand(String operand, List<String> list) {
        for (String item : list) {
            if (operand.equals(item) || operand.startsWith(item + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds an error key under an id, at most once per id. A null id is ignored. The id's list is
     * created before the null check on err, so a null err would leave an empty list under the id.
     */
    private void addItemIfNotExists(Map<String, List<String>> errorMap, String id, String err) {
        if (id == null) return;
        if (!errorMap.containsKey(id)) {
            errorMap.put(id, new ArrayList<>());
        }
        if (err != null && !errorMap.get(id).contains(err)) {
            errorMap.get(id).add(err);
        }
    }

    /**
     * With a null err the whole entry for the id goes. Otherwise only that key goes, and the id is
     * dropped once its list is empty, so removals leave no empty lists behind. An id missing from
     * the map is a no-op.
     */
    private void removeItemIfExists(Map<String, List<String>> errorMap, String id, String err) {
        if (!errorMap.containsKey(id)) return;
        if (err == null) {
            errorMap.remove(id);
            return;
        }
        errorMap.get(id).remove(err);
        if (errorMap.get(id).isEmpty()) {
            errorMap.remove(id);
        }
    }

    /**
     * Fills the layout tree in place before checking, by copying fieldName and fieldType from the
     * field configs keyed by element id, and resets errorMsgListKeys to an empty array on the
     * nodes it touches. It recurses into profiles and child element lists. Every element must be a
     * JSON object, or the cast fails.
     */
    public void addConfigForLayout(ArrayNode elementList, ObjectNode medplatFieldConfigs) {
        Pattern pattern = Pattern.compile("\\[[^\\]]*\\]");

        for (JsonNode element : elementList) {
            ObjectNode elementObj = (ObjectNode) element;
            String type = elementObj.path("type").asText();
            String elementId = elementObj.path("id").asText();

            // Form fields and filters take the copied names inside their config. asText(null) on a
            // missing key stores a JSON null, which later reads as an empty name.
            if ("TECHO_FORM_FIELD".equals(type) || "FILTER".equals(type)) {
                ObjectNode config = elementObj.has("config") && elementObj.get("config").isObject()
                        ? (ObjectNode) elementObj.get("config") : elementObj.putObject("config");

                if (medplatFieldConfigs.has(elementId)) {
                    JsonNode fieldConfig = medplatFieldConfigs.get(elementId);
                    config.put("fieldName", fieldConfig.path("fieldName").asText(null));
                    config.put("fieldType", fieldConfig.path("fieldType").asText(null));
                }
                config.set("errorMsgListKeys", elementObj.arrayNode());
            }

            // FIELD elements take the names on the element itself, not in config, which is where
            // handleMobileField reads them.
            if ("FIELD".equals(type)) {
                if (medplatFieldConfigs.has(elementId)) {
                    JsonNode fieldConfig = medplatFieldConfigs.get(elementId);
                    elementObj.put("fieldName", fieldConfig.path("fieldName").asText(null));
                    elementObj.put("fieldType", fieldConfig.path("fieldType").asText(null));
                }
                ObjectNode config = elementObj.has("config") && elementObj.get("config").isObject()
                        ? (ObjectNode) elementObj.get("config") : elementObj.putObject("config");
                config.set("errorMsgListKeys", elementObj.arrayNode());
            }

            // A card header is enriched like a field and also gets isLoopField from its bindTo.
            // For example, bindTo "rows[0].age" contains a bracketed segment and gives true, "age"
            // gives false, and a header missing from field configs gets no isLoopField.
            if ("CARD".equals(type) && elementObj.has("header")) {
                ObjectNode header = (ObjectNode) elementObj.get("header");
                String headerId = header.path("id").asText();
                ObjectNode headerConfig = header.has("config") && header.get("config").isObject()
                        ? (ObjectNode) header.get("config") : header.putObject("config");

                if (medplatFieldConfigs.has(headerId)) {
                    JsonNode fieldConfig = medplatFieldConfigs.get(headerId);
                    headerConfig.put("fieldName", fieldConfig.path("fieldName").asText(null));
                    headerConfig.put("fieldType", fieldConfig.path("fieldType").asText(null));
                    String bindTo = fieldConfig.path("bindTo").asText("");
                    headerConfig.put("isLoopField", pattern.matcher(bindTo).find());
                }
                headerConfig.set("errorMsgListKeys", elementObj.arrayNode());
            }

            // A profile is wrapped in a one-element array so the same enrichment runs on it,
            // including any children it has.
            if (elementObj.hasNonNull("profile") && elementObj.get("profile").isObject()) {
                ArrayNode profileArray = elementObj.arrayNode();
                profileArray.add(elementObj.get("profile"));
                this.addConfigForLayout(profileArray, medplatFieldConfigs);
            }

            // Any other element with a child list gets its own errorMsgListKeys reset, then its
            // children are enriched. A CARD with both a header and elements goes through both
            // branches.
            if (!"TECHO_FORM_FIELD".equals(type) && !"FIELD".equals(type) && elementObj.has("elements") && elementObj.get("elements").isArray()) {
                ObjectNode config = elementObj.has("config") && elementObj.get("config").isObject()
                        ? (ObjectNode) elementObj.get("config") : elementObj.putObject("config");
                config.set("errorMsgListKeys", elementObj.arrayNode());
                this.addConfigForLayout((ArrayNode) elementObj.get("elements"), medplatFieldConfigs);
            }
        }
    }
}
