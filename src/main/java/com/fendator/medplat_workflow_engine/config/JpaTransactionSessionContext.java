package com.fendator.medplat_workflow_engine.config;

import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.context.spi.CurrentSessionContext;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.orm.jpa.EntityManagerFactoryInfo;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Hibernate's current session (SessionFactory.getCurrentSession()) under Boot's JpaTransactionManager:
 * the session of the JPA transaction running on this thread. The transaction manager binds its
 * EntityManager under Spring's EntityManagerFactory proxy, not under Hibernate's own factory, so
 * Spring's SpringSessionContext does not find it and would open a second session outside the
 * transaction. Set by hibernate.current_session_context_class in application.properties.
 */
public class JpaTransactionSessionContext implements CurrentSessionContext {

    private final SessionFactoryImplementor sessionFactory;

    public JpaTransactionSessionContext(SessionFactoryImplementor sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public Session currentSession() {
        for (Map.Entry<Object, Object> resource : TransactionSynchronizationManager.getResourceMap().entrySet()) {
            if (resource.getKey() instanceof EntityManagerFactoryInfo
                    && ((EntityManagerFactoryInfo) resource.getKey()).getNativeEntityManagerFactory() == sessionFactory
                    && resource.getValue() instanceof EntityManagerHolder) {
                return ((EntityManagerHolder) resource.getValue()).getEntityManager().unwrap(Session.class);
            }
        }
        throw new HibernateException("No JPA transaction is running on the current thread");
    }
}
