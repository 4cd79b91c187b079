// Stand-in for the host platform's shared module (com.fendator.medplat_shared): runs SQL on the
// program's database inside the caller's transaction.
package com.fendator.medplat_shared.interfaces.service;

import java.util.LinkedHashMap;
import java.util.List;

public interface TableServiceInterface {

    List<LinkedHashMap<String, Object>> execute(String query, LinkedHashMap<String, Object> parameters);

    void executeUpdateQuery(String query, LinkedHashMap<String, Object> parameters);

    List<LinkedHashMap<String, Object>> executeQuery(String query);
}
