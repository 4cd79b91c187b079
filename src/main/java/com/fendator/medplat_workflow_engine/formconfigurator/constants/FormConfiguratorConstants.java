/*
 * Static constants for the form configurator; the private constructor blocks instantiation.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.constants;

import java.util.List;

public class FormConfiguratorConstants {
    private FormConfiguratorConstants() {
        /* Hides the constructor */
    }

    /**
     * List.of makes this list immutable, so any add or remove call throws at runtime.
     */
    public static final List<String> MEDPLAT_SECURITY_USER_LIST = List.of("usera", "userb", "userc", "userd", "usere");

    // Default Data
    public static final String DEFAULT_SUBMISSION_ID = "ee1727b0-891d-8275-ca1b-d88a4820e492";

}
