package com.fendator.medplat_workflow_engine.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Scans the whole engine package, so beans outside config also register.
 */
@Configuration
@ComponentScan(basePackages = "com.fendator.medplat_workflow_engine")
public class MedplatWorkflowEngineAutoConfiguration {
}
