/*
 * Lists every standard field as a DTO through one SQL query with NamedParameterJdbcTemplate. It
 * adds a display string for the last modifying user and sorts the most recently modified fields
 * first.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormStandardFieldDto;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
public class StandardFieldRepositoryImpl implements StandardFieldRepositoryCustom {

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public List<MedplatFormStandardFieldDto> retrieveAllStandardFields() {
        // concat_ws skips null name parts, so a missing middle name gives "First Last". A field
        // with no matching user still appears because of the left join, and its user value falls
        // back to the literal separators.
        String query = "select\n" +
                "    mfsfm.uuid as uuid,\n" +
                "    mfsfm.field_code as fieldCode,\n" +
                "    mfsfm.field_name as fieldName,\n" +
                "    mfsfm.field_type as fieldType,\n" +
                "    mfsfm.field_config as fieldConfig,\n" +
                "    concat(\n" +
                "        concat_ws(' ', uu.first_name, uu.middle_name, uu.last_name),\n" +
                "        '<br>',\n" +
                "        '(',\n" +
                "        uu.user_name,\n" +
                "        ')'\n" +
                "    ) as user,\n" +
                "    mfsfm.list_value_field_keys as listValueFieldKeys,\n" +
                "    mfsfm.created_on as createdOn,\n" +
                "    mfsfm.created_by as createdBy,\n" +
                "    mfsfm.modified_on as modifiedOn,\n" +
                "    mfsfm.modified_by as modifiedBy\n" +
                "from medplat_form_standard_field_master mfsfm\n" +
                "left join um_user uu on mfsfm.modified_by = uu.id\n" +
                "order by mfsfm.modified_on desc";

        // BeanPropertyRowMapper fills the DTO by matching column aliases to property names
        // regardless of case, so fieldCode reaches setFieldCode. A column with no matching
        // property is skipped.
        return jdbcTemplate.query(query, new BeanPropertyRowMapper<>(MedplatFormStandardFieldDto.class));
    }
}
