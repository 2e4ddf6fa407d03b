package com.elderex.indoorlocation;

/**
 * Interface representing point of interest.
 */
public interface ElderexPoi {

    /**
     * Returns functional type of this poi.
     */
    String getType();

    /**
     * Returns physical position of this poi on the map.
     */
    ElderexPoint getPosition();

    /**
     * Get position changed into latitude-longitude coordinates.
     * Needs to have anchor coordinates set on map otherwise null is returned.
     * @return Geographical coordinates of this poi or null.
     */
    ElderexCoordinates2D getGeographicalPosition();

    /**
     * Returns POI payload containing metadata defined for this POI.
     * @return payload of this POI or null
     */
    ElderexPoiPayload getPayload();

    /**
     * String description of this poi.
     */
    @Override
    String toString();
}
