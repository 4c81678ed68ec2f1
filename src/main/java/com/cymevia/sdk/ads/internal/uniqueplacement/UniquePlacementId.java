package com.cymevia.sdk.ads.internal.uniqueplacement;

import java.util.UUID;

/**
 * An id made for one placement, unique among all instances.
 */
public class UniquePlacementId {

    /**
     * Random per instance and fixed at construction, so getId never changes.
     */
    private final String mId = UUID.randomUUID().toString();

    public String getId() {
        return mId;
    }
}
