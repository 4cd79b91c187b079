/*
 * Fills in missing label translations for every active non-English language by calling an HTTP
 * translation service once per text and batch-inserting the results. syncTranslations submits one
 * task per language to a single-thread executor, so the languages run one after another while the
 * caller waits for all of them. Each task loops: it fetches up to 1000 missing entries, translates
 * each entry with retries, drops the failures and inserts the rest. The loop ends when a batch
 * comes back empty, comes back short or saves nothing. A text that cannot be translated becomes a
 * marker string instead of an exception, and the failed keys are printed once a language finishes.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service.impl;

import com.fendator.medplat_workflow_engine.exception.MedplatFormSystemException;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormMasterRepository;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class TranslationSyncServiceImpl {

    @Autowired
    private MedplatFormMasterRepository repository;

    /**
     * The URL can be overridden by property, but callGoogleTranslate expects the same nested-array
     * JSON response from whatever endpoint is set.
     */
    @Value("${translation.api.url:https://translate.googleapis.com/translate_a/single}")
    private String translationApiUrl;

    private final RestTemplate restTemplate = new RestTemplate();
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * With one thread the language tasks run in sequence, never in parallel, and the calling
     * thread blocks in join until the last one ends.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * safeTranslate returns this after all its attempts fail; rows that carry it are counted as
     * failures and are never saved.
     */
    private static final String ERROR_PLACEHOLDER = "__TRANSLATION_ERROR__";

    public void syncTranslations() {
        try {
            List<Map<String, Object>> activeLanguages = repository.getActiveLanguages();

            List<CompletableFuture<Void>> tasks = activeLanguages.stream()
                    .filter(lang -> !"en".equalsIgnoreCase((String) lang.get("language_key")))
                    .map(lang -> CompletableFuture.runAsync(() -> {
                        // These casts sit outside the try below. A wrong column type fails this
                        // future, so join throws and the outer catch wraps the error.
                        Integer langId = (Integer) lang.get("id");
                        String langCode = (String) lang.get("language_key");

                        // Any error while processing one language is printed and swallowed, so the
                        // other languages still run and join does not throw for that language.
                        try {
                            processLanguageInBatches(langId, langCode);
                        } catch (Exception e) {
                            System.err.println("Skipping language [" + langCode + "] due to critical error: " + e.getMessage());
                        }
                    }, executor))
                    .toList();

            // Waits for every task; a future that failed, such as one with a bad cast above, makes
            // join throw, and the catch below wraps that error.
            CompletableFuture.allOf(tasks.toArray(new CompletableFuture[0])).join();

        } catch (Exception e) {
            // Any failure during the sync is rethrown as a system exception with status 500 and
            // the original cause.
            throw new MedplatFormSystemException("Native Translation Sync Failed", HttpStatus.INTERNAL_SERVER_ERROR, e);
        }
    }

    private void processLanguageInBatches(Integer langId, String langCode) throws Exception {
        boolean hasMore = true;
        int batchSize = 1000;
        Set<String> uniqueFailedKeys = new HashSet<>();

        while (hasMore) {
            // No offset is passed, so each pass asks the repository again for up to batchSize
            // entries.
            List<Map<String, Object>> missingEntries = repository.getMissingTranslations(langId, batchSize);

            if (missingEntries.isEmpty()) {
                hasMore = false;
                continue;
            }

            List<Map<String, String>> translatedData = performInMemoryTranslation(missingEntries, langCode);

            long savedCount = translatedData.stream()
                    .filter(row -> !ERROR_PLACEHOLDER.equals(row.get("translated_value")))
                    .count();

            // A set, so a key that fails more than once across batches is reported once in the
            // final log.
            Set<String> batchFailedKeys = translatedData.stream()
                    .filter(row -> ERROR_PLACEHOLDER.equals(row.get("translated_value")))
                    .map(row -> row.get("label_key"))
                    .collect(Collectors.toSet());

            uniqueFailedKeys.addAll(batchFailedKeys);

            if (!batchFailedKeys.isEmpty()) {
                System.err.println("[" + langCode + "] Batch had " + batchFailedKeys.size() + " API failures.");
            }

            List<Map<String, String>> dataToSave = translatedData.stream()
                    .filter(row -> !ERROR_PLACEHOLDER.equals(row.get("translated_value")))
                    .collect(Collectors.toList());

            if (!dataToSave.isEmpty()) {
                saveTranslatedData(dataToSave, langId);
            }

            // Stops when a non-empty batch saved nothing; without this check a full batch of
            // failures would leave hasMore true and the loop would query again.
            if (savedCount == 0 && !missingEntries.isEmpty()) {
                System.err.println("[" + langCode + "] No progress possible. Breaking loop.");
                hasMore = false;
            }

            // A short batch, for example 400 entries when batchSize is 1000, means none remain;
            // exactly 1000 leads to one more query.
            if (missingEntries.size() < batchSize) hasMore = false;
        }

        if (!uniqueFailedKeys.isEmpty()) {
            System.err.println("FINAL LOG [" + langCode + "]: " + uniqueFailedKeys.size() + " keys were not translated: " + uniqueFailedKeys);
        }
    }

    private List<Map<String, String>> performInMemoryTranslation(List<Map<String, Object>> entries, String targetLang) {
        List<Map<String, String>> results = new ArrayList<>();
        for (Map<String, Object> entry : entries) {
            // String.valueOf turns a null column into the text "null", so a missing source text is
            // sent to the service as that word.
            String key = String.valueOf(entry.get("label_key"));
            String sourceText = String.valueOf(entry.get("source_text"));

            Map<String, String> row = new HashMap<>();
            row.put("label_key", key);
            row.put("translated_value", safeTranslate(sourceText, targetLang));
            results.add(row);
        }
        return results;
    }

    // Retries with a growing delay; returns the error placeholder when every attempt fails
    private String safeTranslate(String text, String targetLang) {
        // The sleeps grow linearly: 1.2 s, then 2.4 s, then 3.6 s, so a text that always fails
        // costs about 7.2 s of sleeping, including a sleep after the last attempt.
        int maxRetries = 3;
        double delaySeconds = 1.2;
        for (int i = 0; i < maxRetries; i++) {
            try {
                return callGoogleTranslate(text, targetLang);
            } catch (Exception ex) {
                try {
                    // An interrupt only ends the current sleep; the retry loop goes on to its next
                    // attempt.
                    Thread.sleep((long)(delaySeconds * (i + 1) * 1000));
                } catch (InterruptedException ignored) {
                }
            }
        }
        return ERROR_PLACEHOLDER;
    }

    private String callGoogleTranslate(String text, String targetLang) throws Exception {
        URI uri = UriComponentsBuilder.fromHttpUrl(translationApiUrl)
                .queryParam("client", "gtx")
                .queryParam("sl", "auto")
                .queryParam("tl", targetLang)
                .queryParam("dt", "t")
                // The text goes in as a URI variable, so '&', '=' and '+' in it are encoded too.
                .queryParam("q", "{q}")
                .encode()
                .buildAndExpand(text)
                .toUri();

        // Any HTTP or JSON parsing error is thrown to safeTranslate, which counts it as one failed
        // attempt.
        String response = restTemplate.getForObject(uri, String.class);
        JsonNode jsonNode = objectMapper.readTree(response);
        // The translated text is the first element of each segment, one segment a sentence
        StringBuilder translated = new StringBuilder();
        // For example, a response starting [[["Hola ","Hello "],["mundo","world"]]] yields "Hola
        // mundo".
        for (JsonNode segment : jsonNode.get(0)) {
            translated.append(segment.get(0).asText());
        }
        return translated.toString();
    }

    private void saveTranslatedData(List<Map<String, String>> translatedData, Integer langId) {
        List<MapSqlParameterSource> batchParams = translatedData.stream()
                .map(row -> {
                    String key = row.get("label_key");
                    String val = row.get("translated_value");
                    // An empty or whitespace-only translation is stored as the key itself, so key
                    // "form.title" with value "" saves "form.title".
                    String finalVal = (val == null || val.trim().isEmpty()) ? key : val;
                    return new MapSqlParameterSource()
                            .addValue("langId", langId)
                            .addValue("key", key)
                            .addValue("value", finalVal);
                })
                .collect(Collectors.toList());

        // Every successful row of the batch is passed to the repository in a single call, each row
        // carrying langId, key and value.
        repository.broadcastInsertTranslations(batchParams);
    }
}
