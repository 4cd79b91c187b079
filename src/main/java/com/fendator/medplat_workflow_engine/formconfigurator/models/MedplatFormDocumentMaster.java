/*
 * Maps one document in medplat_form_document_master with a database-generated numeric id, the
 * media and version reference UUIDs it points to, its file names, extension and module id. Lombok
 * supplies the accessors.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.models;

import com.fendator.medplat_workflow_engine.common.model.EntityAuditInfo;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Type;

@Getter
@Setter
@Entity
@Table(name = "medplat_form_document_master")
public class MedplatFormDocumentMaster extends EntityAuditInfo implements Serializable {

    /**
     * IDENTITY leaves id null until the entity is persisted, so code must not read it before then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    private Long id;

    /**
     * Both UUID references are optional here, unlike the bucket's key.
     */
    @Column(name = "media_uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID mediaUUID;

    @Column(name = "version_reference_uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID versionReferenceUUID;

    /**
     * Each message appears in the constraint violation raised when Bean Validation rejects a null
     * value for that field.
     */
    @Column(name = "file_name")
    @NotNull(message = "File Name cannot be null")
    private String fileName;

    @Column(name = "file_name_th")
    @NotNull(message = "File Name th cannot be null")
    private String fileNameTh;

    @Column(name = "extension")
    @NotNull(message = "Extension cannot be null")
    private String extension;

    @Column(name = "actual_file_name")
    @NotNull(message = "Actual File Name cannot be null")
    private String actualFileName;

    @Column(name = "module_id")
    private Integer moduleId;
}
