// Stand-in for the host platform's shared module (com.fendator.medplat_shared): asks a language
// model with a prompt code and names the keys of its answer.
package com.fendator.medplat_shared.interfaces.service;

import java.util.Map;

public interface LLMServiceInterface {

    Map<String, Object> getLLMResponse(String query, String promptCode);

    String getLLMConstantsValue(String key);
}
