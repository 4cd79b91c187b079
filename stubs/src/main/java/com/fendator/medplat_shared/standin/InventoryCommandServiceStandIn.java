// Stand-in for the host platform's shared module (com.fendator.medplat_shared): the
// InventoryCommandServiceInterface. The host inventory would act on the command; here each
// "administer" command (JSON) is recorded in the host table inventory_command.
package com.fendator.medplat_shared.standin;

import org.springframework.jdbc.core.JdbcTemplate;

import com.fendator.medplat_shared.interfaces.service.InventoryCommandServiceInterface;

public class InventoryCommandServiceStandIn implements InventoryCommandServiceInterface {

    private final JdbcTemplate jdbcTemplate;

    InventoryCommandServiceStandIn(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void administer(String commandJson) {
        jdbcTemplate.update("insert into inventory_command (command_type, command) values ('ADMINISTER', cast(? as jsonb))",
                commandJson);
    }
}
