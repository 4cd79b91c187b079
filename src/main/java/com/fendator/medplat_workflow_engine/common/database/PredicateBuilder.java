/*
 * Contract for turning some filter state into a list of JPA Criteria predicates for one entity
 * type, built from the query's root, the criteria builder and the query itself.
 */
package com.fendator.medplat_workflow_engine.common.database;

import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

public interface PredicateBuilder<EntityType> {

    List<Predicate> toPredicates(Root<EntityType> root,
                                 CriteriaBuilder builder, CriteriaQuery<EntityType> query);

}
