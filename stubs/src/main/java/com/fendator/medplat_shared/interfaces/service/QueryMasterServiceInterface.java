// Stand-in for the host platform's shared module (com.fendator.medplat_shared): runs a form
// configurator query whose #name# placeholders take the QueryDto's parameters.
package com.fendator.medplat_shared.interfaces.service;

import java.util.LinkedHashMap;
import java.util.List;

import com.fendator.medplat_shared.dto.QueryDto;

public interface QueryMasterServiceInterface {

    List<LinkedHashMap<String, Object>> executeFormConfiguratorQuery(QueryDto queryDto);
}
