// Stand-in for the host platform's shared module (com.fendator.medplat_shared): the
// EventHandlerInterface. The host would start the event's follow-up work; here each event is
// recorded as a row of the host table event_handler_log, inside the caller's transaction.
package com.fendator.medplat_shared.standin;

import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

import com.fendator.medplat_shared.interfaces.service.EventHandlerInterface;

public class EventHandlerStandIn implements EventHandlerInterface {

    private final JdbcTemplate jdbcTemplate;

    EventHandlerStandIn(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void handleEventForFormConfigurator(UUID eventUUID, Integer resourceId, UUID formDataMasterUUID) {
        jdbcTemplate.update("insert into event_handler_log (event_uuid, resource_id, form_data_master_uuid) values (?, ?, ?)",
                eventUUID, resourceId, formDataMasterUUID);
    }
}
