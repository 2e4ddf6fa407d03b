package com.elderex.indoorlocation.implementation.coordinates;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Two anchors stored under the JSON keys topLeft and bottomRight, although the fields are named
 * fromAnchor and toAnchor.
 */
@JsonObject
public class ElderexGeoAnchorPair {
    @JsonField(name = "topLeft")
    public ElderexGeoAnchor fromAnchor;
    @JsonField(name = "bottomRight")
    public ElderexGeoAnchor toAnchor;

    public ElderexGeoAnchorPair() {

    }

    /**
     * Elderex Geo Anchor Pair model
     *
     * @param topLeft top left corner anchor
     * @param bottomRight bottom right corner anchor
     */
    public ElderexGeoAnchorPair(ElderexGeoAnchor topLeft, ElderexGeoAnchor bottomRight) {
        this.fromAnchor = topLeft;
        this.toAnchor = bottomRight;
    }

    /**
     * top left corner anchor
     *
     * @return top left corner anchor
     */
    public ElderexGeoAnchor fromAnchor() {
        return fromAnchor;
    }

    /**
     * bottom right corner anchor
     *
     * @return bottom right corner anchor
     */
    public ElderexGeoAnchor toAnchor() {
        return toAnchor;
    }

    /**
     * Requires both anchors to be non-null, and each of them printable.
     */
    @Override
    public String toString() {
        return "from: " + fromAnchor.toString() + "\n" +
               " to: " + toAnchor.toString();
    }
}
