/*
 * Checks a form's web layout JSON tree and records problems in the response's web layout error
 * map, keyed by element id. Each check adds its error key when it fails and removes it when it
 * passes, so the map follows the layout's current state. validate first runs addConfigForLayout,
 * which copies fieldName and fieldType from the field config node into matching layout nodes and
 * resets every errorMsgListKeys array. It then runs getLayoutWithErrorChecks, which builds lookup
 * lists from the context, applies the top-level tabset submission rule, and hands the elements to
 * processElementsRecursively. That method dispatches each element by type to a handler, and most
 * handlers recurse into the element's children. The error map is shared, mutable state across all
 * handlers, and some checks read whether an id already has an entry, so the order of steps inside
 * a handler matters.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.global;

import com.fendator.medplat_workflow_engine.formconfigurator.constants.FormConfiguratorConstants;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ValidationRule;
import com.fasterxml.jackson.databind.JsonNode;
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
 * The rule takes all of its input from the context and writes only into
 * response.getWebLayoutErrors(), a map from element id to a list of error keys.
 */
@Component
public class WebLayoutValidator implements ValidationRule<Object> {

    private static final Logger log = LoggerFactory.getLogger(WebLayoutValidator.class);

    /**
     * These are the keys that checkDeleteConfigErrors owns. It strips all four from an element
     * before it re-checks the delete actions, so fixing an action clears its flag on the next run.
     */
    private static final List<String> DELETE_CONFIG_ERRORS = List.of("Delete-Config:Variable", "Delete-Config:Field",
            "Delete-Config:Query", "Delete-Config:Query-Response-Path");

    @Override
    public void validate(Object target, FormValidationContext context, ValidationResponse response) {
        ArrayNode webTemplateConfig = context.getWebTemplateConfig();
        JsonNode medplatFieldConfigs = context.getFieldConfigNode();

        // This must run before the checks. It writes the fieldName values that the filter, tab,
        // card-header and field checks read, and it resets the errorMsgListKeys arrays that
        // checkNestedTabFieldErrors inspects. The cast requires the field config node to be a JSON
        // object.
        addConfigForLayout(webTemplateConfig, (ObjectNode) medplatFieldConfigs);

        // The root list starts outside any repeatable container, so loop state is false here and
        // is switched on only by a repeatable CARD or ROW further down.
        getLayoutWithErrorChecks(webTemplateConfig, context, false, response);
    }

    /**
     * Public so that a subtree can be checked on its own. The tabset submission rule below looks
     * only at the list passed in, not at deeper levels.
     */
    public void getLayoutWithErrorChecks(ArrayNode elementList, FormValidationContext context, boolean isInLoopElement, ValidationResponse response) {
        // A null or empty layout returns at once and leaves any existing entries in the error map
        // untouched.
        if (elementList == null || elementList.isEmpty()) {
            return;
        }

        List<JsonNode> elements = new ArrayList<>();
        // The ArrayNode is copied into a List because the handlers pass around lists, and
        // handleTab needs a sublist of them.
        elementList.forEach(elements::add);

        // Some of these context lists are null-checked below or in the handlers and some are not.
        // fieldList and formVmVariableList must be non-null whenever a repeatable DYNAMIC
        // container, an initObject or a condition refers to them.
        List<Map<String, Object>> fieldList = context.getFieldList();
        Set<String> formVmVariableList = context.getFormVariableNames();
        List<String> bindToList = context.getBindToList();
        List<String> sourceList = context.getSourceList();
        List<String> backendFlowListIds = context.getBackendFlowListIds();
        List<String> formObjectGroupKeys = context.getFormObjectGroupKeys();
        List<String> formObjectArrayKeysWithIndex = context.getFormObjectArrayKeysWithIndex();
        List<Map<String, Object>> variableList = context.getVariableList();

        boolean isSearchOrWrapperForm = isSearchOrWrapperForm(context);

        // Merges group keys and indexed array keys, then drops "__infoData__" and "__formData__".
        // For example, ["__formData__","patient","items[0]"] becomes ["patient","items[0]"]. Only
        // the delete-config query response path check uses this list.
        List<String> bindToObjectKeys = new ArrayList<>();
        if (formObjectGroupKeys != null) {
            bindToObjectKeys.addAll(formObjectGroupKeys);
        }
        if (formObjectArrayKeysWithIndex != null) {
            bindToObjectKeys.addAll(formObjectArrayKeysWithIndex);
        }
        bindToObjectKeys = bindToObjectKeys.stream().filter(item -> !"__infoData__".equals(item) && !"__formData__".equals(item)).collect(Collectors.toList());
        // Collects variables that are arrays, either by type "ARRAY" or because the value has a
        // bracketed segment. String.valueOf turns a missing type or value into "null", so such an
        // entry is just skipped. This list is an alternative set of valid sources for FIXED
        // repeatable containers.
        List<String> arrayVariableList = new ArrayList<>();
        if (variableList != null) {
            // The pattern matches any "[...]" segment, such as "[0]" or "[]", so a value like
            // "visits[i].date" counts as an array variable.
            Pattern pattern = Pattern.compile("\\[[^\\]]*\\]");
            for (Map<String, Object> variable : variableList) {
                String type = String.valueOf(variable.get("type"));
                String value = String.valueOf(variable.get("value"));
                if ("ARRAY".equals(type) || pattern.matcher(value).find()) {
                    arrayVariableList.add(value);
                }
            }
        }

        // Only the first TABSET in this list is considered. In "multiple" mode on a form that is
        // neither search nor wrapper, every FORM_SUBMISSION that sits beside the tabset at this
        // level is flagged, and every other sibling has the flag cleared.
        JsonNode tabset = findTabset(elements);
        if (!isSearchOrWrapperForm && tabset != null && "multiple".equals(tabset.path("config").path("mode").asText())) {
            for (JsonNode el : elements) {
                if ("FORM_SUBMISSION".equals(el.path("type").asText())) {
                    addItemIfNotExists(response.getWebLayoutErrors(), el.path("id").asText(), "FORM_SUBMISSION:outside_tabset_not_allowed");
                } else {
                    removeItemIfExists(response.getWebLayoutErrors(), el.path("id").asText(), "FORM_SUBMISSION:outside_tabset_not_allowed");
                }
            }
        } else if (isSearchOrWrapperForm) {
            for (JsonNode el : elements) {
                if ("FORM_SUBMISSION".equals(el.path("type").asText())) {
                    removeItemIfExists(response.getWebLayoutErrors(), el.path("id").asText(), "FORM_SUBMISSION:outside_tabset_not_allowed");
                }
            }
        }


        // All the lookup lists are built once here and passed down unchanged through every level
        // of recursion.
        processElementsRecursively(elements, isInLoopElement, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
    }

    /**
     * Returns the first TABSET in the list, or null when there is none. A second tabset at the
     * same level is ignored.
     */
    private JsonNode findTabset(List<JsonNode> elementList) {
        for (JsonNode el : elementList) {
            if ("TABSET".equals(el.path("type").asText())) {
                return el;
            }
        }
        return null;
    }

    /**
     * Walks one level of elements and dispatches each one by type. The handlers recurse back into
     * this method for their children, so the whole tree is visited depth-first in document order.
     */
    private void processElementsRecursively(List<JsonNode> elementList, boolean isInLoopElement, ValidationResponse response, FormValidationContext context, List<Map<String, Object>> fieldList, Set<String> formVmVariableList, List<String> bindToList, List<String> sourceList, List<String> backendFlowListIds, List<String> bindToObjectKeys, List<String> arrayVariableList, List<Map<String, Object>> variableList) {
        boolean isSearchOrWrapperForm = isSearchOrWrapperForm(context);

        for (JsonNode element : elementList) {
            // Loop state is inherited. An element counts as looped if it is repeatable itself or
            // if any ancestor was, and its children receive this combined flag.
            boolean isLoopField = element.path("config").path("isRepeatable").asBoolean(false) || isInLoopElement;
            String elementId = element.path("id").asText();
            String elementType = element.path("type").asText();

            // Types without a case here, FIELD among them, are skipped, and so are their children.
            switch (elementType) {
                case "CARD", "ROW" -> {
                    // The container's own checks run before its children are visited. The child
                    // fields then get isLoopField as their inherited loop state.
                    handleCardOrRow(element, elementId, elementType, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, bindToObjectKeys, arrayVariableList, variableList);

                    if (element.has("elements") && element.get("elements").isArray()) {
                        List<JsonNode> childElements = new ArrayList<>();
                        element.get("elements").forEach(childElements::add);
                        processElementsRecursively(childElements, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
                    }
                }
                case "COL" -> handleCol(element, elementId, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
                case "TABSET" -> handleTabset(element, elementId, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
                case "STEPPER" -> handleStepper(element, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
                case "PAGE" -> handlePage(element, elementId, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
                case "TAB" -> handleTab(element, elementId, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
                case "FILTER" -> handleFilter(element, elementId, response);
                case "FORM_SUBMISSION" -> handleFormSubmission(element, elementId, response, backendFlowListIds, isSearchOrWrapperForm);
                // The field gets the flag inherited from its parent, not isLoopField, because a
                // field's own isRepeatable must not turn on the loop check for itself.
                case "TECHO_FORM_FIELD" -> handleTechoFormField(element, elementId, isInLoopElement, response);
                case "FORM" -> handleForm(element, elementId, response, context);
            }
        }
    }

    /**
     * A stepper has no checks of its own and only passes its children and loop state through.
     */
    private void handleStepper(JsonNode element, boolean isLoopField, ValidationResponse response, FormValidationContext context, List<Map<String, Object>> fieldList, Set<String> formVmVariableList, List<String> bindToList, List<String> sourceList, List<String> backendFlowListIds, List<String> bindToObjectKeys, List<String> arrayVariableList, List<Map<String, Object>> variableList) {
        List<JsonNode> childElements = new ArrayList<>();
        if (element.has("elements") && element.get("elements").isArray()) {
            element.get("elements").forEach(childElements::add);
        }
        processElementsRecursively(childElements, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
    }

    /**
     * The children are processed first, so their checks have run before the page looks at them.
     * The page then checks its disable condition and the field errors nested under it.
     */
    private void handlePage(JsonNode element, String elementId, boolean isLoopField, ValidationResponse response, FormValidationContext context, List<Map<String, Object>> fieldList, Set<String> formVmVariableList, List<String> bindToList, List<String> sourceList, List<String> backendFlowListIds, List<String> bindToObjectKeys, List<String> arrayVariableList, List<Map<String, Object>> variableList) {
        List<JsonNode> childElements = new ArrayList<>();
        if (element.has("elements") && element.get("elements").isArray()) {
            element.get("elements").forEach(childElements::add);
        }

        processElementsRecursively(childElements, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);

        JsonNode config = element.path("config");

        JsonNode disableCondition = config.get("disableCondition");
        // The disable condition is checked only when a non-null node is present. Without one, an
        // existing DISABILITY_CONDTION key on the page is left as it is.
        if (disableCondition != null && !disableCondition.isMissingNode() && !disableCondition.isNull()) {
            boolean hasConditionErrors = checkConditionRendererErrors(disableCondition, fieldList, formVmVariableList, context);
            if (hasConditionErrors) {
                addItemIfNotExists(response.getWebLayoutErrors(), elementId, "DISABILITY_CONDTION:Operand Undefined");
            } else {
                removeItemIfExists(response.getWebLayoutErrors(), elementId, "DISABILITY_CONDTION:Operand Undefined");
            }
        }

        // This check is skipped when the page already has any entry, for example one just added by
        // the disable condition check. In that case an earlier Tab:Field_Errors key stays. The
        // check reads errorMsgListKeys in descendant configs, not the error map.
        if (!childElements.isEmpty() && !response.getWebLayoutErrors().containsKey(elementId)) {
            boolean fieldHasErrors = checkNestedTabFieldErrors(childElements);
            if (fieldHasErrors) {
                addItemIfNotExists(response.getWebLayoutErrors(), elementId, "Tab:Field_Errors");
            } else {
                removeItemIfExists(response.getWebLayoutErrors(), elementId, "Tab:Field_Errors");
            }
        }
    }

    /**
     * Runs the repeatable-container checks (binding, source, iterator length, delete actions),
     * then the card header and initObject checks for cards, then visibility conditions for both
     * cards and rows.
     */
    private void handleCardOrRow(JsonNode element, String elementId, String elementType, boolean isLoopField, ValidationResponse response,
                                 FormValidationContext context, List<Map<String, Object>> fieldList, Set<String> formVmVariableList,
                                 List<String> bindToList, List<String> sourceList, List<String> bindToObjectKeys,
                                 List<String> arrayVariableList, List<Map<String, Object>> variableList) {
        JsonNode config = element.path("config");
        boolean isRepeatable = config.path("isRepeatable").asBoolean(false);

        if (isRepeatable) {
            String bindTo = config.path("bindTo").asText("");
            // A repeatable container must bind to a known key. A null bindToList makes the check
            // pass, and a missing bindTo is read as "" and compared like any other value.
            if (bindToList != null && !bindToList.contains(bindTo)) {
                addItemIfNotExists(response.getWebLayoutErrors(), elementId, "bindTo");
            } else {
                removeItemIfExists(response.getWebLayoutErrors(), elementId, "bindTo");
            }

            String iterationType = config.path("iterationType").asText("");
            String source = config.path("source").asText("");
            boolean validSource = true;

            // Only FIXED iteration checks the source. The source must be in sourceList or equal an
            // array variable, and a null sourceList falls through to the array variables. For
            // other iteration types validSource stays true and sourceKey is left untouched.
            if ("FIXED".equals(iterationType)) {
                validSource = (sourceList != null && sourceList.contains(source)) ||
                        arrayVariableList.stream().anyMatch(item -> item.equals(source));
                if (!validSource) {
                    addItemIfNotExists(response.getWebLayoutErrors(), elementId, "sourceKey");
                } else {
                    removeItemIfExists(response.getWebLayoutErrors(), elementId, "sourceKey");
                }
            }

            String iterationLengthType = config.path("iterationLengthType").asText("");
            String initialIteratorLength = config.path("initialIteratorLength").asText("");
            boolean fieldVarExists = true;

            // With DYNAMIC length, the iterator length must name a field value or a form variable.
            // For example, "memberCount" passes if some field's value is "memberCount".
            if ("DYNAMIC".equals(iterationLengthType)) {
                fieldVarExists = fieldList.stream().anyMatch(field -> initialIteratorLength.equals(field.get("value"))) ||
                        formVmVariableList.contains(initialIteratorLength);
            }

            // iterator:Length:Deleted is decided only for RUNTIME with DYNAMIC length, and cleared
            // for CUSTOM. Other combinations, such as FIXED with DYNAMIC, leave it as it was.
            if ("RUNTIME".equals(iterationType) && "DYNAMIC".equals(iterationLengthType)) {
                if (!fieldVarExists) {
                    addItemIfNotExists(response.getWebLayoutErrors(), elementId, "iterator:Length:Deleted");
                } else {
                    removeItemIfExists(response.getWebLayoutErrors(), elementId, "iterator:Length:Deleted");
                }
            } else if ("CUSTOM".equals(iterationLengthType)) {
                removeItemIfExists(response.getWebLayoutErrors(), elementId, "iterator:Length:Deleted");
            }

            // A null error key removes the element's whole entry, including keys from earlier
            // runs. The header, initObject, delete-config and visibility checks below run
            // afterwards and can add their keys back.
            if ("FIXED".equals(iterationType) && bindToList != null && bindToList.contains(bindTo) && validSource) {
                removeItemIfExists(response.getWebLayoutErrors(), elementId, null);
            } else if ("RUNTIME".equals(iterationType) && bindToList != null && bindToList.contains(bindTo)) {
                if (fieldVarExists) {
                    removeItemIfExists(response.getWebLayoutErrors(), elementId, null);
                } else {
                    // A null key only makes sure the element has an entry. containsKey checks in
                    // other handlers then treat the element as having an error.
                    addItemIfNotExists(response.getWebLayoutErrors(), elementId, null);
                }
            }
            // Delete actions are checked only for RUNTIME iteration. checkDeleteConfigErrors first
            // strips its own keys and leaves the others.
            if ("RUNTIME".equals(iterationType)) {
                checkDeleteConfigErrors(element, response, elementId, variableList, fieldList, bindToObjectKeys, context);
            }
        } else {
            // A container that is not repeatable drops its whole entry, so any loop-related keys
            // left from when it was repeatable disappear.
            removeItemIfExists(response.getWebLayoutErrors(), elementId, null);
            removeItemIfExists(response.getWebLayoutErrors(), elementId, "bindTo");
            removeItemIfExists(response.getWebLayoutErrors(), elementId, "sourceKey");
            removeItemIfExists(response.getWebLayoutErrors(), elementId, "iterator:Length:Deleted");
        }

        // The card header is recorded under its own id, separate from the card. It needs a
        // non-empty fieldName, which addConfigForLayout fills from the field config.
        if ("CARD".equals(elementType)) {
            if (element.has("header") && element.get("header") != null) {
                JsonNode header = element.get("header");
                String headerId = header.path("id").asText();

                if (header.path("config").has("fieldName") && !header.path("config").path("fieldName").asText("").isEmpty()) {
                    removeItemIfExists(response.getWebLayoutErrors(), headerId, "CARD_HEADER:Deleted_field");
                } else {
                    addItemIfNotExists(response.getWebLayoutErrors(), headerId, "CARD_HEADER:Deleted_field");
                }
            }

            // initObject is checked only for repeatable RUNTIME cards whose initConfig is true and
            // that carry an initObject node.
            if (isRepeatable && "RUNTIME".equals(config.path("iterationType").asText("")) &&
                    config.has("initConfig") && config.path("initConfig").asBoolean(false) &&
                    config.has("initObject")) {

                boolean hasError = checkInitObjectForDeletedFields(config.get("initObject"), fieldList, formVmVariableList);
                if (hasError) {
                    addItemIfNotExists(response.getWebLayoutErrors(), elementId, "initObject");
                } else {
                    removeItemIfExists(response.getWebLayoutErrors(), elementId, "initObject");
                }
            }
        }

        // Visibility conditions apply to both cards and rows, whether repeatable or not. Any
        // operand that no longer resolves flags the element.
        if (config.has("appliedConditions")) {
            boolean hasConditionErrors = checkConditionRendererErrors(config.get("appliedConditions"), fieldList, formVmVariableList, context);
            if (hasConditionErrors) {
                addItemIfNotExists(response.getWebLayoutErrors(), elementId, "VISIBILITY_CONDTION:Operand Undefined");
            } else {
                removeItemIfExists(response.getWebLayoutErrors(), elementId, "VISIBILITY_CONDTION:Operand Undefined");
            }
        }
    }

    /**
     * Checks that every field under the column fits its width, then visits the children. The size
     * check reaches fields at any depth, not only direct children.
     */
    private void handleCol(JsonNode element, String elementId, boolean isLoopField, ValidationResponse response,
                           FormValidationContext context, List<Map<String, Object>> fieldList, Set<String> formVmVariableList,
                           List<String> bindToList, List<String> sourceList, List<String> backendFlowListIds,
                           List<String> bindToObjectKeys, List<String> arrayVariableList, List<Map<String, Object>> variableList) {
        // A missing size reads as 0, so any field with a positive colSize fails. For example, a
        // column of size 6 holding a field with colSize 8 is flagged.
        int colSize = element.path("config").path("size").asInt(0);

        List<JsonNode> childElements = new ArrayList<>();
        if (element.has("elements") && element.get("elements").isArray()) {
            element.get("elements").forEach(childElements::add);
        }

        List<String> invalidFields = checkFieldsAgainstColSize(childElements, colSize);
        if (!invalidFields.isEmpty()) {
            addItemIfNotExists(response.getWebLayoutErrors(), elementId, "COL:Insufficient_size_for_field");
        } else {
            removeItemIfExists(response.getWebLayoutErrors(), elementId, "COL:Insufficient_size_for_field");
        }

        processElementsRecursively(childElements, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
    }

    private void handleTabset(JsonNode element, String elementId, boolean isLoopField, ValidationResponse response,
                              FormValidationContext context, List<Map<String, Object>> fieldList, Set<String> formVmVariableList,
                              List<String> bindToList, List<String> sourceList, List<String> backendFlowListIds,
                              List<String> bindToObjectKeys, List<String> arrayVariableList, List<Map<String, Object>> variableList) {
        String mode = element.path("config").path("mode").asText("");

        // In "single" mode a FORM_SUBMISSION inside a tab marks the tab, the tabset and the
        // submission element all at once. The tabset's mark is cleared once, before its tabs, so a
        // later tab without a submission keeps it.
        if ("single".equals(mode) && element.has("elements") && element.get("elements").isArray()) {
            removeItemIfExists(response.getWebLayoutErrors(), elementId, "Tab:mode_single");
            // Only the direct children of each tab are searched, and only the first
            // FORM_SUBMISSION found in a tab is flagged.
            for (JsonNode tab : element.get("elements")) {
                String tabId = tab.path("id").asText();

                if (tab.has("elements") && tab.get("elements").isArray()) {
                    JsonNode formSubmissionEl = null;
                    for (JsonNode el : tab.get("elements")) {
                        if ("FORM_SUBMISSION".equals(el.path("type").asText())) {
                            formSubmissionEl = el;
                            break;
                        }
                    }

                    if (formSubmissionEl != null) {
                        addItemIfNotExists(response.getWebLayoutErrors(), tabId, "Tab:mode_single");
                        addItemIfNotExists(response.getWebLayoutErrors(), elementId, "Tab:mode_single");
                        addItemIfNotExists(response.getWebLayoutErrors(), formSubmissionEl.path("id").asText(), "Tab:mode_single");
                    } else {
                        removeItemIfExists(response.getWebLayoutErrors(), tabId, "Tab:mode_single");
                    }
                }
            }
        }

        // Recursion comes after the mode check, so each TAB child then goes through handleTab. In
        // modes other than "single", Tab:mode_single keys are not touched here.
        List<JsonNode> childElements = new ArrayList<>();
        if (element.has("elements") && element.get("elements").isArray()) {
            element.get("elements").forEach(childElements::add);
        }
        processElementsRecursively(childElements, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
    }

    /**
     * A FILTER that is the tab's first child is validated here as the tab's filter. The remaining
     * children are visited, then the tab's visibility conditions and nested field errors are
     * checked.
     */
    private void handleTab(JsonNode element, String elementId, boolean isLoopField, ValidationResponse response,
                           FormValidationContext context, List<Map<String, Object>> fieldList, Set<String> formVmVariableList,
                           List<String> bindToList, List<String> sourceList, List<String> backendFlowListIds,
                           List<String> bindToObjectKeys, List<String> arrayVariableList, List<Map<String, Object>> variableList) {
        List<JsonNode> childElements = new ArrayList<>();
        if (element.has("elements") && element.get("elements").isArray()) {
            element.get("elements").forEach(childElements::add);
        }

        // For example, children [FILTER without fieldName, CARD] put Tab:Filter_deleted on the
        // tab, and only the CARD is visited. handleFilter never sees that first filter, so its own
        // FILTER keys are not updated.
        if (!childElements.isEmpty() && "FILTER".equals(childElements.get(0).path("type").asText())) {
            if (childElements.get(0).path("config").has("fieldName") && !childElements.get(0).path("config").path("fieldName").asText("").isEmpty()) {
                removeItemIfExists(response.getWebLayoutErrors(), elementId, "Tab:Filter_deleted");
            } else {
                addItemIfNotExists(response.getWebLayoutErrors(), elementId, "Tab:Filter_deleted");
            }

            // subList is a view from index 1 to the end. A tab whose only child is the filter
            // passes an empty list, and the recursion does nothing.
            List<JsonNode> elementsAfterFilter = childElements.subList(1, childElements.size());
            processElementsRecursively(elementsAfterFilter, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
        } else {
            removeItemIfExists(response.getWebLayoutErrors(), elementId, "Tab:Filter_deleted");
            processElementsRecursively(childElements, isLoopField, response, context, fieldList, formVmVariableList, bindToList, sourceList, backendFlowListIds, bindToObjectKeys, arrayVariableList, variableList);
        }

        if (element.path("config").has("appliedConditions")) {
            boolean hasConditionErrors = checkConditionRendererErrors(element.path("config").get("appliedConditions"), fieldList, formVmVariableList, context);
            if (hasConditionErrors) {
                addItemIfNotExists(response.getWebLayoutErrors(), elementId, "VISIBILITY_CONDTION:Operand Undefined");
            } else {
                removeItemIfExists(response.getWebLayoutErrors(), elementId, "VISIBILITY_CONDTION:Operand Undefined");
            }
        }

        // This follows the same rule as for pages: the check runs only when the tab has no entry
        // yet. childElements still includes a leading FILTER, so the filter's errorMsgListKeys
        // count here.
        if (!childElements.isEmpty() && !response.getWebLayoutErrors().containsKey(elementId)) {
            boolean fieldHasErrors = checkNestedTabFieldErrors(childElements);
            if (fieldHasErrors) {
                addItemIfNotExists(response.getWebLayoutErrors(), elementId, "Tab:Field_Errors");
            } else {
                removeItemIfExists(response.getWebLayoutErrors(), elementId, "Tab:Field_Errors");
            }
        }
    }

    /**
     * With a non-empty fieldName the filter's whole entry is dropped, not just filter_deleted.
     * Without one, only filter_deleted is added.
     */
    private void handleFilter(JsonNode element, String elementId, ValidationResponse response) {
        if (element.path("config").has("fieldName") && !element.path("config").path("fieldName").asText("").isEmpty()) {
            removeItemIfExists(response.getWebLayoutErrors(), elementId, null);
            removeItemIfExists(response.getWebLayoutErrors(), elementId, "FILTER:filter_deleted");
        } else {
            addItemIfNotExists(response.getWebLayoutErrors(), elementId, "FILTER:filter_deleted");
        }
    }

    /**
     * Checks that a submission has at least one flow and that every listed flow still exists.
     * Search and wrapper forms skip both checks and have all submission keys cleared.
     */
    private void handleFormSubmission(JsonNode element, String elementId, ValidationResponse response,
                                      List<String> backendFlowListIds, boolean isSearchOrWrapperForm) {
        if (isSearchOrWrapperForm) {
            removeItemIfExists(response.getWebLayoutErrors(), elementId, "FORM_SUBMISSION:no_flow_configured");
            removeItemIfExists(response.getWebLayoutErrors(), elementId, "FORM_SUBMISSION:flow_deleted");
            removeItemIfExists(response.getWebLayoutErrors(), elementId, "FORM_SUBMISSION:outside_tabset_not_allowed");
            return;
        }

        JsonNode flowIds = element.path("config").path("formSubmissionFlowIds");

        // A missing config, a non-array value or an empty array all count as no flow configured.
        if (!flowIds.isArray() || flowIds.size() == 0) {
            addItemIfNotExists(response.getWebLayoutErrors(), elementId, "FORM_SUBMISSION:no_flow_configured");
        } else {
            removeItemIfExists(response.getWebLayoutErrors(), elementId, "FORM_SUBMISSION:no_flow_configured");
        }

        // When formSubmissionFlowIds is not an array, the flow_deleted key keeps its previous
        // state.
        if (flowIds.isArray()) {
            boolean hasDeletedFlow = false;
            for (JsonNode flowId : flowIds) {
                // The default submission id is exempt from the existence check. Every other id
                // must be in backendFlowListIds, and a null list flags all of them.
                if (!FormConfiguratorConstants.DEFAULT_SUBMISSION_ID.equals(flowId.asText())) {
                    if (backendFlowListIds == null || !backendFlowListIds.contains(flowId.asText())) {
                        hasDeletedFlow = true;
                        break;
                    }
                }
            }

            if (hasDeletedFlow) {
                addItemIfNotExists(response.getWebLayoutErrors(), elementId, "FORM_SUBMISSION:flow_deleted");
            } else {
                removeItemIfExists(response.getWebLayoutErrors(), elementId, "FORM_SUBMISSION:flow_deleted");
            }
        }
    }

    /**
     * The form type is compared without regard to case. A null context or form config means the
     * form is treated as neither search nor wrapper.
     */
    private boolean isSearchOrWrapperForm(FormValidationContext context) {
        return context != null && context.getFormConfig() != null &&
                ("SEARCH".equalsIgnoreCase(context.getFormConfig().getFormType()) ||
                        "WRAPPER".equalsIgnoreCase(context.getFormConfig().getFormType()));
    }

    /**
     * Only the first matching branch applies. For example, a TEXT field in a loop container
     * without isLoopField gets non_loop_field_in_loop_element, while a BUTTON in the same place
     * falls through to the clearing branch.
     */
    private void handleTechoFormField(JsonNode element, String elementId, boolean isInLoopElement, ValidationResponse response) {
        String fieldName = element.path("config").path("fieldName").asText("");
        // isLoopField is read from the field's saved config. addConfigForLayout computes this flag
        // only for card headers, not for fields.
        boolean isLoopField = element.path("config").path("isLoopField").asBoolean(false);
        String fieldType = element.path("config").path("fieldType").asText("");

        // The error branches add a key without clearing the others. A field that had a loop error
        // and now has no fieldName carries both keys.
        if (fieldName.isEmpty()) {
            addItemIfNotExists(response.getWebLayoutErrors(), elementId, "TECHO_FORM_FIELD:Deleted_field");
        } else if (isInLoopElement && !isLoopField && !"BUTTON".equals(fieldType) && !"ICON".equals(fieldType)
                && !"INFORMATION_TEXT".equals(fieldType) && !"INFORMATION_DISPLAY".equals(fieldType)) {
            addItemIfNotExists(response.getWebLayoutErrors(), elementId, "TECHO_FORM_FIELD:non_loop_field_in_loop_element");
        } else if (!isInLoopElement && isLoopField) {
            addItemIfNotExists(response.getWebLayoutErrors(), elementId, "TECHO_FORM_FIELD:loop_field_in_non_loop_element");
        } else {
            if (response.getWebLayoutErrors().containsKey(elementId)) {
                removeItemIfExists(response.getWebLayoutErrors(), elementId, "TECHO_FORM_FIELD:non_loop_field_in_loop_element");
                removeItemIfExists(response.getWebLayoutErrors(), elementId, "TECHO_FORM_FIELD:loop_field_in_non_loop_element");
                // The whole entry is removed, Deleted_field included, once the field has a name
                // and its loop placement is valid.
                removeItemIfExists(response.getWebLayoutErrors(), elementId, null);
            }
        }

    }

    /**
     * Checks that an embedded form is selected, that its mapped parent params still exist on this
     * form, and that its saved required params match the nested form's current page params.
     */
    private void handleForm(JsonNode element, String elementId, ValidationResponse response, FormValidationContext context) {
        JsonNode config = element.path("config");
        String formCode = config.path("formCode").asText("");

        if (formCode.isEmpty()) {
            addItemIfNotExists(response.getWebLayoutErrors(), elementId, "FORM:no_form_selected");
            // With no form selected, the mapping and pageParams keys keep their previous state.
            return;
        } else {
            removeItemIfExists(response.getWebLayoutErrors(), elementId, "FORM:no_form_selected");
        }

        JsonNode mappingNode = config.path("pageParamsMapping");

        Map<String, Object> actualNestedParamsMap = context.getFormCodeToPageParams().get(formCode);

        String pageParams = context.getFormConfig().getPageParams();
        // The form's page params are split on commas and blank parts are dropped, but parts are
        // not trimmed. For example, "patientId,,visitId" gives [patientId, visitId].
        // context.getFormConfig() must be non-null here.
        List<String> currentParentParams = pageParams == null ? new ArrayList<>() : Arrays.stream(pageParams.split(",")).filter(s -> !s.isBlank()).toList();

        boolean hasDeletedMappedParentParam = false;
        // The mapping's values are parent param names. Each non-blank value must be among the
        // current page params, and one missing value is enough to set the flag.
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
            addItemIfNotExists(response.getWebLayoutErrors(), elementId, "FORM:mapped_param_deleted");
        } else {
            removeItemIfExists(response.getWebLayoutErrors(), elementId, "FORM:mapped_param_deleted");
        }

        // The pageParams check runs only when the context knows the nested form's params.
        // Otherwise the key keeps its previous state.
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
            // example, actual {a,b} against saved [b,a] matches, while saved [a,a,b] does not.
            boolean isPageParamsMismatched = !String.join(",", actualNestedParams).equals(String.join(",", savedNestedParams));

            boolean mappingHasDeletedNestedParam = false;
            // The mapping's keys are nested param names, and each must still exist on the nested
            // form.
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
                addItemIfNotExists(response.getWebLayoutErrors(), elementId, "pageParams");
            } else {
                removeItemIfExists(response.getWebLayoutErrors(), elementId, "pageParams");
            }
        }
    }

    /**
     * Searches depth-first through the elements arrays and returns true at the first config with a
     * non-empty errorMsgListKeys. Card headers are not under elements, so their configs are not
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
     * Returns the ids of oversized fields. Callers only test whether the list is empty.
     */
    private List<String> checkFieldsAgainstColSize(List<JsonNode> elements, int colSize) {
        List<String> invalidFields = new ArrayList<>();
        checkFieldsAgainstColSizeRecursive(elements, colSize, invalidFields);
        return invalidFields;
    }

    /**
     * A field nested in an inner COL is still compared with the outer column's size, because the
     * search goes through every non-field element's children.
     */
    private void checkFieldsAgainstColSizeRecursive(List<JsonNode> elements, int colSize, List<String> invalidFields) {
        for (JsonNode el : elements) {
            if ("TECHO_FORM_FIELD".equals(el.path("type").asText())) {
                int fieldSize = el.path("config").path("colSize").asInt(0);
                if (fieldSize > colSize) {
                    invalidFields.add(el.path("id").asText());
                }
            } else if (el.has("elements")) {
                List<JsonNode> childElements = new ArrayList<>();
                el.get("elements").forEach(childElements::add);
                checkFieldsAgainstColSizeRecursive(childElements, colSize, invalidFields);
            }
        }
    }

    /**
     * Flattens the condition tree, then checks up to seven operand positions in each leaf. It
     * returns true at the first operand that no longer resolves.
     */
    private boolean checkConditionRendererErrors(JsonNode runCondition, List<Map<String, Object>> fieldList, Set<String> formVmVariableList, FormValidationContext context) {
        List<JsonNode> flattenedVisibility = flattenConditions(runCondition);

        for (JsonNode condition : flattenedVisibility) {
            // Missing positions give null through asText(null) and are skipped, as are empty
            // strings and "CUSTOM".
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
                if (op == null || op.isEmpty() || "CUSTOM".equals(op)) {
                    continue;
                }

                // The operand's prefix picks the list to check against: field values, form
                // variable names, or route map values. Operands with any other prefix are not
                // checked.
                if (op.startsWith("__formData__")) {
                    List<String> fieldValues = fieldList.stream().map(f -> String.valueOf(f.get("value"))).collect(Collectors.toList());
                    if (!isValidOperand(op, fieldValues)) {
                        return true;
                    }
                } else if (op.startsWith("__utilityData__")) {
                    List<String> variableValues = new ArrayList<>(formVmVariableList);
                    if (!isValidOperand(op, variableValues)) {
                        return true;
                    }
                } else if (op.startsWith("__routeData__")) {
                    List<String> routeList = context.getRouteList().stream().flatMap(map -> map.values().stream()).collect(Collectors.toList());
                    if (!isValidOperand(op, routeList)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * An operand is valid if it equals an item or extends one with a dot. For example, with "a.b"
     * in the list, "a.b.c" is valid but "a.bc" is not.
     */
    private boolean isValidOperand(String operand, List<String> list) {
        for (String item : list) {
            if (operand.equals(item) || operand.startsWith(item + ".")) {
                return true;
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
     * A node with "operand" is a leaf. A node with conditions.options is a group whose options are
     * flattened in turn. A node with neither, or a null node, adds nothing, so a missing condition
     * yields no errors.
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
     * Each initObject entry's value must be "CUSTOM", "UUID", a field value or a form variable
     * name. Entries without a value are skipped, and a node that is not an object is treated as
     * having no errors.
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
                if (!"CUSTOM".equals(selectedValue) && !"UUID".equals(selectedValue)) {
                    boolean isStillValid = fieldValues.contains(selectedValue) || formVmVariableList.contains(selectedValue);
                    if (!isStillValid) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void checkDeleteConfigErrors(JsonNode element, ValidationResponse response, String elementId, List<Map<String, Object>> variableList, List<Map<String, Object>> fieldList, List<String> bindToObjectKeys, FormValidationContext context) {
        // The delete-config keys are cleared first; each failing action below adds its own again.
        // The element's other errors stay. Without an actions array there is nothing to check.
        DELETE_CONFIG_ERRORS.forEach(error -> removeItemIfExists(response.getWebLayoutErrors(), elementId, error));
        if (!element.path("config").has("deleteConfig") || !element.path("config").get("deleteConfig").has("actions") || !element.path("config").get("deleteConfig").get("actions").isArray()) {
            return;
        }
        JsonNode actions = element.path("config").get("deleteConfig").get("actions");
        List<Map<String, Object>> variableListWithoutBindTo = context.getVariableListWithoutBindTo();
        List<String> queryList = context.getQueryList();
        // Every action adds the same few keys when it fails. With several actions of one kind, one
        // failing action is enough to set the flag.
        for (JsonNode action : actions) {
            String actionType = action.path("type").asText("");
            switch (actionType) {
                // A variable setter's target must be among the variables without bindTo.
                case "FORM_VARIABLE_SETTER" -> {
                    String value = action.path("value").asText("");
                    boolean variableExists = variableListWithoutBindTo.stream()
                            .anyMatch(v -> value.equals(v.get("value")));
                    if (!variableExists) {
                        addItemIfNotExists(response.getWebLayoutErrors(), elementId, "Delete-Config:Variable");
                    }
                }
                // SET_FIELD needs both its field and its source variable to exist. RESET_FIELD
                // only needs the field. Each missing part adds its own key.
                case "SET_FIELD", "RESET_FIELD" -> {
                    String value = action.path("value").asText("");
                    boolean fieldExists = fieldList.stream()
                            .anyMatch(field -> value.equals(field.get("value")));
                    if ("SET_FIELD".equals(actionType)) {
                        String variableValue = action.path("variableValue").asText("");
                        boolean variableExists = variableListWithoutBindTo.stream()
                                .anyMatch(v -> variableValue.equals(v.get("value")));
                        if (!variableExists) {
                            addItemIfNotExists(response.getWebLayoutErrors(), elementId, "Delete-Config:Variable");
                        }
                    }
                    if (!fieldExists) {
                        addItemIfNotExists(response.getWebLayoutErrors(), elementId, "Delete-Config:Field");
                    }
                }
                // A query action needs a known query and a response path that is either a form
                // variable name or one of the filtered bind-to object keys. Action types without a
                // case are ignored.
                case "FORM_QUERY" -> {
                    String value = action.path("value").asText("");
                    boolean queryExists = queryList.contains(value);
                    if (!queryExists) {
                        addItemIfNotExists(response.getWebLayoutErrors(), elementId, "Delete-Config:Query");
                    }
                    String queryResponsePath = action.path("config").path("queryResponsePath").asText("");
                    List<String> variableValues = new ArrayList<>(context.getFormVariableNames());
                    if (!variableValues.contains(queryResponsePath) && !bindToObjectKeys.contains(queryResponsePath)) {
                        addItemIfNotExists(response.getWebLayoutErrors(), elementId, "Delete-Config:Query-Response-Path");
                    }
                }
            }
        }
    }

    /**
     * A null id is ignored. A null err only creates an empty entry for the id, which containsKey
     * checks elsewhere still count as an error. The same key is not added twice.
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
     * A null err drops the whole entry. Otherwise the one key is removed, and the entry is dropped
     * once its list is empty, so emptied entries do not linger.
     */
    private void removeItemIfExists(Map<String, List<String>> errorMap, String id, String err) {
        if (!errorMap.containsKey(id)) return;

        if (err == null) {
            errorMap.remove(id);
        } else {
            errorMap.get(id).remove(err);
            if (errorMap.get(id).isEmpty()) {
                errorMap.remove(id);
            }
        }
    }

    /**
     * Changes the layout tree in place before any check runs. Every element must be a JSON object,
     * because of the cast. A missing config node is created wherever a config is needed.
     */
    public void addConfigForLayout(ArrayNode elementList, ObjectNode medplatFieldConfigs) {
        Pattern pattern = Pattern.compile("\\[[^\\]]*\\]");

        for (JsonNode element : elementList) {
            ObjectNode elementObj = (ObjectNode) element;
            String type = elementObj.path("type").asText();
            String elementId = elementObj.path("id").asText();

            // Fields and filters get their names from the field config when it has their id.
            // Otherwise any saved fieldName stays. A field config without fieldName stores JSON
            // null, which the checks read as empty.
            if ("TECHO_FORM_FIELD".equals(type) || "FILTER".equals(type)) {
                ObjectNode config = elementObj.has("config") && elementObj.get("config").isObject()
                        ? (ObjectNode) elementObj.get("config")
                        : elementObj.putObject("config");

                if (medplatFieldConfigs.has(elementId)) {
                    JsonNode fieldConfig = medplatFieldConfigs.get(elementId);
                    config.put("fieldName", fieldConfig.path("fieldName").asText(null));
                    config.put("fieldType", fieldConfig.path("fieldType").asText(null));
                }

                config.set("errorMsgListKeys", elementObj.arrayNode());
            }

            // FIELD elements get their names on the element itself rather than in its config.
            if ("FIELD".equals(type)) {
                if (medplatFieldConfigs.has(elementId)) {
                    JsonNode fieldConfig = medplatFieldConfigs.get(elementId);
                    elementObj.put("fieldName", fieldConfig.path("fieldName").asText(null));
                    elementObj.put("fieldType", fieldConfig.path("fieldType").asText(null));
                }
                ObjectNode config = elementObj.has("config") && elementObj.get("config").isObject()
                        ? (ObjectNode) elementObj.get("config")
                        : elementObj.putObject("config");

                config.set("errorMsgListKeys", elementObj.arrayNode());
            }

            if ("CARD".equals(type) && elementObj.has("header")) {
                ObjectNode header = (ObjectNode) elementObj.get("header");
                String headerId = header.path("id").asText();

                ObjectNode headerConfig = header.has("config") && header.get("config").isObject()
                        ? (ObjectNode) header.get("config")
                        : header.putObject("config");

                if (medplatFieldConfigs.has(headerId)) {
                    JsonNode fieldConfig = medplatFieldConfigs.get(headerId);
                    headerConfig.put("fieldName", fieldConfig.path("fieldName").asText(null));
                    headerConfig.put("fieldType", fieldConfig.path("fieldType").asText(null));

                    String bindTo = fieldConfig.path("bindTo").asText("");
                    // A header counts as a loop field when its bindTo has a bracketed segment. For
                    // example, "members[0].name" sets isLoopField to true.
                    headerConfig.put("isLoopField", pattern.matcher(bindTo).find());
                }

                headerConfig.set("errorMsgListKeys", elementObj.arrayNode());
            }

            // Every container with an elements array gets a fresh errorMsgListKeys and is recursed
            // into. A CARD is handled both here and in the header step above. Field types are not
            // recursed into even when they have children.
            if (!"TECHO_FORM_FIELD".equals(type) && !"FIELD".equals(type) && elementObj.has("elements") && elementObj.get("elements").isArray()) {
                ObjectNode config = elementObj.has("config") && elementObj.get("config").isObject()
                        ? (ObjectNode) elementObj.get("config")
                        : elementObj.putObject("config");

                config.set("errorMsgListKeys", elementObj.arrayNode());

                addConfigForLayout((ArrayNode) elementObj.get("elements"), medplatFieldConfigs);
            }
        }
    }
}
