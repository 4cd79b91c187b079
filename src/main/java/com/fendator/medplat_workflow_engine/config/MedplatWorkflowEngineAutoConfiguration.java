package com.fendator.medplat_workflow_engine.config;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Scans the whole engine package, so beans, entities and repositories outside config also register.
 */
@Configuration
@ComponentScan(basePackages = "com.fendator.medplat_workflow_engine")
@EntityScan(basePackages = "com.fendator.medplat_workflow_engine")
@EnableJpaRepositories(basePackages = "com.fendator.medplat_workflow_engine")
public class MedplatWorkflowEngineAutoConfiguration {
}
