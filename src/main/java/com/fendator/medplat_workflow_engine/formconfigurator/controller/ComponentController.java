/*
 * Exposes one POST endpoint that reads a profile query request from the JSON body and passes it
 * unchanged to the component service. The service's map from string keys to boolean results is
 * returned as the response.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.controller;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.ProfileQueryRequestDto;
import com.fendator.medplat_workflow_engine.formconfigurator.service.ComponentService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/medplatform/v2/component")
public class ComponentController {

    /**
     * Spring injects this field after construction, so it is null in an instance created with new.
     */
    @Autowired
    private ComponentService componentService;

    @PostMapping("/chip-queries")
    public Map<String, Boolean> evaluateChipQueries(@RequestBody ProfileQueryRequestDto requestDto) {
        return componentService.evaluateChipQueries(requestDto);
    }
}
