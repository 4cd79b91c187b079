/*
 * Runs as user 7102, named outsider, and checks that executeFlywayForStandardField refuses an
 * insert script with a MedplatFormUserException naming that user, and that no row with the
 * script's field code is written.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fendator.medplat_workflow_engine.config.MedplatWorkflowEngineApplication;
import com.fendator.medplat_workflow_engine.exception.MedplatFormUserException;
import com.fendator.medplat_workflow_engine.formconfigurator.service.MedplatFormService;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * J11: a current user outside FormConfiguratorConstants.MEDPLAT_SECURITY_USER_LIST may not run a
 * standard-field script.
 */
@SpringBootTest(classes = MedplatWorkflowEngineApplication.class, properties = {"stub.user.id=7102", "stub.user.name=outsider"})
class MedplatFormServiceScriptRefusalTest {

    @Autowired
    private MedplatFormService service;

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void scriptIsRefusedForAUserOutsideTheSecurityList() {
        // A random code makes the zero count below refer only to the row this script would have
        // added.
        String code = "form2_" + UUID.randomUUID();
        MedplatFormUserException refused = assertThrows(MedplatFormUserException.class,
                () -> service.executeFlywayForStandardField("insert into medplat_form_standard_field_master (uuid, field_code) values ('"
                        + UUID.randomUUID() + "', '" + code + "')"));
        // The refusal message starts with the current user's name.
        assertEquals("outsider does not have rights to perform this action", refused.getMessage());
        assertEquals(0, jdbc.queryForObject("select count(*) from medplat_form_standard_field_master where field_code = ?",
                Integer.class, code));
    }
}
