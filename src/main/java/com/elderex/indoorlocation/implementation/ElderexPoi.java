/*
 * A point of interest holding a type string, a payload, a plan position and optional geographic
 * coordinates, read through the public POI interface. LoganSquare fills the annotated fields when
 * parsing, and toString renders the POI as JSON.
 */
package com.elderex.indoorlocation.implementation;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoiPayload;
import com.elderex.indoorlocation.ElderexPoint;

import java.io.IOException;

@JsonObject
public class ElderexPoi implements com.elderex.indoorlocation.ElderexPoi {
    public static final String TAG = ElderexPoi.class.getCanonicalName();

    @JsonField
    String type;

    @JsonField
    ElderexPoiPayload payload;

    @JsonField
    ElderexPoint position;

    /**
     * Private, unlike the other fields, so the mapper sets it through setGeographicalPosition.
     */
    @JsonField
    private ElderexCoordinates2D geographicalPosition;

    /**
     * The mapper creates an empty POI with this constructor before filling its fields.
     */
    public ElderexPoi(){}

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public ElderexPoint getPosition() {
        return this.position;
    }

    @Override
    public ElderexCoordinates2D getGeographicalPosition() {
        return this.geographicalPosition;
    }

    @Override
    public ElderexPoiPayload getPayload() {
        return payload;
    }

    /**
     * Returns "{}" when serialization throws IOException, so the exception never reaches the
     * caller.
     */
    @Override
    public String toString() {
        try {
            return LoganSquare.serialize(this);
        } catch (IOException ex) {
            return "{}";
        }
    }
    public void setGeographicalPosition(ElderexCoordinates2D geoPos) {
        this.geographicalPosition = geoPos;
    }
}
