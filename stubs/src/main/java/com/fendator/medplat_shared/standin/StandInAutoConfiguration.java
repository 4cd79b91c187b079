// Stand-in for the host platform's shared module (com.fendator.medplat_shared): registers the
// stand-in beans when the program starts (it is listed in META-INF/spring.factories), and the
// translation server's stand-in endpoint (TranslationStandInController). Each bean backs off
// when the host supplies its own. Settings: stub.user.id, stub.user.name, stub.document.root.
package com.fendator.medplat_shared.standin;

import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.jdbc.JdbcTemplateAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

import com.fendator.medplat_shared.interfaces.data.ImtechoSecurityUserInterface;
import com.fendator.medplat_shared.interfaces.service.AdhaarVaultServiceInterface;
import com.fendator.medplat_shared.interfaces.service.DocumentServiceInterface;
import com.fendator.medplat_shared.interfaces.service.EventHandlerInterface;
import com.fendator.medplat_shared.interfaces.service.InventoryCommandServiceInterface;
import com.fendator.medplat_shared.interfaces.service.LLMServiceInterface;
import com.fendator.medplat_shared.interfaces.service.QueryMasterServiceInterface;
import com.fendator.medplat_shared.interfaces.service.TableServiceInterface;

@AutoConfiguration(after = {JdbcTemplateAutoConfiguration.class, HibernateJpaAutoConfiguration.class})
@Import(TranslationStandInController.class)
public class StandInAutoConfiguration {

    private final StandInJdbc standInJdbc;

    public StandInAutoConfiguration(ObjectProvider<EntityManagerFactory> entityManagerFactory) {
        this.standInJdbc = new StandInJdbc(entityManagerFactory);
    }

    @Bean
    @ConditionalOnMissingBean
    @DependsOnDatabaseInitialization
    public ImtechoSecurityUserInterface imtechoSecurityUser(@Value("${stub.user.id:1}") Integer id,
            @Value("${stub.user.name:standin}") String userName, JdbcTemplate jdbcTemplate) {
        return new SecurityUserStandIn(id, userName, jdbcTemplate);
    }

    @Bean
    @ConditionalOnMissingBean
    public TableServiceInterface tableService(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        return new TableServiceStandIn(namedParameterJdbcTemplate, standInJdbc);
    }

    @Bean
    @ConditionalOnMissingBean
    public QueryMasterServiceInterface queryMasterService(JdbcTemplate jdbcTemplate,
            ImtechoSecurityUserInterface user) {
        return new QueryMasterServiceStandIn(jdbcTemplate, standInJdbc, user);
    }

    @Bean
    @ConditionalOnMissingBean
    public EventHandlerInterface eventHandler(JdbcTemplate jdbcTemplate) {
        return new EventHandlerStandIn(jdbcTemplate);
    }

    @Bean
    @ConditionalOnMissingBean
    public DocumentServiceInterface documentService(
            @Value("${stub.document.root:${java.io.tmpdir}/medplat-documents}") String root, JdbcTemplate jdbcTemplate) {
        return new DocumentServiceStandIn(root, jdbcTemplate);
    }

    @Bean
    @ConditionalOnMissingBean
    public LLMServiceInterface llmService() {
        return new LLMServiceStandIn();
    }

    @Bean
    @ConditionalOnMissingBean
    public AdhaarVaultServiceInterface aadhaarVaultService(JdbcTemplate jdbcTemplate) {
        return new AdhaarVaultServiceStandIn(jdbcTemplate);
    }

    @Bean
    @ConditionalOnMissingBean
    public InventoryCommandServiceInterface inventoryCommandService(JdbcTemplate jdbcTemplate) {
        return new InventoryCommandServiceStandIn(jdbcTemplate);
    }
}
