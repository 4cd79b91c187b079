/*
 * Spring Boot entry point: main starts the application context with this class as its
 * configuration source.
 */
package com.fendator.medplat_workflow_engine.config;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MedplatWorkflowEngineApplication {

    public static void main(String[] args) {
        SpringApplication.run(MedplatWorkflowEngineApplication.class, args);
    }

}
