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
 * A form's version mapping for another server, found by form code and destination server code.
 */
@Getter
@Setter
@Entity
@Table(name = "medplat_form_server_sync_version_map_master")
public class MedplatFormServerSyncVersionMapMaster extends EntityAuditInfo implements Serializable {

    /**
     * No generator, so the caller assigns the UUID before the first save.
     */
    @Id
    @Column(name = "uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID uuid;

    @Column(name = "form_code")
    private String formCode;

    @Column(name = "destination_server_code")
    private String destinationServerCode;
}
