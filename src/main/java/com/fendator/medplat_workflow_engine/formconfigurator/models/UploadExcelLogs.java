/*
 * Maps one row of upload_excel_logs, recording for a form UUID the name of an uploaded file, how
 * many fields it held and skipped, and a text log. Lombok generates the accessors, a builder and
 * both constructors, and JPA needs the no-argument one.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.models;

import com.fendator.medplat_workflow_engine.common.model.EntityAuditInfo;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "upload_excel_logs")
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
public class UploadExcelLogs extends EntityAuditInfo implements Serializable {

    @Id
    @Column(name = "uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID uuid;

    @NotNull(message = "Form UUID cannot be null")
    @Column(name = "form_uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID formUuid;

    @NotNull(message = "File Name cannot be null")
    @Column(name = "file_name")
    private String fileName;

    @Min(value = 0, message = "Total fields cannot be negative")
    @Column(name = "total_fields")
    private Integer totalFields;

    @Min(value = 0, message = "Skipped fields cannot be negative")
    @Column(name = "skipped_fields")
    private Integer skippedFields;

    /**
     * The Java property is fieldConfig while the column is field_logs, so queries and the builder
     * use fieldConfig.
     */
    @Column(name = "field_logs")
    private String fieldConfig;

}
