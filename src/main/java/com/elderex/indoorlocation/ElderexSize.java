package com.elderex.indoorlocation;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Class representing dimensions of a map in pixels.
 */
@JsonObject
public class ElderexSize {

    @JsonField
    public double width;

    @JsonField
    public double height;

    public ElderexSize() {}

    /**
     * Returns width of the map
     * @return width
     */
    public double getWidth() {
        return width;
    }

    /**
     * Returns height of the map
     * @return height
     */
    public double getHeight() {
        return height;
    }
}
