/*
 * Maps a stored document in medplat_form_document_bucket, keyed by a media UUID, with its file
 * names, extension and module id. Lombok supplies the accessors.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.models;

import com.fendator.medplat_workflow_engine.common.model.EntityAuditInfo;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Type;

@Getter
@Setter
@Entity
@Table(name = "medplat_form_document_bucket")
public class MedplatFormDocumentBucket extends EntityAuditInfo implements Serializable {
    /**
     * The caller assigns this key, and it is never updated; MedplatFormDocumentRel joins to this
     * column.
     */
    @Id
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    @Column(updatable = false, nullable = false, name = "media_uuid")
    private UUID mediaUUID;

    @Column(name = "file_name")
    @NotNull
    private String fileName;

    @Column(name = "file_name_th")
    @NotNull
    private String fileNameTh;

    @Column(name = "extension")
    @NotNull
    private String extension;

    @Column(name = "actual_file_name")
    @NotNull
    private String actualFileName;

    @Column(name = "module_id")
    private Integer moduleId;
}
