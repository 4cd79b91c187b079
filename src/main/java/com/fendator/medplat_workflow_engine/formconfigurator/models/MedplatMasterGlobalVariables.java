package com.fendator.medplat_workflow_engine.formconfigurator.models;

import com.fendator.medplat_workflow_engine.common.model.EntityAuditInfo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import javax.persistence.AttributeConverter;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Converter;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Type;

/**
 * A global variable that forms can use. params holds the names found between '#' markers in the
 * setter method, stored as a JSON array of strings.
 */
@Getter
@Setter
@Entity
@Table(name = "medplat_master_global_variables")
public class MedplatMasterGlobalVariables extends EntityAuditInfo implements Serializable {

    /**
     * No generator, so the caller assigns the UUID before the first save.
     */
    @Id
    @Column(name = "uuid")
    @Type(type = "org.hibernate.type.PostgresUUIDType")
    private UUID uuid;

    @Column(name = "variable_name")
    private String variableName;

    @Column(name = "variable_type")
    private String variableType;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "setter_method", columnDefinition = "TEXT")
    private String setterMethod;

    @Column(name = "params", columnDefinition = "TEXT")
    @Convert(converter = ParamsConverter.class)
    private List<String> params;

    /**
     * Writes the parameter list as a JSON array and reads it back; null stays null.
     */
    @Converter
    public static class ParamsConverter implements AttributeConverter<List<String>, String> {

        private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

        @Override
        public String convertToDatabaseColumn(List<String> attribute) {
            if (attribute == null) {
                return null;
            }
            try {
                return OBJECT_MAPPER.writeValueAsString(attribute);
            } catch (Exception e) {
                throw new IllegalArgumentException("Could not write global variable params", e);
            }
        }

        @Override
        public List<String> convertToEntityAttribute(String dbData) {
            if (dbData == null) {
                return null;
            }
            try {
                return OBJECT_MAPPER.readValue(dbData, new TypeReference<List<String>>() {
                });
            } catch (Exception e) {
                throw new IllegalArgumentException("Could not read global variable params", e);
            }
        }
    }
}
