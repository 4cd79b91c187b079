// Stand-in for the host platform's shared module (com.fendator.medplat_shared): the
// AdhaarVaultServiceInterface. The number is stored in the host table aadhaar_vault under a new
// reference key (a UUID), which is returned in its place.
package com.fendator.medplat_shared.standin;

import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

import com.fendator.medplat_shared.interfaces.service.AdhaarVaultServiceInterface;

public class AdhaarVaultServiceStandIn implements AdhaarVaultServiceInterface {

    private final JdbcTemplate jdbcTemplate;

    AdhaarVaultServiceStandIn(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public String saveAadhaarNumber(String aadhaarNumber) {
        UUID referenceKey = UUID.randomUUID();
        jdbcTemplate.update("insert into aadhaar_vault (reference_key, aadhaar_number) values (?, ?)",
                referenceKey, aadhaarNumber);
        return referenceKey.toString();
    }
}
