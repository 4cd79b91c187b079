/*
 * Gives Spring Data CRUD and paging for UploadExcelLogs rows keyed by UUID, adding no query
 * methods of its own.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.models.UploadExcelLogs;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ExcelLogRepository extends JpaRepository<UploadExcelLogs, UUID> {
}
