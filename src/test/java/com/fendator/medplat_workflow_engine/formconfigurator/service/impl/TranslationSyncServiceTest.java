package com.fendator.medplat_workflow_engine.formconfigurator.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fendator.medplat_workflow_engine.config.MedplatWorkflowEngineApplication;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * J21: the missing labels of each active language other than en are translated through the
 * translation stand-in that application.properties points at, and stored; a second run finds
 * none missing.
 */
@SpringBootTest(classes = MedplatWorkflowEngineApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class TranslationSyncServiceTest {

    @Autowired
    private TranslationSyncServiceImpl service;

    @Autowired
    private JdbcTemplate jdbc;

    // The program listens on a free port of its own, which translation.api.url names through server.port
    @DynamicPropertySource
    static void port(DynamicPropertyRegistry registry) throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            int port = socket.getLocalPort();
            registry.add("server.port", () -> port);
        }
    }

    private int language(String key, boolean active) {
        return jdbc.queryForObject("insert into language_master (language_key, language_name, is_active) values (?, ?, ?) returning id",
                Integer.class, key, key, active);
    }

    private List<String> labels(int languageId, String prefix) {
        return jdbc.queryForList("select label_key || '=' || label_value from label_master where language_id = ? and label_key like ? order by label_key",
                String.class, languageId, prefix + "%");
    }

    @Test
    void storesMissingLabelsOfEachActiveNonEnglishLanguageOnce() {
        List<Integer> english = jdbc.queryForList("select id from language_master where language_key = 'en' and is_active order by id", Integer.class);
        int en = english.isEmpty() ? language("en", true) : english.get(0);
        String prefix = "lbl" + UUID.randomUUID().toString().substring(0, 8) + ".";
        // '&' and '+' in a text reach the translation server as part of it; a text of two sentences comes back whole
        jdbc.update("insert into label_master (language_id, label_key, label_value) values (?, ?, 'Save'), (?, ?, 'Mother & child+'), (?, ?, 'Wash hands. Dry them.')",
                en, prefix + "save", en, prefix + "name", en, prefix + "wash");
        int gu = language("gu", true);
        int hi = language("hi", true);
        int off = language("mr", false);
        // A label that already exists is kept as it is
        jdbc.update("insert into label_master (language_id, label_key, label_value) values (?, ?, 'sachvo')", gu, prefix + "save");

        try {
            service.syncTranslations();

            assertEquals(List.of(prefix + "name=[gu] Mother & child+", prefix + "save=sachvo", prefix + "wash=[gu] Wash hands. [gu] Dry them."), labels(gu, prefix));
            assertEquals(List.of(prefix + "name=[hi] Mother & child+", prefix + "save=[hi] Save", prefix + "wash=[hi] Wash hands. [hi] Dry them."), labels(hi, prefix));
            assertEquals(List.of(), labels(off, prefix));
            assertEquals(List.of(prefix + "name=Mother & child+", prefix + "save=Save", prefix + "wash=Wash hands. Dry them."), labels(en, prefix));

            service.syncTranslations();
            assertEquals(3, labels(gu, prefix).size());
            assertEquals(3, labels(hi, prefix).size());
        } finally {
            jdbc.update("update language_master set is_active = false where id in (?, ?)", gu, hi);
        }
    }
}
