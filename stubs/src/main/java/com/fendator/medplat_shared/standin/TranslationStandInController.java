// Stand-in for the public translation server that TranslationSyncServiceImpl calls
// (translation.api.url): no translation engine is at hand, so GET .../translate_a/single answers
// with a plain, deterministic transformation of each sentence of the text, "[" + tl + "] " + sentence,
// one segment a sentence as a translation server gives it: [[["[tl] s1 ", "s1 "], ["[tl] s2", "s2"]]].
// Registered at start by StandInAutoConfiguration.
package com.fendator.medplat_shared.standin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TranslationStandInController {

    @GetMapping("/standin/translate_a/single")
    public List<List<List<String>>> translate(@RequestParam("tl") String tl, @RequestParam("q") String q) {
        // A sentence ends after '.', '!' or '?' and the space that follows
        return List.of(Arrays.stream(q.split("(?<=[.!?] )(?=\\S)"))
                .map(sentence -> List.of("[" + tl + "] " + sentence, sentence))
                .collect(Collectors.toList()));
    }
}
