/*
 * Links a bucket document to a version reference in medplat_form_document_rel under a
 * database-generated id, and Lombok supplies the accessors.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.models;

import com.fendator.medplat_workflow_engine.common.model.EntityAuditInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Type;

@Getter
@Setter
@Entity
@Table(name = "medplat_form_document_rel")
public class MedplatFormDocumentRel extends EntityAuditInfo implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * This field is what writes bucket_media_uuid. The bucket association below reads the same
     * column but is neither insertable nor updatable, so setting only bucket stores nothing.
     */
    @Column(name = "bucket_media_uuid", nullable = false)
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID bucketMediaUUID;

    /**
     * Loaded eagerly with each link and left out of JSON, so serialized links carry only
     * bucketMediaUUID. After bucketMediaUUID changes, bucket keeps its old value until the entity
     * is reloaded.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "bucket_media_uuid", referencedColumnName = "media_uuid", insertable = false, updatable = false)
    @JsonIgnore
    private MedplatFormDocumentBucket bucket;

    @Column(name = "version_reference_uuid", nullable = false)
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID versionReferenceUUID;

}
