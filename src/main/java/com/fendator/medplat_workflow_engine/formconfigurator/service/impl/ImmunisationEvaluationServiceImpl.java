package com.fendator.medplat_workflow_engine.formconfigurator.service.impl;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.ImmunisationDoseConfigDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.ImmunisationEvaluationRequestDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.ImmunisationEvaluationResponseDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.ImmunisationHistoryDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.ImmunisationRenderDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.SelectedImmunisationDto;
import com.fendator.medplat_workflow_engine.formconfigurator.service.ImmunisationEvaluationService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Date;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in one transaction. Fields hold only injected collaborators, and each
 * call builds its own evaluation context.
 */
@Service
@Transactional
public class ImmunisationEvaluationServiceImpl implements ImmunisationEvaluationService {

    private static final String DATA_POINT_CUSTOM = "CUSTOM";
    private static final String DATA_POINT_MEMBER_ID = "MEMBER_ID";
    private static final String DATA_POINT_ID = "ID";
    private static final String DATA_POINT_UNIQUE_HEALTH_ID = "UNIQUE_HEALTH_ID";
    private static final String DEFAULT_RECIPIENT_CODE = "MEMBER";
    /**
     * Compared ignoring case. Any other dose type, including null, means flexible mode.
     */
    private static final String DOSE_TYPE_FIXED = "FIXED";

    /**
     * Requirement texts are compared with rule values ignoring case.
     */
    private static final String REQUIREMENT_SHOULD_BE_GIVEN = "Should be given";
    private static final String REQUIREMENT_SHOULD_NOT_BE_GIVEN = "Should not be given";
    private static final String REQUIREMENT_OPTIONAL = "Optional";
    private static final String FILTER_PARAMETER_RESOURCE_ID = "resourceId";

    private static final DateTimeFormatter STRING_HISTORY_DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private static final DateTimeFormatter ISO_DATE_FORMAT = DateTimeFormatter.ISO_LOCAL_DATE;

    private static final List<DateTimeFormatter> SUPPORTED_DATE_FORMATTERS = Arrays.asList(
            ISO_DATE_FORMAT,
            STRING_HISTORY_DATE_FORMAT,
            DateTimeFormatter.ISO_OFFSET_DATE_TIME
    );


    /**
     * Matches #name# where name is word characters; the name is captured for binding.
     */
    private static final Pattern FILTER_PLACEHOLDER_PATTERN = Pattern.compile("#(\\w+)#");
    private static final Pattern SQL_IDENTIFIER_PATTERN = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");

    private EntityManager entityManager;

    private final ObjectMapper objectMapper;

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    public ImmunisationEvaluationServiceImpl(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Injects the JPA entity manager.
     *
     * @param entityManager entity manager used for native queries
     */
    @PersistenceContext
    private void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Calculates the eligible immunisation list for a member using the request payload.
     *
     * @param request request payload containing recipient, data point, and selected immunisations
     * @return eligible immunisation list and generated history
     */
    @Override
    public ImmunisationEvaluationResponseDto getImmunisationList(ImmunisationEvaluationRequestDto request) {
        // Evaluates every configured vaccine for the recipient.
        return evaluateImmunisations(request, false);
    }

    /**
     * Recalculates the eligible immunisation list after a targeted trigger change.
     * <p>
     * Only the affected vaccine closure is recalculated, while unaffected items are omitted from the response.
     *
     * @param request request payload containing trigger immunisation information
     * @return recalculated immunisation list for the affected closure
     */
    @Override
    public ImmunisationEvaluationResponseDto revalidateImmunisationList(ImmunisationEvaluationRequestDto request) {
        // Limits evaluation to the vaccines reachable from the trigger code through validation
        // rules.
        return evaluateImmunisations(request, true);
    }

    /**
     * Runs the shared immunisation evaluation pipeline for full and targeted requests.
     *
     * @param request             incoming immunisation request
     * @param targetedRevalidation whether the request should be limited to a trigger closure
     * @return populated immunisation response DTO
     */
    private ImmunisationEvaluationResponseDto evaluateImmunisations(ImmunisationEvaluationRequestDto request, boolean targetedRevalidation) {
        ImmunisationEvaluationResponseDto response = new ImmunisationEvaluationResponseDto();
        RecipientConfig recipientConfig = resolveRecipientConfig(request);

        // Load stored vaccine definitions and return empty response if there are no configured vaccines.
        LinkedHashMap<String, VaccineConfig> storedImmunisations = fetchStoredImmunisations(recipientConfig.getCode());
        if (storedImmunisations.isEmpty()) {
            return response;
        }

        // Start with all configured vaccines and optionally narrow to the affected trigger closure.
        List<VaccineConfig> targetConfigs = new ArrayList<>(storedImmunisations.values());
        if (targetedRevalidation) {
            // Narrow revalidation to only the affected closure when a trigger vaccine is provided.
            Set<String> affectedCodes = resolveAffectedCodes(trimToNull(request.getTriggerImmunisationCode()), storedImmunisations.values());
            // affectedCodes is empty only when the trigger code is blank; then the full list is
            // evaluated and no affected codes are reported. A trigger that matches no configured
            // vaccine narrows to the vaccines that depend on it, which may be none.
            if (!affectedCodes.isEmpty()) {
                targetConfigs = storedImmunisations.values().stream()
                        .filter(config -> affectedCodes.contains(config.code))
                        .collect(Collectors.toList());
                // The reported codes can include the trigger even when it is not itself a
                // configured vaccine.
                response.setAffectedCodes(new ArrayList<>(affectedCodes));
            }
        }

        EvaluationContext context = buildEvaluationContext(request, recipientConfig);
        // History is always built from all persisted records, even for a targeted revalidation.
        response.setImmunisationHistory(buildHistory(context.memberImmunisationMap, storedImmunisations));

        Set<String> dependencySourceVaccines = getDependencySourceVaccines(storedImmunisations.values());
        // A missing or unreadable base date value falls back to today in the JVM default zone. All
        // window and overdue checks compare against this date.
        LocalDate compareDate = resolveDate(request.getBaseDateValue(), LocalDate.now(ZoneId.systemDefault()));
        // Null counts as false.
        boolean allowPastEntries = Boolean.TRUE.equals(request.getAllowPastEntries());
        // Only vaccines whose base-date category appears here are evaluated, so an empty or
        // missing list makes every vaccine ineligible.
        Set<String> allowedBaseDateCategories = new HashSet<>(safeList(request.getBaseDateCategories()));
        // An empty set means "no restriction" to buildEvaluationRecords, so a full evaluation uses
        // every record. A targeted one keeps the affected vaccines plus every source they name in
        // rules, so dependency checks still see the records they need.
        Set<String> relevantRecordCodes = targetedRevalidation
                ? resolveRelevantRecordCodes(targetConfigs)
                : Collections.emptySet();

        // Build overlay immunisation records by combining persisted history with selected items.
        List<DoseRecord> allRecords = buildEvaluationRecords(context.memberImmunisationMap, request.getSelectedImmunisations(), relevantRecordCodes);

        List<ImmunisationRenderDto> eligibleVaccines = new ArrayList<>();
        for (VaccineConfig config : targetConfigs) {
            List<ImmunisationDoseConfigDto> doseConfig = resolveEligibleDoseConfig(config, context, allowedBaseDateCategories, allRecords, compareDate, allowPastEntries);
            if (doseConfig.isEmpty()) {
                continue; // skip this vaccine entirely if already given, ineligible for date, or dependency blocked.
            }

            ImmunisationRenderDto renderDto = new ImmunisationRenderDto();
            renderDto.setCode(config.code);
            renderDto.setName(config.name);
            renderDto.setDoseConfig(doseConfig);
            renderDto.setTotalDoseCount(config.doseCount);
            renderDto.setBoosterCount(config.boosterCount);
            // True when some configured vaccine names this one in a rule, so a change to this
            // vaccine can alter others' eligibility.
            renderDto.setAffectsOthers(dependencySourceVaccines.contains(config.code));
            renderDto.setValidations(toValidationResponse(config.validationRules));
            eligibleVaccines.add(renderDto);
        }

        // Group filter references for all eligible vaccines and evaluate them in a single pass.
        Map<String, List<String>> vaccineFilters = eligibleVaccines.stream()
                .filter(vaccine -> storedImmunisations.containsKey(vaccine.getCode()))
                .collect(Collectors.toMap(
                        ImmunisationRenderDto::getCode,
                        vaccine -> storedImmunisations.get(vaccine.getCode()).filterCodes,
                        (left, right) -> left,
                        LinkedHashMap::new
                ));

        Map<String, Object> filterContext = new HashMap<>();
        // resourceId is the id from the recipient row. It is null for CUSTOM requests or when no
        // row matched, and then any filter using #resourceId# evaluates to false.
        filterContext.put(FILTER_PARAMETER_RESOURCE_ID, context.memberInfo.id);
        Map<String, Boolean> filterResults = evaluateFiltersForVaccines(vaccineFilters, filterContext);

        // Apply filter results and excluded vaccine rules before returning the final list.
        List<ImmunisationRenderDto> finalList = eligibleVaccines.stream()
                .filter(vaccine -> !filterResults.containsKey(vaccine.getCode())
                        || Boolean.TRUE.equals(filterResults.get(vaccine.getCode())))
                .collect(Collectors.toList());

        // Exclusions from the recipient row are applied last, so an excluded vaccine is dropped
        // even when it passes every other check.
        if (!context.memberInfo.excludedVaccines.isEmpty()) {
            finalList = finalList.stream()
                    .filter(vaccine -> !context.memberInfo.excludedVaccines.contains(vaccine.getCode()))
                    .collect(Collectors.toList());
        }

        response.setImmunisationList(finalList);
        return response;
    }

    /**
     * Finds all vaccine codes connected to a trigger vaccine through validation-rule dependencies.
     *
     * @param triggerCode             vaccine code that triggered revalidation
     * @param storedImmunisations     configured vaccine definitions for the recipient
     * @return set of transitively affected vaccine codes
     */
    private Set<String> resolveAffectedCodes(String triggerCode, Collection<VaccineConfig> storedImmunisations) {
        if (triggerCode == null) {
            return Collections.emptySet();
        }

        Map<String, Set<String>> dependencyGraph = new HashMap<>();
        for (VaccineConfig vaccineConfig : storedImmunisations) {
            for (ValidationRule validation : safeList(vaccineConfig.validationRules)) {
                for (String vaccineCode : validation.vaccineCodes) {
                    // Edges run from the source vaccine named in a rule to the vaccine that owns
                    // the rule. A change to a source therefore reaches every vaccine whose
                    // eligibility depends on it, directly or through others.
                    dependencyGraph.computeIfAbsent(vaccineCode, key -> new LinkedHashSet<>()).add(vaccineConfig.code);
                }
            }
        }

        LinkedHashSet<String> affectedCodes = new LinkedHashSet<>();
        List<String> queue = new ArrayList<>();
        // The trigger is always in the result, even when no configured vaccine has that code, so
        // the result is empty only for a null trigger.
        affectedCodes.add(triggerCode);
        queue.add(triggerCode);

        // This is a breadth-first walk. The queue grows while it is read by index, and a code is
        // queued only the first time it enters affectedCodes, so cycles in the rules end instead
        // of looping. Example: if B has a rule on A and C has a rule on B, trigger A yields [A, B,
        // C] in that order.
        for (int index = 0; index < queue.size(); index++) {
            String currentCode = queue.get(index);
            for (String dependentCode : dependencyGraph.getOrDefault(currentCode, Collections.emptySet())) {
                if (affectedCodes.add(dependentCode)) {
                    queue.add(dependentCode);
                }
            }
        }

        return affectedCodes;
    }

    /**
     * Resolves the doses that are currently eligible for one vaccine.
     *
     * @param config                   vaccine configuration
     * @param context                  member-specific evaluation context
     * @param allowedBaseDateCategories categories selected by the caller
     * @param allRecords               current member and selected records
     * @param compareDate              date used for eligibility and overdue checks
     * @param allowPastEntries         whether overdue doses should remain visible
     * @return list of eligible dose configurations for the vaccine
     */
    private List<ImmunisationDoseConfigDto> resolveEligibleDoseConfig(
            VaccineConfig config,
            EvaluationContext context,
            Set<String> allowedBaseDateCategories,
            List<DoseRecord> allRecords,
            LocalDate compareDate,
            boolean allowPastEntries
    ) {
        // A vaccine without a base-date category, or whose category the caller did not request, is
        // never offered. An empty location list means no location restriction. Otherwise one
        // configured id must equal the member's location or one of its ancestors, so a member
        // without a location fails every location-restricted vaccine.
        if (config.baseDateCode == null || !allowedBaseDateCategories.contains(config.baseDateCode)
                || (!config.locations.isEmpty() && config.locations.stream().noneMatch(context.memberLocationIds::contains))) {
            return Collections.emptyList();
        }

        // Dependency rules run before dose windows are built. The returned boundary is applied
        // last, after already-given doses are removed, and it only narrows windows.
        DoseBoundary dependencyBoundary = evaluateDependencies(config.validationRules, allRecords, true);
        if (!dependencyBoundary.valid) {
            return Collections.emptyList();
        }

        // Removal compares configured dose labels with dose numbers from persisted history only.
        // Doses selected in the current request do not remove an option here; they feed dependency
        // checks only.
        List<ImmunisationDoseConfigDto> doseConfig = getDoseConfigFromBaseDate(config, context.baseDateMap, compareDate, allowPastEntries, context.memberImmunisationMap);
        if (doseConfig == null || doseConfig.isEmpty()) {
            return Collections.emptyList();
        }

        doseConfig = applyDependencyBoundaries(doseConfig, dependencyBoundary);
        return doseConfig == null ? Collections.emptyList() : doseConfig;
    }

    /**
     * Loads the member-specific data required to calculate immunisation eligibility.
     *
     * @param request          incoming request describing how to resolve the member
     * @param recipientConfig  metadata required to fetch recipient-specific values
     * @return populated evaluation context
     */
    private EvaluationContext buildEvaluationContext(
            ImmunisationEvaluationRequestDto request,
            RecipientConfig recipientConfig
    ) {
        MemberInfo memberInfo = fetchMemberInfo(request, recipientConfig);
        Map<String, LocalDate> baseDateMap = resolveBaseDates(request, memberInfo);
        List<Long> memberLocationIds = resolveMemberLocationIds(memberInfo);
        Map<String, List<DoseRecord>> memberImmunisationMap = buildMemberImmunisationMap(memberInfo);

        EvaluationContext context = new EvaluationContext();
        context.memberInfo = memberInfo;
        context.baseDateMap = baseDateMap;
        context.memberLocationIds = memberLocationIds;
        context.memberImmunisationMap = memberImmunisationMap;
        return context;
    }

    /**
     * Loads and normalises the configured immunisation master records.
     *
     * @param recipientCode recipient whose immunisations should be loaded
     * @return ordered map of vaccine code to configuration model
     */
    private LinkedHashMap<String, VaccineConfig> fetchStoredImmunisations(String recipientCode) {
        LinkedHashMap<String, VaccineConfig> configMap = new LinkedHashMap<>();
        String sql = """
                SELECT
                    im.id,
                    im.vaccine_code,
                    im.vaccine_name,
                    im.base_date_code,
                    im.no_of_doses,
                    im.dose_type,
                    im.dose_eligible_from,
                    im.dose_eligible_to,
                    im.min_gap,
                    CAST(im.dose AS text),
                    CAST(im.location AS text),
                    CAST(im.validations AS text),
                    CAST(im.filters AS text),
                    CAST(im.duration_units AS text)
                FROM medplat_immunization_master im
                WHERE im.is_active = true
                  AND UPPER(im.recipient_type) = :recipientCode
                ORDER BY im.id
                """;

        List<Object[]> rows = entityManager.createNativeQuery(sql)
                .setParameter("recipientCode", upper(recipientCode))
                .getResultList();

        for (Object[] row : rows) {
            VaccineConfig config = new VaccineConfig();
            config.code = toString(row[1]);
            config.name = toString(row[2]);
            config.baseDateCode = toString(row[3]);
            config.doseCount = toInteger(row[4]);
            config.doseType = toString(row[5]);
            config.fixedDoseStart = toInteger(row[6]);
            config.fixedDoseEnd = toInteger(row[7]);
            config.fixedInterval = toInteger(row[8]);
            config.flexibleDoseArray = parseFlexibleDoseArray(toString(row[9]));
            config.locations = parseLocations(toString(row[10]));
            config.validationRules = parseValidations(toString(row[11]));
            config.filterCodes = parseFilterCodes(toString(row[12]));
            config.durationUnits = parseDurationUnits(toString(row[13]));
            // The booster count is the number of flexible dose labels starting with an upper-case
            // B. Example: labels 1, 2, B1 and B2 give 2.
            config.boosterCount = (int) config.flexibleDoseArray.stream()
                    .map(dose -> dose.dose)
                    .filter(Objects::nonNull)
                    .filter(dose -> dose.startsWith("B"))
                    .count();
            // Rows arrive in id order. If two active rows share a vaccine code, the later row's
            // settings replace the earlier one, but the entry keeps its first position in the map,
            // and so in the response.
            configMap.put(config.code, config);
        }

        return configMap;
    }

    /**
     * Resolves the member information required for immunisation evaluation.
     *
     * @param request         incoming request
     * @param recipientConfig recipient metadata including query and key configuration
     * @return populated member context
     */
    private MemberInfo fetchMemberInfo(ImmunisationEvaluationRequestDto request, RecipientConfig recipientConfig) {
        MemberInfo memberInfo = new MemberInfo();
        String dataPoint = upper(request.getDataPoint());

        // Custom requests bypass recipient lookup and carry the base dates directly.
        if (DATA_POINT_CUSTOM.equals(dataPoint)) {
            // CUSTOM requests carry a JSON object mapping base-date code to date. Such a member
            // has no id, history, location or exclusions.
            memberInfo.customBaseDates = parseCustomBaseDates(request.getDataPointValue());
            return memberInfo;
        }

        String identifierColumn = normalizeIdentifierColumn(request.getDataPoint());
        String identifierValue = trimToNull(request.getDataPointValue());
        // An identifier column that fails the identifier pattern check, or a blank value, yields
        // an empty member with no history and no location.
        if (!isSafeSqlIdentifier(identifierColumn) || identifierValue == null) {
            return memberInfo;
        }

        String recipientQuery = trimToNull(recipientConfig.getQuery());
        if (recipientQuery == null) {
            return memberInfo;
        }

        // The configured recipient query is wrapped as a subquery, so the identifier filter
        // applies to its output columns. The identifier is compared as text, so a numeric id
        // matches the string from the request.
        String sql = "SELECT * FROM (" + recipientQuery + ") recipient_data WHERE CAST(" +
        identifierColumn + " AS text) = :identifierValue";
        Map<String, Object> params = new HashMap<>();
        params.put("identifierValue", identifierValue);

        List<Map<String, Object>> results = jdbcTemplate.queryForList(sql, params);
        if (results.isEmpty()) {
            return memberInfo;
        }

        // Only the first matching row is used.
        Map<String, Object> row = results.get(0);
        // The recipient query has to expose a column named id. Its value becomes the member id
        // passed to filter queries.
        memberInfo.id = toLong(row.get(DATA_POINT_ID.toLowerCase(Locale.ROOT)));
        memberInfo.historyKey = trimToNull(recipientConfig.getHistoryKey());
        memberInfo.historyValue = toString(row.get(trimToNull(recipientConfig.getHistoryKey())));
        // Column names from the config serve as keys into the row map. A key absent from the row
        // yields null, which leaves the history, location or exclusions empty.
        memberInfo.locationId = toLong(row.get(trimToNull(recipientConfig.getLocationKey())));

        String excludeKey = trimToNull(recipientConfig.getExcludeVaccineKey());
        memberInfo.excludedVaccines = parseExcludedVaccines(toString(row.get(excludeKey)));
        return memberInfo;
    }

    /**
     * Resolves all requested base-date categories for the current member.
     *
     * @param request    incoming request
     * @param memberInfo member information loaded for evaluation
     * @return map of base-date code to resolved date
     */
    private Map<String, LocalDate> resolveBaseDates(ImmunisationEvaluationRequestDto request, MemberInfo memberInfo) {
        Set<String> requestedCodes = new LinkedHashSet<>(safeList(request.getBaseDateCategories()));
        if (requestedCodes.isEmpty()) {
            return Collections.emptyMap();
        }

        // For CUSTOM, only requested codes present in the supplied map are kept. Other categories
        // stay unresolved.
        if (DATA_POINT_CUSTOM.equals(upper(request.getDataPoint()))) {
            return requestedCodes.stream()
                    .filter(code -> memberInfo.customBaseDates.containsKey(code))
                    .collect(Collectors.toMap(
                            code -> code,
                            code -> memberInfo.customBaseDates.get(code),
                            (left, right) -> left,
                            LinkedHashMap::new
                    ));
        }

        Map<String, LocalDate> baseDateMap = new LinkedHashMap<>();
        // Requested codes are embedded as quoted string literals.
        String inClause = requestedCodes.stream().map(this::quote).collect(Collectors.joining(","));
        String sql = "SELECT code, rel_table, rel_column FROM medplat_immunization_base_date_master WHERE is_active = true AND code IN (" + inClause + ")";

        List<Object[]> rows = entityManager.createNativeQuery(sql).getResultList();
        String identifierColumn = normalizeIdentifierColumn(request.getDataPoint());
        String identifierValue = trimToNull(request.getDataPointValue());

        for (Object[] row : rows) {
            String code = toString(row[0]);
            String relTable = toString(row[1]);
            String relColumn = toString(row[2]);
            // The first row per code wins. Rows whose table or column name fails the identifier
            // pattern, or a request without an identifier value, add no date for that code.
            if (baseDateMap.containsKey(code)
                    || !isSafeSqlIdentifier(relTable)
                    || !isSafeSqlIdentifier(relColumn)
                    || !isSafeSqlIdentifier(identifierColumn)
                    || identifierValue == null) {
                continue;
            }

            // The related table is queried by the same identifier column and request value as the
            // recipient lookup, even when that lookup found no row, so the table must carry that
            // column.
            LocalDate resolvedDate = fetchBaseDateValueFromRelatedTable(relTable, relColumn, identifierColumn, identifierValue);
            if (resolvedDate != null) {
                baseDateMap.put(code, resolvedDate);
            }
        }

        return baseDateMap;
    }

    /**
     * Fetches a single base-date value from the related table mapped by the base-date configuration.
     *
     * @param relTable         related table name
     * @param relColumn        related column name
     * @param identifierColumn identifier column used to locate the member row
     * @param identifierValue  identifier value used to locate the member row
     * @return resolved local date or null when no row is found
     */
    private LocalDate fetchBaseDateValueFromRelatedTable(String relTable, String relColumn, String identifierColumn, Object identifierValue) {
        String sql = "SELECT " + relColumn
                + " FROM " + relTable
                + " WHERE CAST(" + identifierColumn + " AS text) = :identifierValue";

        List<?> results = entityManager.createNativeQuery(sql)
                .setParameter("identifierValue", identifierValue)
                .setMaxResults(1)
                .getResultList();

        if (results.isEmpty()) {
            return null;
        }

        // Any type resolveDate accepts is read; a null column value yields null.
        return resolveDate(results.get(0), null);
    }

    /**
     * Loads the legacy source-to-vaccine mapping table used to read legacy history.
     *
     * @return map of legacy code to vaccine-dose token
     */
    private Map<String, String> fetchLegacyVaccineMappings() {
        String sql = "select source, target from vaccinecode_mapping_table";
        List<Object[]> rows = entityManager.createNativeQuery(sql).getResultList();
        Map<String, String> mappings = new HashMap<>();
        for (Object[] row : rows) {
            // Sources go through the same normalisation as history entries so that lookups match.
            // If two rows normalise to the same source, the later row wins.
            String source = normalizeLegacyImmunisationCode(toString(row[0]));
            String target = trimToNull(toString(row[1]));
            if (source == null || target == null) {
                continue;
            }
            mappings.put(source, target);
        }
        return mappings;
    }

    /**
     * Builds an in-memory per-vaccine history map from the persisted member payload.
     *
     * @param memberInfo member information loaded from the recipient record
     * @return map of vaccine code to known dose records
     */
    private Map<String, List<DoseRecord>> buildMemberImmunisationMap(MemberInfo memberInfo) {
        Map<String, List<DoseRecord>> memberImmunisationMap = new HashMap<>();
        // The history column name picks the parser. A key equal to immunisation_given, in any
        // case, reads the legacy format and queries the mapping table. Any other key, including
        // null, reads the code$dose#date format without touching the mapping table.
        List<DoseRecord> historyRecords = "immunisation_given".equalsIgnoreCase(memberInfo.historyKey)
                ? parseLegacyImmunisationGiven(memberInfo.historyValue, fetchLegacyVaccineMappings())
                : parseImmunisationGivenV2(memberInfo.historyValue);

        for (DoseRecord record : historyRecords) {
            memberImmunisationMap.computeIfAbsent(record.code, key -> new ArrayList<>());
            // If the payload repeats a code and dose pair, the first occurrence is kept.
            addDoseIfAbsent(memberImmunisationMap.get(record.code), record);
        }

        return memberImmunisationMap;
    }

    /**
     * Resolves the recipient metadata used to fetch member-level immunisation data.
     *
     * @param request incoming request
     * @return recipient configuration, falling back to a default member configuration when needed
     */
    private RecipientConfig resolveRecipientConfig(ImmunisationEvaluationRequestDto request) {
        String recipientCode = trimToNull(request.getRecipient());
        if (recipientCode == null) {
            recipientCode = DEFAULT_RECIPIENT_CODE;
        }

        String sql = "SELECT code, CAST(config AS text) AS config FROM medplat_immunisation_recepient_master WHERE UPPER(code) = :recipientCode";
        Map<String, Object> params = new HashMap<>();
        params.put("recipientCode", upper(recipientCode));

        List<Map<String, Object>> results = jdbcTemplate.queryForList(sql, params);
        // A recipient code with no master row still gets the default member query, carrying the
        // requested code in upper case.
        if (results.isEmpty()) {
            return buildDefaultRecipientConfig(recipientCode);
        }

        Map<String, Object> row = results.get(0);
        RecipientConfig defaultRecipientConfig = buildDefaultRecipientConfig(recipientCode);
        RecipientConfig recipientConfig = null;
        try {
            // Any failure reading the stored config JSON leaves recipientConfig null, and the
            // whole default configuration is used. Otherwise each blank field falls back to its
            // default separately.
            recipientConfig = objectMapper.readValue(toString(row.get("config")), RecipientConfig.class);
            recipientConfig.setCode(row.get("code").toString());
        } catch (Exception e) { }
        if (recipientConfig == null) {
            recipientConfig = defaultRecipientConfig;
        }
        if (trimToNull(recipientConfig.getCode()) == null) {
            recipientConfig.setCode(upper(toString(row.get("code"))));
        }
        if (trimToNull(recipientConfig.getQuery()) == null) {
            recipientConfig.setQuery(defaultRecipientConfig.getQuery());
        }
        if (trimToNull(recipientConfig.getHistoryKey()) == null) {
            recipientConfig.setHistoryKey(defaultRecipientConfig.getHistoryKey());
        }
        if (trimToNull(recipientConfig.getLocationKey()) == null) {
            recipientConfig.setLocationKey(defaultRecipientConfig.getLocationKey());
        }
        if (trimToNull(recipientConfig.getExcludeVaccineKey()) == null) {
            recipientConfig.setExcludeVaccineKey(defaultRecipientConfig.getExcludeVaccineKey());
        }
        return recipientConfig;
    }

    /**
     * Builds the default member recipient configuration used when no recipient override exists.
     *
     * @param recipientCode recipient code to preserve in the resulting config
     * @return default recipient configuration
     */
    private RecipientConfig buildDefaultRecipientConfig(String recipientCode) {
        RecipientConfig recipientConfig = new RecipientConfig();
        recipientConfig.setCode(upper(recipientCode));
        // The default columns match the default keys: id for the member id, immunisation_given_v2
        // for history and location_id for location.
        recipientConfig.setQuery("select im.id, im.unique_health_id, im.immunisation_given_v2, if2.location_id from imt_member im inner join imt_family if2 on im.family_id = if2.family_id");
        recipientConfig.setHistoryKey("immunisation_given_v2");
        recipientConfig.setLocationKey("location_id");
        recipientConfig.setExcludeVaccineKey("exclude_vaccine");
        return recipientConfig;
    }

    /**
     * Normalises the request data-point value into a recipient identifier column.
     *
     * @param dataPoint raw data point from the request
     * @return database column name used to filter recipient rows
     */
    private String normalizeIdentifierColumn(String dataPoint) {
        String upperDataPoint = upper(dataPoint);
        // MEMBER_ID and ID map to id, and UNIQUE_HEALTH_ID to unique_health_id. Any other data
        // point is lower-cased and used as a column name as it stands; null stays null.
        if (DATA_POINT_MEMBER_ID.equals(upperDataPoint) || DATA_POINT_ID.equals(upperDataPoint)) {
            return "id";
        }
        if (DATA_POINT_UNIQUE_HEALTH_ID.equals(upperDataPoint)) {
            return "unique_health_id";
        }
        String trimmed = trimToNull(dataPoint);
        return trimmed != null ? trimmed.toLowerCase(Locale.ROOT) : null;
    }

    /**
     * Converts all persisted prior dose records into the API response format.
     *
     * @param memberImmunisationMap member immunisation history grouped by vaccine
     * @param storedImmunisations   vaccine configuration map used for display names
     * @return immunisation history response list
     */
    private List<ImmunisationHistoryDto> buildHistory(Map<String, List<DoseRecord>> memberImmunisationMap, Map<String, VaccineConfig> storedImmunisations) {
        List<ImmunisationHistoryDto> history = new ArrayList<>();
        List<DoseRecord> allHistoryRecords = memberImmunisationMap.values().stream()
                .flatMap(List::stream)
                .sorted(Comparator.comparing((DoseRecord r) -> r.date, Comparator.nullsLast(Comparator.naturalOrder())).reversed())
                .toList();

        for (DoseRecord record : allHistoryRecords) {
            ImmunisationHistoryDto dto = new ImmunisationHistoryDto();
            dto.setDoseNo(record.doseNo);
            dto.setImmunisationGivenDate(record.date != null ? record.date.format(STRING_HISTORY_DATE_FORMAT) : null);
            dto.setImmunisationName(storedImmunisations.containsKey(record.code)
                    ? storedImmunisations.get(record.code).name
                    : record.code);
            history.add(dto);
        }
        return history;
    }

    /**
     * Builds the evaluation record set used for dependency and eligibility checks.
     *
     * @param memberImmunisationMap historical records persisted for the member
     * @param selectedImmunisations records selected by the caller for the current request
     * @param relevantCodes         code scope that should be included in the evaluation set
     * @return flattened evaluation records
     */
    private List<DoseRecord> buildEvaluationRecords(Map<String, List<DoseRecord>> memberImmunisationMap,
                                                    List<SelectedImmunisationDto> selectedImmunisations,
                                                    Set<String> relevantCodes) {
        // History records are copied into a new list before selections are appended, so this
        // request leaves the member map's lists unchanged. Records are filtered by code only when
        // a scope is given.
        List<DoseRecord> records = memberImmunisationMap.entrySet().stream()
                .filter(entry -> relevantCodes.isEmpty() || relevantCodes.contains(entry.getKey()))
                .flatMap(entry -> entry.getValue().stream())
                .map(source -> {
                    DoseRecord copy = new DoseRecord();
                    copy.code = source.code;
                    copy.doseNo = source.doseNo;
                    copy.date = source.date;
                    return copy;
                })
                .collect(Collectors.toCollection(ArrayList::new));

        for (SelectedImmunisationDto selected : safeList(selectedImmunisations)) {
            LocalDate selectedDate = resolveDate(selected.getDate(), null);
            // Selections without a code or a readable date are ignored.
            if (selected.getCode() == null || selectedDate == null) {
                continue;
            }
            if (!relevantCodes.isEmpty() && !relevantCodes.contains(selected.getCode())) {
                continue;
            }
            DoseRecord record = new DoseRecord();
            record.code = selected.getCode();
            record.date = selectedDate;
            record.doseNo = selected.getDoseIndex();
            // A selection that repeats a dose already in history is dropped, so dependency checks
            // see the history date.
            addDoseIfAbsent(records, record);
        }

        return records;
    }

    /**
     * Collects all vaccine codes referenced by the targeted vaccine closure, including validation dependencies.
     *
     * @param vaccineConfigs targeted vaccine definitions
     * @return set of relevant vaccine codes
     */
    private Set<String> resolveRelevantRecordCodes(Collection<VaccineConfig> vaccineConfigs) {
        if (vaccineConfigs == null || vaccineConfigs.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> relevantCodes = new LinkedHashSet<>();
        for (VaccineConfig vaccineConfig : vaccineConfigs) {
            relevantCodes.add(vaccineConfig.code);
            for (ValidationRule validationRule : safeList(vaccineConfig.validationRules)) {
                relevantCodes.addAll(validationRule.vaccineCodes);
            }
        }
        return relevantCodes;
    }

    /**
     * Expands a vaccine configuration into the doses that are currently selectable.
     *
     * @param config          vaccine configuration
     * @param baseDateMap     resolved base dates for the member
     * @param compareDate     date used to determine overdue or active state
     * @param allowPastEntries whether overdue doses should remain visible
     * @param memberImmunisationMap member history map whose given doses are left out
     * @return list of selectable dose configuration objects
     */
    private List<ImmunisationDoseConfigDto> getDoseConfigFromBaseDate(
            VaccineConfig config,
            Map<String, LocalDate> baseDateMap,
            LocalDate compareDate,
            boolean allowPastEntries,
            Map<String, List<DoseRecord>> memberImmunisationMap
    ) {
        // A category with no resolved date gives null, which the caller treats as no eligible
        // doses.
        LocalDate requiredBaseDate = baseDateMap.get(config.baseDateCode);
        if (requiredBaseDate == null) {
            return null;
        }

        List<ImmunisationDoseConfigDto> doseArray = new ArrayList<>();

        if (DOSE_TYPE_FIXED.equalsIgnoreCase(config.doseType)) {
            // In fixed mode, dose 1 opens at base + fixedDoseStart and closes at base +
            // fixedDoseEnd, each in its own unit. Each later dose shifts both ends by
            // fixedInterval. Example: start 6 weeks, end 8 weeks, interval 4 weeks and 3 doses
            // give windows of weeks 6–8, 10–12 and 14–16.
            LocalDate currentMinDate = addDuration(requiredBaseDate, config.fixedDoseStart, config.durationUnits.eligibleFrom);
            LocalDate currentMaxDate = addDuration(requiredBaseDate, config.fixedDoseEnd, config.durationUnits.eligibleTo);

            // A null dose count yields no fixed doses.
            for (int index = 0; index < safeInteger(config.doseCount); index++) {
                doseArray.add(buildDoseConfig(
                        String.valueOf(index + 1),
                        String.valueOf(index + 1),
                        currentMinDate,
                        currentMaxDate,
                        false
                ));
                // Ends are shifted step by step rather than computed as base + n intervals. With
                // months this matters: plusMonths clamps to the month's last day, so a day clamped
                // from the 31st to the 30th stays on the 30th in later steps.
                currentMinDate = addDuration(currentMinDate, config.fixedInterval, config.durationUnits.interval);
                currentMaxDate = addDuration(currentMaxDate, config.fixedInterval, config.durationUnits.interval);
            }
        } else {
            for (FlexibleDose dose : config.flexibleDoseArray) {
                LocalDate minDate = addDuration(requiredBaseDate, dose.eligibleFrom, dose.eligibleFromUnit);
                LocalDate maxDate = addDuration(requiredBaseDate, dose.eligibleTo, dose.eligibleToUnit);
                // A flexible dose without a label is numbered by its position among the configured
                // doses. A missing eligible_from or eligible_to adds nothing, so that end of the
                // window falls on the base date itself.
                String doseLabel = dose.dose != null ? dose.dose : String.valueOf(doseArray.size() + 1);
                LocalDate overdueDate = null;
                if (dose.overdue != null) {
                    overdueDate = addDuration(requiredBaseDate, dose.overdue, dose.overdueUnit);
                }

                // A dose is overdue from its overdue date onward, that date included, and is never
                // flagged without an overdue offset. Fixed-mode doses are never flagged overdue.
                boolean isOverdue = overdueDate != null && !compareDate.isBefore(overdueDate);
                doseArray.add(buildDoseConfig(doseLabel, doseLabel, minDate, maxDate, isOverdue));
            }
        }

        List<ImmunisationDoseConfigDto> result = new ArrayList<>();
        // Given doses are left out before the first selectable flexible dose is picked, so a
        // given dose 1 gives way to dose 2.
        for (ImmunisationDoseConfigDto dose : removeAlreadyGivenDoses(doseArray, config.code, memberImmunisationMap)) {
            LocalDate minDate = resolveDate(dose.getMinDate(), null);
            LocalDate maxDate = resolveDate(dose.getMaxDate(), null);
            if (minDate == null || maxDate == null) {
                continue;
            }

            if (isDoseSelectable(compareDate, minDate, maxDate, allowPastEntries)) {
                result.add(dose);

                // For non-fixed dose types, only return the first eligible dose.
                if (!DOSE_TYPE_FIXED.equalsIgnoreCase(config.doseType)) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Removes dose labels already recorded as given for the current vaccine.
     *
     * @param doseConfig            computed dose list
     * @param vaccineCode           vaccine code being evaluated
     * @param memberImmunisationMap member history map
     * @return dose list filtered to only missing doses
     */
    private List<ImmunisationDoseConfigDto> removeAlreadyGivenDoses(
            List<ImmunisationDoseConfigDto> doseConfig,
            String vaccineCode,
            Map<String, List<DoseRecord>> memberImmunisationMap
    ) {
        List<DoseRecord> givenDoses = memberImmunisationMap.get(vaccineCode);
        if (givenDoses == null || givenDoses.isEmpty()) {
            return doseConfig;
        }

        return doseConfig.stream()
                .filter(dose -> givenDoses.stream()
                        .noneMatch(given -> Objects.equals(trimToNull(given.doseNo), trimToNull(dose.getDoseLabel()))))
                .collect(Collectors.toList());
    }

    /**
     * Applies dependency-derived minimum and maximum date boundaries to candidate doses.
     *
     * @param doseConfig         candidate dose configurations
     * @param dependencyBoundary merged dependency boundary
     * @return adjusted dose configurations
     */
    private List<ImmunisationDoseConfigDto> applyDependencyBoundaries(
            List<ImmunisationDoseConfigDto> doseConfig,
            DoseBoundary dependencyBoundary
    ) {
        if (dependencyBoundary.minDate == null && dependencyBoundary.maxDate == null) {
            return doseConfig;
        }

        List<ImmunisationDoseConfigDto> adjusted = new ArrayList<>();
        for (ImmunisationDoseConfigDto dose : doseConfig) {
            LocalDate minDate = resolveDate(dose.getMinDate(), null);
            LocalDate maxDate = resolveDate(dose.getMaxDate(), null);
            if (minDate == null || maxDate == null) {
                continue;
            }

            // Windows are only narrowed, never widened. A dose whose narrowed window has its
            // minimum after its maximum is dropped. The overdue flag carries over unchanged.
            if (dependencyBoundary.minDate != null && dependencyBoundary.minDate.isAfter(minDate)) {
                minDate = dependencyBoundary.minDate;
            }
            if (dependencyBoundary.maxDate != null && dependencyBoundary.maxDate.isBefore(maxDate)) {
                maxDate = dependencyBoundary.maxDate;
            }
            if (minDate.isAfter(maxDate)) {
                continue;
            }

            adjusted.add(buildDoseConfig(dose.getIndex(), dose.getDoseLabel(), minDate, maxDate, dose.isOverdue()));
        }
        return adjusted;
    }

    /**
     * Evaluates validation dependencies against the current dose history.
     *
     * @param validations                  validation rules attached to a vaccine
     * @param records                      historical and selected records for the member
     * @param enforceRequiredDependencies  whether missing required dependencies should block evaluation
     * @return boolean validity plus an optional dependency-derived date boundary
     */
    private DoseBoundary evaluateDependencies(List<ValidationRule> validations, List<DoseRecord> records, boolean enforceRequiredDependencies) {
        DoseBoundary boundary = new DoseBoundary();
        boundary.valid = true;

        for (ValidationRule validation : safeList(validations)) {
            if (validation.vaccineCodes.isEmpty() || validation.requirement == null) {
                continue;
            }

            List<DoseRecord> matchedRecords = findMatchingDependencyRecords(validation.vaccineCodes, records);
            // "Should be given" fails when no record of any listed vaccine exists, and "Should not
            // be given" fails as soon as one exists. Requirement text is compared ignoring case;
            // any other text neither blocks nor adds a boundary.
            if (REQUIREMENT_SHOULD_BE_GIVEN.equalsIgnoreCase(validation.requirement) && matchedRecords.isEmpty() && enforceRequiredDependencies) {
                boundary.valid = false;
                return boundary;
            }

            if (REQUIREMENT_SHOULD_NOT_BE_GIVEN.equalsIgnoreCase(validation.requirement) && !matchedRecords.isEmpty()) {
                boundary.valid = false;
                return boundary;
            }

            if (matchedRecords.isEmpty()) {
                continue;
            }

            if (REQUIREMENT_SHOULD_BE_GIVEN.equalsIgnoreCase(validation.requirement)
                    || REQUIREMENT_OPTIONAL.equalsIgnoreCase(validation.requirement)) {
                // The boundary comes from the newest matching record across all listed codes,
                // whatever its dose number. Both persisted history and request selections count.
                mergeDependencyBoundary(boundary, matchedRecords.get(0), validation);
            }
        }

        return boundary;
    }

    /**
     * Collects the vaccine codes that appear on the source side of validation dependencies.
     *
     * @param storedImmunisations vaccine definitions loaded for the recipient
     * @return set of dependency source vaccine codes
     */
    private Set<String> getDependencySourceVaccines(Collection<VaccineConfig> storedImmunisations) {
        Set<String> dependencySourceVaccines = new HashSet<>();
        for (VaccineConfig vaccineConfig : storedImmunisations) {
            for (ValidationRule validation : safeList(vaccineConfig.validationRules)) {
                dependencySourceVaccines.addAll(validation.vaccineCodes);
            }
        }
        return dependencySourceVaccines;
    }

    /**
     * Evaluates all configured filter queries for the requested vaccine set.
     *
     * @param vaccineFilters map of vaccine code to filter codes
     * @param context        runtime parameters passed to filter queries
     * @return map of vaccine code to filter result
     */
    private Map<String, Boolean> evaluateFiltersForVaccines(Map<String, List<String>> vaccineFilters, Map<String, Object> context) {
        Map<String, Boolean> response = new LinkedHashMap<>();
        Map<String, List<String>> normalisedFilters = normaliseFilterPayload(vaccineFilters);
        if (normalisedFilters.isEmpty()) {
            return response;
        }

        Map<String, String> filterQueryMap = getFilterQueries(normalisedFilters);
        for (Map.Entry<String, List<String>> entry : normalisedFilters.entrySet()) {
            boolean overallResult = true;
            for (String filterCode : entry.getValue()) {
                String queryTemplate = filterQueryMap.get(filterCode);
                // A filter code with no active query, or with a blank query, fails its vaccine.
                // Filters combine with AND, and evaluation stops at the first failure.
                if (queryTemplate == null || queryTemplate.isBlank() || !evaluateFilterQuery(queryTemplate, context)) {
                    overallResult = false;
                    break;
                }
            }
            response.put(entry.getKey(), overallResult);
        }
        return response;
    }

    /**
     * Loads the SQL query text for each filter code referenced by the request.
     *
     * @param vaccineFilters normalised vaccine-to-filter mapping
     * @return map of filter code to SQL query text
     */
    private Map<String, String> getFilterQueries(Map<String, List<String>> vaccineFilters) {
        Set<String> allCodes = vaccineFilters.values().stream()
                .filter(Objects::nonNull)
                .flatMap(List::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (allCodes.isEmpty()) {
            return Collections.emptyMap();
        }

        String inClause = allCodes.stream().map(this::quote).collect(Collectors.joining(","));
        String fetchQuery = "SELECT code, query FROM medplat_immunization_configuration_filters WHERE code IN (" + inClause + ") AND is_active = true";
        List<Object[]> results = entityManager.createNativeQuery(fetchQuery).getResultList();
        return results.stream().collect(Collectors.toMap(
                row -> toString(row[0]),
                row -> toString(row[1]),
                (left, right) -> left,
                HashMap::new
        ));
    }

    /**
     * Executes one configured filter query and interprets the result as true or false.
     *
     * @param queryTemplate filter SQL with {@code #name#} placeholders
     * @param context       runtime parameters passed to the filter query
     * @return true when the filter query returns a positive result
     */
    private boolean evaluateFilterQuery(String queryTemplate, Map<String, Object> context) {
        // Each #name# placeholder becomes a named parameter :name. The matcher is reset and
        // rescanned because replaceAll consumed it.
        Matcher matcher = FILTER_PLACEHOLDER_PATTERN.matcher(queryTemplate);
        String sql = matcher.replaceAll(":$1");
        Query query = entityManager.createNativeQuery(sql);
        matcher.reset();

        Set<String> parameters = new HashSet<>();
        while (matcher.find()) {
            String parameterName = matcher.group(1);
            // Only #resourceId# may appear. Any other placeholder name makes the filter false
            // without running the query, and repeated occurrences are bound once.
            if (!FILTER_PARAMETER_RESOURCE_ID.equals(parameterName)) {
                return false;
            }
            if (!parameters.add(parameterName)) {
                continue;
            }

            Object parameterValue = context != null ? context.get(parameterName) : null;
            // A placeholder with no value in the context also makes the filter false instead of
            // running with null.
            if (parameterValue == null) {
                return false;
            }
            query.setParameter(parameterName, parameterValue);
        }

        // The query must return exactly one row; no row, several rows or any database error ends
        // as false. A Boolean is taken as is, and a number is true when its int value is positive.
        // A string is true when it reads "true" in any case or "1". Null and any other result type
        // count as false.
        try {
            Object result = query.getSingleResult();
            if (result instanceof Boolean boolValue) {
                return boolValue;
            }
            if (result instanceof Number numberValue) {
                return numberValue.intValue() > 0;
            }
            if (result instanceof String stringValue) {
                String value = trimToNull(stringValue);
                return Boolean.parseBoolean(value) || "1".equals(value);
            }
        } catch (Exception ignored) {
            return false;
        }
        return false;
    }

    /**
     * Resolves the member location and its parent hierarchy for location-based eligibility checks.
     *
     * @param memberInfo member information containing the starting location id
     * @return ordered list of current and parent location ids
     */
    private List<Long> resolveMemberLocationIds(MemberInfo memberInfo) {
        // With no location, the list is empty and every location-restricted vaccine fails.
        Long startLocationId = memberInfo.locationId;
        if (startLocationId == null) {
            return Collections.emptyList();
        }

        // The query walks parent links upward from the member's location. Depth 0 is the member's
        // own location, so the list runs from it towards the root.
        String sql = """
                WITH RECURSIVE location_tree AS (
                    SELECT id, parent, 0 AS depth
                    FROM location_master
                    WHERE id = :startLocationId
                    UNION ALL
                    SELECT lm.id, lm.parent, lt.depth + 1
                    FROM location_master lm
                    INNER JOIN location_tree lt ON lm.id = lt.parent
                )
                SELECT id FROM location_tree
                ORDER BY depth
                """;

        List<Object> results = entityManager.createNativeQuery(sql)
                .setParameter("startLocationId", startLocationId)
                .getResultList();
        return results.stream().map(this::toLong).filter(Objects::nonNull).toList();
    }

    /**
     * Parses modern immunisation history in the {@code code$doseNo#date} comma-delimited format.
     *
     * @param immunisationGivenV2 raw modern history string
     * @return parsed dose records
     */
    private List<DoseRecord> parseImmunisationGivenV2(String immunisationGivenV2) {
        if (trimToNull(immunisationGivenV2) == null) {
            return Collections.emptyList();
        }

        List<DoseRecord> records = new ArrayList<>();
        for (String entry : immunisationGivenV2.split(",")) {
            if (trimToNull(entry) == null || !entry.contains("#")) {
                continue;
            }
            // Entries look like code$doseNo#date. Only the first # splits off the date, and only
            // the first $ separates code from dose number. Entries missing the dose number, or
            // with a date resolveDate cannot read, are dropped.
            String[] parts = entry.split("#", 2);
            String[] vaccineAndDose = parts[0].split("\\$", 2);
            DoseRecord record = new DoseRecord();
            record.code = trimToNull(vaccineAndDose[0]);
            record.doseNo = vaccineAndDose.length > 1 ? trimToNull(vaccineAndDose[1]) : null;
            record.date = resolveDate(parts[1], null);
            if (record.code != null && record.doseNo != null && record.date != null) {
                records.add(record);
            }
        }
        return records;
    }

    /**
     * Parses the legacy immunisation given format and infers missing dose numbers by ordering multiple entries per vaccine.
     *
     * @param immunisationGiven legacy comma-separated history string
     * @return parsed dose records enriched with inferred dose numbers
     */
    private List<DoseRecord> parseLegacyImmunisationGiven(String immunisationGiven, Map<String, String> legacyVaccineMappings) {
        if (trimToNull(immunisationGiven) == null) {
            return Collections.emptyList();
        }

        Map<String, List<LocalDate>> sourceDates = new LinkedHashMap<>();
        for (String entry : immunisationGiven.split(",")) {
            if (trimToNull(entry) == null || !entry.contains("#")) {
                continue;
            }
            String[] parts = entry.split("#", 2);
            String sourceCode = normalizeLegacyImmunisationCode(parts[0]);
            LocalDate date = resolveDate(parts[1], null);
            if (sourceCode == null || date == null) {
                continue;
            }
            sourceDates.computeIfAbsent(sourceCode, key -> new ArrayList<>()).add(date);
        }

        List<DoseRecord> records = new ArrayList<>();
        for (Map.Entry<String, List<LocalDate>> entry : sourceDates.entrySet()) {
            List<LocalDate> dates = entry.getValue();
            // Dates of one legacy source code are sorted ascending and numbered from 1, so the
            // earliest entry becomes dose 1. Example: three entries for code X give X doses 1, 2
            // and 3 in date order, whatever their order in the string.
            dates.sort(LocalDate::compareTo);
            for (int index = 0; index < dates.size(); index++) {
                DoseRecord record = toLegacyDoseRecord(entry.getKey(), dates.get(index), index + 1, legacyVaccineMappings);
                if (record != null) {
                    records.add(record);
                }
            }
        }
        return records;
    }

    /**
     * Converts one legacy immunisation entry to the normalized dose-record format.
     *
     * @param sourceCode            legacy source code from the stored payload
     * @param date                  immunisation date from the legacy payload
     * @param inferredDoseNumber    fallback dose number used when the mapped code carries no dose part
     * @param legacyVaccineMappings source-to-vaccine mapping for legacy imports
     * @return normalized dose record or null when mapping data is incomplete
     */
    private DoseRecord toLegacyDoseRecord(String sourceCode, LocalDate date, int inferredDoseNumber, Map<String, String> legacyVaccineMappings) {
        String codePart = trimToNull(legacyVaccineMappings.get(sourceCode));
        String defaultDoseNo = String.valueOf(inferredDoseNumber);
        if (codePart == null) {
            // A source with no mapping is used as the vaccine code itself, already upper-cased and
            // whitespace-collapsed.
            codePart = sourceCode;
        }
        String[] vaccineAndDose = codePart.split("\\$", 2);
        DoseRecord record = new DoseRecord();
        record.code = trimToNull(vaccineAndDose[0]);
        // A mapping target of the form code$dose fixes the dose number for every date of that
        // source. Because duplicates of a code and dose pair keep only the first record, only the
        // earliest of those dates survives in the member map. A target without $ keeps the
        // inferred number.
        record.doseNo = vaccineAndDose.length > 1 ? trimToNull(vaccineAndDose[1]) : defaultDoseNo;
        record.date = date;
        return record.code != null && record.doseNo != null && record.date != null ? record : null;
    }

    /**
     * Parses custom base-date input into a normalized code-to-date map.
     *
     * @param dataPointValue JSON string containing custom base-date values
     * @return normalized map of base-date code to resolved local date
     */
    private Map<String, LocalDate> parseCustomBaseDates(String dataPointValue) {
        Map<String, Object> rawMap = readJson(dataPointValue, new TypeReference<Map<String, Object>>() { });
        if (rawMap.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, LocalDate> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : rawMap.entrySet()) {
            LocalDate resolvedDate = resolveDate(entry.getValue(), null);
            if (resolvedDate != null) {
                result.put(entry.getKey(), resolvedDate);
            }
        }
        return result;
    }

    /**
     * Parses the flexible dose definition array and normalizes omitted duration units to {@code days}.
     *
     * @param rawJson raw flexible-dose JSON
     * @return normalized flexible-dose list
     */
    private List<FlexibleDose> parseFlexibleDoseArray(String rawJson) {
        List<Map<String, Object>> rawList = readJson(rawJson, new TypeReference<List<Map<String, Object>>>() { });
        List<FlexibleDose> doses = new ArrayList<>();
        for (Map<String, Object> rawDose : rawList) {
            FlexibleDose dose = new FlexibleDose();
            dose.dose = trimToNull(toString(rawDose.get("dose")));
            dose.eligibleFrom = toInteger(rawDose.get("eligible_from"));
            dose.eligibleTo = toInteger(rawDose.get("eligible_to"));
            dose.eligibleFromUnit = trimToNull(toString(rawDose.get("eligible_from_unit")));
            dose.eligibleToUnit = trimToNull(toString(rawDose.get("eligible_to_unit")));
            dose.intervalUnit = trimToNull(toString(rawDose.get("interval_unit")));
            dose.overdue = toInteger(rawDose.get("overdue"));
            dose.overdueUnit = trimToNull(toString(rawDose.get("overdue_unit")));

            // Missing units default to days.
            if (dose.eligibleFromUnit == null) {
                dose.eligibleFromUnit = "days";
            }
            if (dose.eligibleToUnit == null) {
                dose.eligibleToUnit = "days";
            }
            if (dose.intervalUnit == null) {
                dose.intervalUnit = "days";
            }
            if (dose.overdueUnit == null) {
                dose.overdueUnit = "days";
            }

            doses.add(dose);
        }
        return doses;
    }

    /**
     * Parses eligible location ids from stored vaccine configuration JSON.
     *
     * @param rawJson raw location JSON
     * @return list of eligible location ids
     */
    private List<Long> parseLocations(String rawJson) {
        List<Map<String, Object>> rawLocations = readJson(rawJson, new TypeReference<List<Map<String, Object>>>() { });
        return rawLocations.stream()
                .map(item -> toLong(item.get("locationId")))
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Parses validation rules from vaccine configuration JSON.
     *
     * @param rawJson raw validation JSON
     * @return normalized validation rules
     */
    private List<ValidationRule> parseValidations(String rawJson) {
        List<Map<String, Object>> rawValidations = readJson(rawJson, new TypeReference<List<Map<String, Object>>>() { });
        List<ValidationRule> validationRules = new ArrayList<>();
        for (Map<String, Object> rawValidation : rawValidations) {
            ValidationRule validationRule = toValidationRule(rawValidation);
            // Rules without a requirement or any vaccine code are dropped here, so later code can
            // rely on both being present.
            if (validationRule.requirement != null && !validationRule.vaccineCodes.isEmpty()) {
                validationRules.add(validationRule);
            }
        }
        return validationRules;
    }

    /**
     * Converts one raw validation JSON object into the internal validation rule model.
     *
     * @param rawValidation raw validation JSON object
     * @return normalized validation rule
     */
    private ValidationRule toValidationRule(Map<String, Object> rawValidation) {
        ValidationRule validationRule = new ValidationRule();
        validationRule.requirement = trimToNull(toString(rawValidation.get("requirement")));
        validationRule.minGap = toInteger(rawValidation.get("minGap"));
        validationRule.maxGap = toInteger(rawValidation.get("maxGap"));
        validationRule.vaccineCodes = extractVaccineCodes(rawValidation.get("vaccine"));
        return validationRule;
    }

    /**
     * Extracts vaccine codes from either a scalar value or an array value inside a validation rule.
     *
     * @param vaccineField raw vaccine field from validation JSON
     * @return normalized list of vaccine codes
     */
    private List<String> extractVaccineCodes(Object vaccineField) {
        LinkedHashSet<String> vaccineCodes = new LinkedHashSet<>();
        // Scalar strings and collections are accepted, and other types yield no codes. Duplicates
        // are removed, keeping first-seen order.
        if (vaccineField instanceof String code) {
            code = trimToNull(code);
            if (code != null) {
                vaccineCodes.add(code);
            }
        } else if (vaccineField instanceof Collection<?> values) {
            for (Object value : values) {
                String code = trimToNull(toString(value));
                if (code != null) {
                    vaccineCodes.add(code);
                }
            }
        }
        return new ArrayList<>(vaccineCodes);
    }

    /**
     * Converts normalized validation rules back into the overlay payload format.
     *
     * @param validationRules normalized validation rules
     * @return JSON-ready validation response list
     */
    private List<Map<String, Object>> toValidationResponse(List<ValidationRule> validationRules) {
        List<Map<String, Object>> response = new ArrayList<>();
        for (ValidationRule validationRule : safeList(validationRules)) {
            Map<String, Object> validation = new LinkedHashMap<>();
            // A single code is written as a scalar and several as a list, the two shapes
            // extractVaccineCodes accepts on input. Null gaps are omitted.
            validation.put("vaccine", validationRule.vaccineCodes.size() == 1
                    ? validationRule.vaccineCodes.get(0)
                    : new ArrayList<>(validationRule.vaccineCodes));
            validation.put("requirement", validationRule.requirement);
            if (validationRule.minGap != null) {
                validation.put("minGap", validationRule.minGap);
            }
            if (validationRule.maxGap != null) {
                validation.put("maxGap", validationRule.maxGap);
            }
            response.add(validation);
        }
        return response;
    }

    /**
     * Extracts filter identifiers needed for post-eligibility filtering.
     *
     * @param rawJson raw filter JSON
     * @return ordered list of filter queryCode values
     */
    private List<String> parseFilterCodes(String rawJson) {
        List<?> rawList = readJson(rawJson, new TypeReference<List<?>>() { });
        List<String> codes = new ArrayList<>();
        for (Object item : rawList) {
            String code = null;
            // Items may be plain strings or objects carrying queryCode; anything else is skipped.
            if (item instanceof String stringValue) {
                code = trimToNull(stringValue);
            } else if (item instanceof Map<?, ?> mapValue) {
                code = trimToNull(toString(mapValue.get("queryCode")));
            }
            if (code != null) {
                codes.add(code);
            }
        }
        return codes;
    }

    /**
     * Parses duration unit settings from vaccine configuration JSON.
     *
     * @param rawJson raw duration-unit JSON
     * @return normalized duration units with default day values
     */
    private DurationUnits parseDurationUnits(String rawJson) {
        Map<String, Object> map = readJson(rawJson, new TypeReference<Map<String, Object>>() { });
        DurationUnits units = new DurationUnits();
        units.eligibleFrom = trimToNull(toString(map.get("eligibleFrom")));
        units.eligibleTo = trimToNull(toString(map.get("eligibleTo")));
        units.interval = trimToNull(toString(map.get("interval")));

        // These units apply only to fixed-mode windows and intervals; flexible doses carry their
        // own units.
        if (units.eligibleFrom == null) {
            units.eligibleFrom = "days";
        }
        if (units.eligibleTo == null) {
            units.eligibleTo = "days";
        }
        if (units.interval == null) {
            units.interval = "days";
        }
        return units;
    }

    /**
     * Adds a configured duration amount to a base date using the supplied unit.
     *
     * @param date   base date
     * @param amount duration amount
     * @param unit   duration unit name
     * @return shifted date
     */
    private LocalDate addDuration(LocalDate date, Integer amount, String unit) {
        if (date == null) {
            return null;
        }
        int value = amount == null ? 0 : amount;
        String resolvedUnit = unit == null ? "days" : unit.toLowerCase(Locale.ROOT);
        return switch (resolvedUnit) {
            // Unit names match ignoring case, singular or plural. Anything else, including "days"
            // and unknown words, counts as days, and a null amount leaves the date unchanged.
            case "week", "weeks" -> date.plusWeeks(value);
            case "month", "months" -> date.plusMonths(value);
            case "year", "years" -> date.plusYears(value);
            default -> date.plusDays(value);
        };
    }

    /**
     * Parses a comma-delimited excluded vaccine string into a normalized set.
     *
     * @param value raw excluded-vaccine value
     * @return normalized excluded vaccine code set
     */
    private Set<String> parseExcludedVaccines(String value) {
        if (trimToNull(value) == null) {
            return Collections.emptySet();
        }
        // The list is comma-delimited and blanks are dropped. Matching against vaccine codes is
        // exact and case-sensitive.
        return Arrays.stream(value.split(","))
                .map(this::trimToNull)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Normalises the vaccine-to-filter payload by removing blanks and keeping order stable.
     *
     * @param vaccineFilters raw filter payload keyed by vaccine code
     * @return cleaned filter payload
     */
    private Map<String, List<String>> normaliseFilterPayload(Map<String, List<String>> vaccineFilters) {
        if (vaccineFilters == null || vaccineFilters.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, List<String>> normalised = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : vaccineFilters.entrySet()) {
            List<String> filterCodes = safeList(entry.getValue()).stream()
                    .filter(Objects::nonNull)
                    .map(this::trimToNull)
                    .filter(Objects::nonNull)
                    .toList();
            // Vaccines whose filter codes are all blank are removed here, so they count as
            // unfiltered and are kept.
            if (!filterCodes.isEmpty()) {
                normalised.put(entry.getKey(), filterCodes);
            }
        }
        return normalised;
    }

    /**
     * Adds a dose only when the same vaccine and dose number are not already present.
     *
     * @param existing  existing dose list
     * @param candidate dose record to add
     */
    private void addDoseIfAbsent(List<DoseRecord> existing, DoseRecord candidate) {
        // Identity is code plus dose number after trimming, and the date is ignored, so a record
        // already present always wins. Two records for the same code with null dose numbers also
        // count as duplicates.
        boolean alreadyExists = existing.stream().anyMatch(record ->
                Objects.equals(trimToNull(record.doseNo), trimToNull(candidate.doseNo))
                        && Objects.equals(trimToNull(record.code), trimToNull(candidate.code)));
        if (!alreadyExists) {
            existing.add(candidate);
        }
    }

    /**
     * Finds the matching dependency records for the supplied vaccine codes.
     *
     * @param vaccineCodes dependency source codes
     * @param records      records used for dependency evaluation
     * @return matching records sorted newest first
     */
    private List<DoseRecord> findMatchingDependencyRecords(List<String> vaccineCodes, List<DoseRecord> records) {
        if (vaccineCodes.isEmpty()) {
            return Collections.emptyList();
        }

        Set<String> vaccineCodeSet = new HashSet<>(vaccineCodes);
        return records.stream()
                .filter(record -> vaccineCodeSet.contains(record.code))
                .filter(record -> record.date != null)
                .sorted(Comparator.comparing((DoseRecord record) -> record.date, Comparator.reverseOrder()))
                .toList();
    }

    /**
     * Merges dependency-driven min and max date constraints into the evaluation boundary.
     *
     * @param boundary   mutable dependency boundary
     * @param latest     latest matching dependency record
     * @param validation validation rule producing the dependency
     */
    private void mergeDependencyBoundary(DoseBoundary boundary, DoseRecord latest, ValidationRule validation) {
        if (latest.date == null) {
            return;
        }

        if (validation.minGap != null) {
            // Gaps are always in days. Example: the newest source dose on day D with minGap 28
            // gives a floor of D+28. Across several rules the latest floor and the earliest
            // ceiling win.
            LocalDate dependencyMin = latest.date.plusDays(validation.minGap);
            if (boundary.minDate == null || dependencyMin.isAfter(boundary.minDate)) {
                boundary.minDate = dependencyMin;
            }
        }
        // A maxGap of zero or less sets no upper limit. A minGap of zero still sets a floor on the
        // source date itself.
        if (validation.maxGap != null && validation.maxGap > 0) {
            LocalDate dependencyMax = latest.date.plusDays(validation.maxGap);
            if (boundary.maxDate == null || dependencyMax.isBefore(boundary.maxDate)) {
                boundary.maxDate = dependencyMax;
            }
        }
    }

    /**
     * Builds the API DTO for a selectable dose entry.
     *
     * @param index     dose index exposed to the frontend
     * @param doseLabel human-readable dose label
     * @param minDate   minimum allowed date
     * @param maxDate   maximum allowed date
     * @param overdue   whether the dose is overdue
     * @return dose DTO for the API response
     */
    private ImmunisationDoseConfigDto buildDoseConfig(
            String index,
            String doseLabel,
            LocalDate minDate,
            LocalDate maxDate,
            boolean overdue
    ) {
        ImmunisationDoseConfigDto dto = new ImmunisationDoseConfigDto();
        dto.setIndex(index);
        dto.setDoseLabel(doseLabel);
        dto.setMinDate(minDate != null ? minDate.format(ISO_DATE_FORMAT) : null);
        dto.setMaxDate(maxDate != null ? maxDate.format(ISO_DATE_FORMAT) : null);
        dto.setOverdue(overdue);
        return dto;
    }

    /**
     * Resolves a date from supported input types.
     *
     * @param value    raw input value
     * @param fallback value to return when parsing fails
     * @return resolved local date or fallback
     */
    private LocalDate resolveDate(Object value, LocalDate fallback) {
        if (value == null) {
            return fallback;
        }
        if (value instanceof LocalDate localDate) {
            return localDate;
        }
        if (value instanceof Date sqlDate) {
            return sqlDate.toLocalDate();
        }
        if (value instanceof java.util.Date utilDate) {
            return utilDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        }
        if (value instanceof Number) {
            long epochValue = ((Number) value).longValue();
            // Numbers of at most 10 digits are read as epoch seconds and scaled to milliseconds.
            // Longer numbers are taken as milliseconds already. For example, 1700000000 has 10
            // digits and becomes 1700000000000 ms, while a 13-digit value is used unchanged. The
            // local date then follows the JVM default zone.
            if (String.valueOf(Math.abs(epochValue)).length() <= 10) {
                epochValue = epochValue * 1000;
            }
            return Instant.ofEpochMilli(epochValue).atZone(ZoneId.systemDefault()).toLocalDate();
        }

        String text = trimToNull(String.valueOf(value));
        // The text "Invalid Date", in any letter case, is treated the same as an absent value.
        if (text == null || "Invalid Date".equalsIgnoreCase(text)) {
            return fallback;
        }

        // Formats are tried in a fixed order: ISO yyyy-MM-dd, then dd/MM/yyyy, then an ISO offset
        // date-time whose date part is kept. The first one that parses wins, so a string reaches
        // the fallbacks below only if every formatter rejects it.
        for (DateTimeFormatter formatter : SUPPORTED_DATE_FORMATTERS) {
            try {
                return LocalDate.parse(text, formatter);
            } catch (DateTimeParseException ignored) {
                // Try the next supported format.
            }
        }

        // An all-digit string that no formatter accepted is treated as an epoch value through the
        // Number branch, using the same seconds-or-milliseconds rule.
        if (text.matches("^\\d+$")) {
            return resolveDate(Long.parseLong(text), fallback);
        }
        // As a last resort the first 10 characters are read as an ISO date. This accepts forms
        // such as yyyy-MM-dd HH:mm:ss or a date-time without an offset; anything shorter or still
        // unreadable yields the fallback.
        if (text.length() >= 10) {
            try {
                return LocalDate.parse(text.substring(0, 10), ISO_DATE_FORMAT);
            } catch (DateTimeParseException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Determines whether a dose should be shown either within its actual window or as an overdue dose.
     *
     * @param compareDate     evaluation date
     * @param minDate         lower dose boundary
     * @param maxDate         upper dose boundary
     * @param allowPastEntries whether overdue doses should be returned
     * @return true when the dose should be selectable
     */
    private boolean isDoseSelectable(LocalDate compareDate, LocalDate minDate, LocalDate maxDate, boolean allowPastEntries) {
        // Both bounds are inclusive. A date before the window is never selectable; a date after it
        // is selectable only when past entries are allowed.
        boolean withinRange = !compareDate.isBefore(minDate) && !compareDate.isAfter(maxDate);
        boolean overdue = compareDate.isAfter(maxDate) && allowPastEntries;
        return withinRange || overdue;
    }

    /**
     * Safely reads a JSON payload using the provided type reference.
     *
     * @param rawJson       raw JSON text
     * @param typeReference target type reference
     * @param <T>           target type
     * @return parsed object or an empty collection fallback
     */
    @SuppressWarnings("unchecked")
    private <T> T readJson(String rawJson, TypeReference<T> typeReference) {
        String typeName = typeReference.getType().getTypeName();
        if (trimToNull(rawJson) == null) {
            // The empty result is chosen from the type name: java.util.Map types get an empty map
            // and everything else an empty list. Blank input and unreadable JSON give the same
            // empty, immutable value, so callers can iterate without null checks.
            return typeName.startsWith("java.util.Map")
                    ? (T) Collections.<String, Object>emptyMap()
                    : (T) Collections.<Object>emptyList();
        }
        try {
            return objectMapper.readValue(rawJson, typeReference);
        } catch (Exception ignored) {
            return typeName.startsWith("java.util.Map")
                    ? (T) Collections.<String, Object>emptyMap()
                    : (T) Collections.<Object>emptyList();
        }
    }

    /**
     * Returns a non-null integer value with a default of zero.
     *
     * @param value integer value
     * @return safe integer value
     */
    private Integer safeInteger(Integer value) {
        return value != null ? value : 0;
    }

    /**
     * Converts an input to upper case while keeping null-safe behaviour.
     *
     * @param value input value
     * @return upper-case value or null
     */
    private String upper(String value) {
        // Trims as well as upper-cases, so values with surrounding spaces match the constants.
        return value == null ? null : value.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Normalises legacy immunisation source codes using trim and whitespace collapse.
     * <p>Converts codes to upper case so mapping lookups match consistently.</p>
     *
     * @param value legacy immunisation source code from stored history
     * @return normalized code or null when the source value is blank
     */
    private String normalizeLegacyImmunisationCode(String value) {
        String normalised = trimToNull(value);
        if (normalised == null) {
            return null;
        }
        // Runs of whitespace collapse to one space before upper-casing; for example " x   y "
        // becomes "X Y".
        return upper(normalised.replaceAll("\\s+", " "));
    }

    /**
     * Returns null when the input is blank after trimming.
     *
     * @param value input value
     * @return trimmed value or null
     */
    private String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Converts an object into a string without throwing on null.
     *
     * @param value input object
     * @return string value or null
     */
    private String toString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Quotes a native SQL literal value.
     *
     * @param value string value to quote
     * @return SQL quoted literal
     */
    private String quote(String value) {
        // Single quotes are doubled, as in a standard SQL string literal; for example O'X becomes
        // 'O''X'. The value must not be null.
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Validates a SQL identifier that may be used in dynamic native SQL.
     *
     * @param value identifier candidate
     * @return true when the identifier is safe for interpolation
     */
    private boolean isSafeSqlIdentifier(String value) {
        // Accepts one plain identifier: a letter or underscore followed by letters, digits or
        // underscores. Qualified names such as schema.table and quoted identifiers do not match.
        return trimToNull(value) != null && SQL_IDENTIFIER_PATTERN.matcher(value).matches();
    }

    /**
     * Converts an object into an integer.
     *
     * @param value input object
     * @return integer value or null
     */
    private Integer toInteger(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = trimToNull(String.valueOf(value));
        if (text == null) {
            return null;
        }
        // Numbers are truncated to int. Non-numeric text throws NumberFormatException.
        return Integer.parseInt(text);
    }

    /**
     * Converts an object into a long.
     *
     * @param value input object
     * @return long value or null
     */
    private Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = trimToNull(String.valueOf(value));
        if (text == null) {
            return null;
        }
        // Numbers are truncated to long. Non-numeric text throws NumberFormatException.
        return Long.parseLong(text);
    }

    /**
     * Returns an empty list when the supplied list is null.
     *
     * @param values source list
     * @param <T>    element type
     * @return original list or an immutable empty list
     */
    private <T> List<T> safeList(List<T> values) {
        // A non-null list is returned as the same instance.
        return values == null ? Collections.emptyList() : values;
    }

    /**
     * Runtime context built once per evaluation request.
     */
    private static class EvaluationContext {
        /**
         * Member details loaded from the recipient lookup.
         */
        private MemberInfo memberInfo;

        /**
         * Resolved base dates keyed by base-date code.
         */
        private Map<String, LocalDate> baseDateMap = Collections.emptyMap();

        /**
         * Member location ids including ancestors returned from the location hierarchy lookup.
         */
        private List<Long> memberLocationIds = Collections.emptyList();

        /**
         * Normalized immunisation history grouped by vaccine code.
         */
        private Map<String, List<DoseRecord>> memberImmunisationMap = Collections.emptyMap();
    }

    /**
     * Member-level runtime information used during one request.
     */
    private static class MemberInfo {
        /**
         * Identifier read from the {@code id} column of the recipient row.
         */
        private Long id;

        /**
         * Name of the immunisation history field on the recipient record.
         */
        private String historyKey;

        /**
         * Raw immunisation history payload stored on the recipient record.
         */
        private String historyValue;

        /**
         * Direct location id associated with the member.
         */
        private Long locationId;

        /**
         * Custom base dates supplied directly in the request for {@code CUSTOM} evaluations.
         */
        private Map<String, LocalDate> customBaseDates = Collections.emptyMap();

        /**
         * Excluded vaccine codes loaded from the recipient record.
         */
        private Set<String> excludedVaccines = Collections.emptySet();
    }

    /**
     * Recipient metadata used to fetch member-level data from the recipient master.
     */
    private static class RecipientConfig {
        /**
         * Recipient code stored in {@code medplat_immunisation_recepient_master}.
         */
        private String code;

        /**
         * SQL query returning the member context row used for immunisation evaluation.
         */
        private String query;

        /**
         * Column name containing the immunisation history payload.
         */
        private String historyKey;

        /**
         * Column name containing the member base location id.
         */
        private String locationKey;

        /**
         * Column name containing the comma-delimited excluded vaccine list.
         */
        private String excludeVaccineKey;

        /**
         * Returns the recipient code.
         *
         * @return recipient code
         */
        public String getCode() {
            return code;
        }

        /**
         * Stores the recipient code.
         *
         * @param code recipient code
         */
        public void setCode(String code) {
            this.code = code;
        }

        /**
         * Returns the recipient lookup query.
         *
         * @return recipient lookup query
         */
        public String getQuery() {
            return query;
        }

        /**
         * Stores the recipient lookup query.
         *
         * @param query recipient lookup query
         */
        public void setQuery(String query) {
            this.query = query;
        }

        /**
         * Returns the field name used to read immunisation history.
         *
         * @return history field name
         */
        public String getHistoryKey() {
            return historyKey;
        }

        /**
         * Stores the field name used to read immunisation history.
         *
         * @param historyKey history field name
         */
        public void setHistoryKey(String historyKey) {
            this.historyKey = historyKey;
        }

        /**
         * Returns the field name containing the member location id.
         *
         * @return location field name
         */
        public String getLocationKey() {
            return locationKey;
        }

        /**
         * Stores the field name containing the member location id.
         *
         * @param locationKey location field name
         */
        public void setLocationKey(String locationKey) {
            this.locationKey = locationKey;
        }

        /**
         * Returns the field name containing the excluded vaccine list.
         *
         * @return excluded-vaccine field name
         */
        public String getExcludeVaccineKey() {
            return excludeVaccineKey;
        }

        /**
         * Stores the field name containing the excluded vaccine list.
         *
         * @param excludeVaccineKey excluded-vaccine field name
         */
        public void setExcludeVaccineKey(String excludeVaccineKey) {
            this.excludeVaccineKey = excludeVaccineKey;
        }
    }

    /**
     * Internal vaccine configuration model normalized from persisted immunisation master JSON.
     */
    private static class VaccineConfig {
        /**
         * Vaccine code.
         */
        private String code;

        /**
         * Vaccine display name.
         */
        private String name;

        /**
         * Base-date category used to resolve dose timing.
         */
        private String baseDateCode;

        /**
         * Total configured dose count.
         */
        private Integer doseCount;

        /**
         * Dose definition mode: {@code FIXED} or flexible mode.
         */
        private String doseType;

        /**
         * Fixed-mode minimum offset.
         */
        private Integer fixedDoseStart;

        /**
         * Fixed-mode maximum offset.
         */
        private Integer fixedDoseEnd;

        /**
         * Fixed-mode interval between successive doses.
         */
        private Integer fixedInterval;

        /**
         * Flexible-mode dose definitions.
         */
        private List<FlexibleDose> flexibleDoseArray = Collections.emptyList();

        /**
         * Eligible location ids.
         */
        private List<Long> locations = Collections.emptyList();

        /**
         * Validation rules describing inter-vaccine dependencies.
         */
        private List<ValidationRule> validationRules = Collections.emptyList();

        /**
         * Filter codes attached to the vaccine.
         */
        private List<String> filterCodes = Collections.emptyList();

        /**
         * Duration unit settings applied to fixed-mode min, max and interval calculations.
         */
        private DurationUnits durationUnits;

        /**
         * Number of booster doses identified from flexible dose definitions.
         */
        private Integer boosterCount = 0;
    }

    /**
     * Normalized validation rule between vaccines.
     */
    private static class ValidationRule {
        /**
         * Source vaccine codes referenced by the validation rule.
         */
        private List<String> vaccineCodes = Collections.emptyList();

        /**
         * Requirement text such as "Should be given" or "Optional".
         */
        private String requirement;

        /**
         * Minimum gap from the dependency source vaccine.
         */
        private Integer minGap;

        /**
         * Maximum gap from the dependency source vaccine.
         */
        private Integer maxGap;
    }

    /**
     * Flexible-mode dose definition parsed from JSON.
     */
    private static class FlexibleDose {
        /**
         * Dose label from the configured dose array.
         */
        private String dose;

        /**
         * Eligibility start offset.
         */
        private Integer eligibleFrom;

        /**
         * Eligibility end offset.
         */
        private Integer eligibleTo;

        /**
         * Unit for {@link #eligibleFrom}.
         */
        private String eligibleFromUnit;

        /**
         * Unit for {@link #eligibleTo}.
         */
        private String eligibleToUnit;

        /**
         * Interval unit from the dose definition.
         */
        private String intervalUnit;

        /**
         * Overdue offset.
         */
        private Integer overdue;

        /**
         * Unit for {@link #overdue}.
         */
        private String overdueUnit;
    }

    /**
     * Normalized immunisation dose record representing one given or selected dose.
     */
    private static class DoseRecord {
        /**
         * Vaccine code.
         */
        private String code;

        /**
         * Dose number token such as {@code 1} or {@code B1}.
         */
        private String doseNo;

        /**
         * Date on which the dose is recorded.
         */
        private LocalDate date;
    }

    /**
     * Date constraints derived from dependency source vaccines.
     */
    private static class DoseBoundary {
        /**
         * Whether the current vaccine can proceed based on dependency validation.
         */
        private boolean valid;

        /**
         * Minimum date constraint derived from dependency source vaccines.
         */
        private LocalDate minDate;

        /**
         * Maximum date constraint derived from dependency source vaccines.
         */
        private LocalDate maxDate;
    }

    /**
     * Duration unit settings parsed from a vaccine configuration.
     */
    private static class DurationUnits {
        /**
         * Unit used for interval calculations in fixed mode.
         */
        private String interval;

        /**
         * Unit used with {@code dose_eligible_from}.
         */
        private String eligibleFrom;

        /**
         * Unit used with {@code dose_eligible_to}.
         */
        private String eligibleTo;
    }

}
