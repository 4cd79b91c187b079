// Stand-in for the host platform's shared module (com.fendator.medplat_shared): a query to run,
// its code, its SQL text with #name# placeholders and the values of those placeholders.
package com.fendator.medplat_shared.dto;

import java.util.LinkedHashMap;

import lombok.Data;

@Data
public class QueryDto {

    private String code;

    private String query;

    private LinkedHashMap<String, Object> parameters;
}
