package com.elderex.indoorlocation.implementation.content.resource;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * The GeoTransform class holds a map's projection, offsets and transform.
 */
@JsonObject
public class GeoTransform {

    /**
     * Offsets are always written, as 0 when they were absent from parsed JSON.
     */
    @JsonField
    public int dx;

    @JsonField
    public int dy;

    @JsonField
    public String projection;

    @JsonField
    public Transform transform;

}
