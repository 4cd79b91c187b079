package com.fendator.medplat_workflow_engine.config;

import com.fendator.medplat_shared.interfaces.data.ImtechoSecurityUserInterface;

import java.util.Optional;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.domain.AuditorAware;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Scans the whole engine package, so beans, entities and repositories outside config also register.
 * The auditing fills the users of EntityAuditInfo with the current user's id.
 */
@Configuration
@ComponentScan(basePackages = "com.fendator.medplat_workflow_engine")
@EntityScan(basePackages = "com.fendator.medplat_workflow_engine")
@EnableJpaRepositories(basePackages = "com.fendator.medplat_workflow_engine")
@EnableJpaAuditing
public class MedplatWorkflowEngineAutoConfiguration {

    @Bean
    public AuditorAware<Integer> auditorAware(ImtechoSecurityUserInterface user) {
        return () -> Optional.ofNullable(user.getId());
    }
}
