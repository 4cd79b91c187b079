// Stand-in for the public translation server that TranslationSyncServiceImpl calls
// (translation.api.url): no translation engine is at hand, so GET .../translate_a/single answers
// with a plain, deterministic transformation of the text, "[" + tl + "] " + q, in the shape the
// engine reads (the first element of the first segment): [[["[tl] q", "q"]]]. Registered at start
// by StandInAutoConfiguration.
package com.fendator.medplat_shared.standin;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TranslationStandInController {

    @GetMapping("/standin/translate_a/single")
    public List<List<List<String>>> translate(@RequestParam("tl") String tl, @RequestParam("q") String q) {
        return List.of(List.of(List.of("[" + tl + "] " + q, q)));
    }
}
