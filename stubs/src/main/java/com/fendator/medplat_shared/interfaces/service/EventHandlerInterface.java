// Stand-in for the host platform's shared module (com.fendator.medplat_shared): takes the event
// raised by a form submission.
package com.fendator.medplat_shared.interfaces.service;

import java.util.UUID;

public interface EventHandlerInterface {

    void handleEventForFormConfigurator(UUID eventUUID, Integer resourceId, UUID formDataMasterUUID);
}
