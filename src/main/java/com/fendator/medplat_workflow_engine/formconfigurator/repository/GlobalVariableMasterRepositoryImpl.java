/*
 * Reads every global variable with one plain SQL query and maps each row into a
 * GlobalVariableResponseDto, adding the display name of the user who last modified it. The row
 * mapper turns text columns back into a UUID and a list of parameters.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.repository;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.GlobalVariableResponseDto;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.UUID;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
public class GlobalVariableMasterRepositoryImpl implements GlobalVariableMasterRepositoryCustom {

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * This method is used for retrieve All global Variables
     * <p>
     *
     * @return Return list of Global variables
     */
    @Override
    public List<GlobalVariableResponseDto> retrieveAllGlobalVariables() {

        // The left join keeps variables whose modifier has no um_user row, and concat turns the
        // null names into empty text, so the user column then reads '<br>()'. With names A, null,
        // C and login ac it reads 'A C<br>(ac)', because concat_ws skips the null middle name.
        String query = "select " +
                "  cast(mgv.uuid as text) as uuid, " +
                "  mgv.variable_name as variableName, " +
                "  mgv.variable_type as variableType, " +
                "  mgv.description as description, " +
                "  mgv.setter_method as setterMethod, " +
                "  cast(mgv.params as text) as params, " +
                "  concat(concat_ws(' ', uu.first_name, uu.middle_name, uu.last_name), '<br>', '(', uu.user_name, ')') as user, " +
                "  mgv.created_on as createdOn, " +
                "  mgv.created_by as createdBy, " +
                "  mgv.modified_on as modifiedOn, " +
                "  mgv.modified_by as modifiedBy " +
                "from medplat_master_global_variables mgv " +
                "left join um_user uu on mgv.modified_by = uu.id " +
                "order by mgv.modified_on desc";


        return jdbcTemplate.query(query, (rs, rowNum) -> {
            GlobalVariableResponseDto dto = new GlobalVariableResponseDto();

            dto.setUuid(UUID.fromString(rs.getString("uuid")));
            dto.setVariableName(rs.getString("variableName"));
            dto.setVariableType(rs.getString("variableType"));
            dto.setDescription(rs.getString("description"));
            dto.setSetterMethod(rs.getString("setterMethod"));

            // Params is cast to text and parsed as a JSON array of strings, so '["a","b"]' becomes
            // [a, b]. A null column leaves params unset, and text that cannot be parsed aborts the
            // whole query with a RuntimeException.
            String paramsJson = rs.getString("params");
            if (paramsJson != null) {
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    List<String> params = objectMapper.readValue(paramsJson, new TypeReference<List<String>>() {
                    });
                    dto.setParams(params);
                } catch (Exception e) {
                    throw new RuntimeException("Failed to parse params JSON", e);
                }
            }

            dto.setUser(rs.getString("user"));
            dto.setCreatedOn(rs.getTimestamp("createdOn"));
            // getObject with Integer keeps a null id as null rather than the 0 that getInt would
            // return.
            dto.setCreatedBy(rs.getObject("createdBy", Integer.class));
            dto.setModifiedOn(rs.getTimestamp("modifiedOn"));
            dto.setModifiedBy(rs.getObject("modifiedBy", Integer.class));

            return dto;
        });
    }
}
