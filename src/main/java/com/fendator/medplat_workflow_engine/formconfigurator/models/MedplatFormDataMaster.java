/*
 * Persists one form data record in medplat_form_data_master: the form code, the submitted data and
 * any returned data, the form version and flow it belongs to, its state and type, an error text,
 * optional trace values of four types, and the source of the submission. Lombok generates the
 * accessors, a builder and both constructors, and no method here holds logic.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.models;

import com.fendator.medplat_workflow_engine.common.model.EntityAuditInfo;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormDataState;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormDataType;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.SubmissionSource;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Type;

/**
 * <p>
 *     MedplatFormDataMaster Entity
 * </p>
 *
 */
@Entity
@Table(name = "medplat_form_data_master")
@Builder
@AllArgsConstructor
@Getter
@Setter
@NoArgsConstructor
public class MedplatFormDataMaster extends EntityAuditInfo implements Serializable {

    /**
     * No generator is declared, so the uuid must be supplied through the builder or a setter. The
     * builder covers only this class's fields, so it never sets inherited EntityAuditInfo fields.
     */
    @Id
    @Column(name = "uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID uuid;

    @Column(name = "form_code")
    private String formCode;

    @Column(name = "data")
    private String data;

    @Column(name = "returned_data")
    private String returnedData;

    @Column(name = "form_version_history_uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID formVersionHistoryUuid;

    @Column(name = "flow_uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID flowUuid;

    /**
     * State, type and submissionSource are stored by constant name, so reordering an enum is
     * harmless, but renaming a constant makes existing rows fail to load.
     */
    @Column(name = "state")
    @Enumerated(EnumType.STRING)
    private FormDataState state;

    @Column(name = "error")
    private String error;

    @Column(name ="type")
    @Enumerated(EnumType.STRING)
    private FormDataType type;

    /**
     * The four traceable columns are independent and nullable, and only traceableObject is
     * declared TEXT.
     */
    @Column(name = "traceable_id")
    private Integer traceableId;

    @Column(name = "traceable_uuid")
    private UUID traceableUUID;

    @Column(name = "traceable_string")
    private String traceableString;

    @Column(name = "traceable_object", columnDefinition = "TEXT")
    private String traceableObject;

    @Column(name = "submission_source")
    @Enumerated(EnumType.STRING)
    private SubmissionSource submissionSource;
}
