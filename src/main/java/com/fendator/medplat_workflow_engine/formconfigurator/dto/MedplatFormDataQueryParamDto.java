/*
 * Mutable Lombok bean for one query parameter, holding its kind, key and value, plus reference
 * query and parameter names.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.dto;

import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormDataQueryParamType;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MedplatFormDataQueryParamDto {
  private FormDataQueryParamType type;
  private String key;
  private String valueKey;
  /**
   * The value is typed as Object, so any value, including null, can be stored here.
   */
  private Object value;
  private String referenceQuery;
  private String referenceParam;
}
