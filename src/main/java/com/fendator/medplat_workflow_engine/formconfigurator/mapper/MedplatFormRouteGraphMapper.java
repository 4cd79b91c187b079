/*
 * Clones route rows, each from a source form version to a destination form code, onto a new source
 * version. Both public methods go through copyRoute: one keeps each original's source form code,
 * the other replaces it with the given code. The destination form code is always kept, so copied
 * routes still lead to the same forms.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.mapper;

import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormRouteGraphMaster;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Copies routes to another source version. Every copy gets a new UUID, because saving an entity
 * with an existing UUID would overwrite the original.
 */
public class MedplatFormRouteGraphMapper {

    private MedplatFormRouteGraphMapper() {
    }

    public static List<MedplatFormRouteGraphMaster> createRouteGraphWithNewVersionHistoryUUID(
            List<MedplatFormRouteGraphMaster> routeGraphs, UUID sourceVersionHistoryUUID) {
        List<MedplatFormRouteGraphMaster> copies = new ArrayList<>();
        // A null list gives an empty list, never null.
        if (routeGraphs == null) {
            return copies;
        }
        for (MedplatFormRouteGraphMaster original : routeGraphs) {
            copies.add(copyRoute(original, sourceVersionHistoryUUID, original.getSourceFormCode()));
        }
        return copies;
    }

    public static List<MedplatFormRouteGraphMaster> createRouteGraphWithNewVersionHistoryUUIDAndSourceFormCode(
            List<MedplatFormRouteGraphMaster> routeGraphs, UUID sourceVersionHistoryUUID, String sourceFormCode) {
        List<MedplatFormRouteGraphMaster> copies = new ArrayList<>();
        if (routeGraphs == null) {
            return copies;
        }
        for (MedplatFormRouteGraphMaster original : routeGraphs) {
            // Every copy gets the same sourceFormCode, so routes whose originals had different
            // source forms all end up under this one code.
            copies.add(copyRoute(original, sourceVersionHistoryUUID, sourceFormCode));
        }
        return copies;
    }

    private static MedplatFormRouteGraphMaster copyRoute(MedplatFormRouteGraphMaster original,
                                                         UUID sourceVersionHistoryUUID, String sourceFormCode) {
        MedplatFormRouteGraphMaster copy = new MedplatFormRouteGraphMaster();
        copy.setUuid(UUID.randomUUID());
        copy.setSourceFormCode(sourceFormCode);
        copy.setSourceVersionHistoryUUID(sourceVersionHistoryUUID);
        // Nothing else is copied from the original; only these four fields are set on the copy.
        copy.setDestinationFormCode(original.getDestinationFormCode());
        return copy;
    }
}
