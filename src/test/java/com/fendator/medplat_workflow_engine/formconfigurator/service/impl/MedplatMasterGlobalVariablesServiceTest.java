/*
 * Integration tests for MedplatMasterGlobalVariablesService, using JdbcTemplate to add form
 * versions and variable mappings and to read has_error and the log table directly. The first test
 * follows one variable through creation, get, list, search, two updates and a rollback; each
 * update writes a log row, and the second update, whose params differ, flags only the mapped
 * version. The second test checks refusals: a name already taken in another case, an update to
 * another variable's name, a rollback with another variable's snapshot, a blank search and an
 * unknown UUID.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendator.medplat_workflow_engine.config.MedplatWorkflowEngineApplication;
import com.fendator.medplat_workflow_engine.exception.MedplatFormUserException;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.GlobalVariableRequestDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.GlobalVariableResponseDto;
import com.fendator.medplat_workflow_engine.formconfigurator.service.MedplatMasterGlobalVariablesService;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * J19: global variables are stored with their params, updates are logged and flag the form
 * versions that use the variable, and a rollback restores a logged snapshot.
 */
@SpringBootTest(classes = MedplatWorkflowEngineApplication.class)
class MedplatMasterGlobalVariablesServiceTest {

    @Autowired
    private MedplatMasterGlobalVariablesService service;

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Only the name and setter vary between calls; the params are read from the #name# tokens in
     * the setter.
     */
    private static GlobalVariableRequestDto request(String name, String setter) {
        GlobalVariableRequestDto request = new GlobalVariableRequestDto();
        request.setVariableName(name);
        request.setVariableType("NUMBER");
        request.setDescription("age of " + name);
        request.setSetterMethod(setter);
        return request;
    }

    /**
     * Adds a form version with has_error false and, when a variable UUID is given, maps it to that
     * variable; null gives an unmapped version to compare against.
     */
    private UUID formVersionUsing(UUID variableUuid) {
        UUID version = UUID.randomUUID();
        jdbc.update("insert into medplat_form_version_history (uuid, form_master_uuid, version, has_error) values (?, ?, '1', false)",
                version, UUID.randomUUID());
        if (variableUuid != null) {
            jdbc.update("insert into medplat_form_version_global_variable_mapping (uuid, form_version_uuid, global_variable_uuid) values (?, ?, ?)",
                    UUID.randomUUID(), version, variableUuid);
        }
        return version;
    }

    private boolean hasError(UUID version) {
        return jdbc.queryForObject("select has_error from medplat_form_version_history where uuid = ?", Boolean.class, version);
    }

    @Test
    void createGetListSearchUpdateAndRollBack() {
        // Eight characters of a UUID keep the name unique across runs.
        String name = "gvAge" + UUID.randomUUID().toString().substring(0, 8);
        // #dob# appears twice but counts once, so the params are dob and on; they are compared as
        // sets, so their order is not checked.
        GlobalVariableResponseDto created = service.createGlobalVariable(request(name, "calcAge(#dob#, #on#, #dob#)"));
        assertEquals(Set.of("dob", "on"), Set.copyOf(created.getParams()));

        GlobalVariableResponseDto read = service.getGlobalVariable(created.getUuid());
        assertEquals(name, read.getVariableName());
        assertEquals(Set.of("dob", "on"), Set.copyOf(read.getParams()));

        // The list names the user who last changed the variable (um_user): the stand-in's current user
        GlobalVariableResponseDto listed = service.getAllGlobalVariables().stream()
                .filter(dto -> dto.getUuid().equals(created.getUuid())).findFirst().orElseThrow();
        // The list shows the current user as name<br>(user name).
        assertEquals("standin<br>(standin)", listed.getUser());
        assertEquals(Set.of("dob", "on"), Set.copyOf(listed.getParams()));

        // Dropping gv and upper-casing leaves part of the name in another case, so the search
        // matches case-insensitively on a part of the name and finds only this variable.
        List<GlobalVariableResponseDto> found = service.searchVariablesByName(name.substring(2).toUpperCase());
        assertEquals(List.of(created.getUuid()), found.stream().map(GlobalVariableResponseDto::getUuid).toList());

        UUID usingVersion = formVersionUsing(created.getUuid());
        UUID otherVersion = formVersionUsing(null);

        // Same params: logged, but no form version is flagged
        service.updateGlobalVariable(created.getUuid(), request(name, "calcAge(#on#, #dob#)"));
        // The params are still dob and on in another order, so the mapped version is not flagged.
        assertFalse(hasError(usingVersion));

        // Changed params: the form version that uses the variable is flagged
        GlobalVariableResponseDto updated = service.updateGlobalVariable(created.getUuid(), request(name + "X", "calcAge(#dob#)"));
        // The params now hold only dob.
        assertEquals(List.of("dob"), updated.getParams());
        // Only the version mapped to the variable is flagged.
        assertTrue(hasError(usingVersion));
        assertFalse(hasError(otherVersion));

        // One log row for each of the two updates.
        assertEquals(2, jdbc.queryForObject("select count(*) from medplat_global_variables_log where global_variable_uuid = ?",
                Integer.class, created.getUuid()));
        // The log row holding the setter as created is found by its text, so the log keeps the
        // state from before an update.
        UUID firstSnapshot = jdbc.queryForObject("select uuid from medplat_global_variables_log where global_variable_uuid = ? and snapshot like ?",
                UUID.class, created.getUuid(), "%#dob#, #on#, #dob#%");

        // Rolling back to the first snapshot gives the state as created
        service.rollbackGlobalVariable(created.getUuid(), firstSnapshot);
        GlobalVariableResponseDto restored = service.getGlobalVariable(created.getUuid());
        assertEquals(name, restored.getVariableName());
        // The setter as created comes back, duplicate #dob# included.
        assertEquals("calcAge(#dob#, #on#, #dob#)", restored.getSetterMethod());
        assertEquals(Set.of("dob", "on"), Set.copyOf(restored.getParams()));
    }

    @Test
    void refusesDuplicateNameBlankSearchAndUnknownVariable() {
        String name = "gvDup" + UUID.randomUUID().toString().substring(0, 8);
        service.createGlobalVariable(request(name, "f(#a#)"));
        // The name differs only in case, and the create is still refused.
        MedplatFormUserException duplicate = assertThrows(MedplatFormUserException.class,
                () -> service.createGlobalVariable(request(name.toUpperCase(), "g(#b#)")));
        assertTrue(duplicate.getMessage().contains("already exists"));
        // The refused create left no second row.
        assertEquals(1, jdbc.queryForObject("select count(*) from medplat_master_global_variables where lower(variable_name) = lower(?)",
                Integer.class, name));

        // An update may not take another variable's name, and a rollback takes only the variable's own snapshots
        GlobalVariableResponseDto other = service.createGlobalVariable(request(name + "B", "h(#c#)"));
        // An update may not take the first variable's name, even in another case.
        assertThrows(MedplatFormUserException.class, () -> service.updateGlobalVariable(other.getUuid(), request(name.toUpperCase(), "h(#c#)")));
        // This rename writes the other variable's only log row, which the query below reads as a
        // single row.
        service.updateGlobalVariable(other.getUuid(), request(name + "C", "h(#c#)"));
        UUID otherSnapshot = jdbc.queryForObject("select uuid from medplat_global_variables_log where global_variable_uuid = ?", UUID.class, other.getUuid());
        // Found by its exact name, as created.
        UUID first = jdbc.queryForObject("select uuid from medplat_master_global_variables where variable_name = ?", UUID.class, name);
        // A snapshot logged for the other variable is refused for this one.
        assertThrows(MedplatFormUserException.class, () -> service.rollbackGlobalVariable(first, otherSnapshot));
        // The refused rollback left the first variable's name unchanged.
        assertEquals(name, service.getGlobalVariable(first).getVariableName());

        // A search of only a space counts as blank and is refused.
        assertThrows(MedplatFormUserException.class, () -> service.searchVariablesByName(" "));
        // Reading a UUID with no stored variable is refused.
        assertThrows(MedplatFormUserException.class, () -> service.getGlobalVariable(UUID.randomUUID()));
    }
}
