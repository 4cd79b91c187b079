package com.fendator.medplat_workflow_engine.formconfigurator.models;

import com.fendator.medplat_workflow_engine.common.model.EntityAuditInfo;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Type;

/**
 * One route from a version of a source form to a destination form (by code).
 */
@Getter
@Setter
@Entity
@Table(name = "medplat_form_route_graph_master")
public class MedplatFormRouteGraphMaster extends EntityAuditInfo implements Serializable {

    /**
     * No generator, so the caller assigns the UUID before the first save.
     */
    @Id
    @Column(name = "uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID uuid;

    @Column(name = "source_form_code")
    private String sourceFormCode;

    @Column(name = "source_version_history_uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID sourceVersionHistoryUUID;

    @Column(name = "destination_form_code")
    private String destinationFormCode;
}
