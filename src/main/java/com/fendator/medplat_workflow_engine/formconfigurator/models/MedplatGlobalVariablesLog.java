package com.fendator.medplat_workflow_engine.formconfigurator.models;

import com.fendator.medplat_workflow_engine.common.model.EntityAuditInfo;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Type;

/**
 * The state of a global variable before one update, kept as JSON so it can be rolled back.
 */
@Getter
@Setter
@Entity
@Table(name = "medplat_global_variables_log")
public class MedplatGlobalVariablesLog extends EntityAuditInfo implements Serializable {

    /**
     * No generator, so the caller assigns the UUID before the first save.
     */
    @Id
    @Column(name = "uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID uuid;

    @ManyToOne
    @JoinColumn(name = "global_variable_uuid", referencedColumnName = "uuid")
    private MedplatMasterGlobalVariables globalVariable;

    @Column(name = "snapshot", columnDefinition = "TEXT")
    private String snapshot;
}
