package com.fendator.medplat_workflow_engine.common.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EntityListeners;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.CreatedBy;
import org.springframework.data.annotation.LastModifiedBy;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

/**
 * Audit columns shared by the engine's entities. Nothing else sets the dates, so they are filled
 * here: both on the first save when not given, and modified_on again on every update. The users
 * are the current user, filled by Spring Data's auditing: created_by on the first save,
 * modified_by on every save.
 */
@Getter
@Setter
@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
public abstract class EntityAuditInfo implements Serializable {

    @CreatedBy
    @Column(name = "created_by")
    private Integer createdBy;

    @Column(name = "created_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdOn;

    @LastModifiedBy
    @Column(name = "modified_by")
    private Integer modifiedBy;

    @Column(name = "modified_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date modifiedOn;

    @PrePersist
    protected void fillAuditDatesOnCreate() {
        Date now = new Date();
        if (createdOn == null) {
            createdOn = now;
        }
        if (modifiedOn == null) {
            modifiedOn = now;
        }
    }

    @PreUpdate
    protected void fillAuditDatesOnUpdate() {
        modifiedOn = new Date();
    }
}
