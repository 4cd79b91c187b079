/*
 * Spring Data repository for submitted form data, combining lookups derived from form code,
 * creator and state with the SQL methods of MedplatFormDataMasterRepositoryCustom.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormDataState;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormDataMaster;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MedplatFormDataMasterRepository extends JpaRepository<MedplatFormDataMaster, UUID>, MedplatFormDataMasterRepositoryCustom {

    /**
     * Between is inclusive at both ends, and arguments bind by position, so startDate goes before
     * endDate in the call.
     */
    List<MedplatFormDataMaster> findByFormCodeAndCreatedByAndStateAndCreatedOnBetween(String formCode, Integer createdBy, FormDataState state, Date startDate, Date endDate);

    List<MedplatFormDataMaster> findByFormCodeAndCreatedByAndState(String formCode, Integer userId, FormDataState formDataState);

}
