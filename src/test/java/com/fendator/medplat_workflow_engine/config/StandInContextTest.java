/*
 * Starts the full Spring context and checks that each of eight shared-library interfaces resolves
 * to exactly one bean, so injection by type finds neither zero nor several candidates.
 */
package com.fendator.medplat_workflow_engine.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

import com.fendator.medplat_shared.interfaces.data.ImtechoSecurityUserInterface;
import com.fendator.medplat_shared.interfaces.service.AdhaarVaultServiceInterface;
import com.fendator.medplat_shared.interfaces.service.DocumentServiceInterface;
import com.fendator.medplat_shared.interfaces.service.EventHandlerInterface;
import com.fendator.medplat_shared.interfaces.service.InventoryCommandServiceInterface;
import com.fendator.medplat_shared.interfaces.service.LLMServiceInterface;
import com.fendator.medplat_shared.interfaces.service.QueryMasterServiceInterface;
import com.fendator.medplat_shared.interfaces.service.TableServiceInterface;

/**
 * The program starts with one bean for each host service the engine needs (J0).
 */
@SpringBootTest
class StandInContextTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void startsWithEveryStandInBean() {
        for (Class<?> type : List.of(TableServiceInterface.class, QueryMasterServiceInterface.class,
                EventHandlerInterface.class, ImtechoSecurityUserInterface.class, DocumentServiceInterface.class,
                LLMServiceInterface.class, AdhaarVaultServiceInterface.class, InventoryCommandServiceInterface.class)) {
            // getBeanNamesForType counts every bean assignable to the interface; the simple class
            // name is the failure message, so a count of zero or two names the interface
            // concerned.
            assertEquals(1, context.getBeanNamesForType(type).length, type.getSimpleName());
        }
    }
}
