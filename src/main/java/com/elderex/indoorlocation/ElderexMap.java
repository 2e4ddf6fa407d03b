package com.elderex.indoorlocation;

import java.util.List;

/**
 * Interface representing map
 */
public interface ElderexMap {

    /**
     * Use this method to get proximityUUID code assigned to beacons belonging to this map
     *
     * @return proximity UUID of this map
     */
    String getProximityUUID();

    /**
     * Use this method to get dimensions of this map
     * @return size
     */
    ElderexSize getSize();

    /**
     * Returns list of all beacons on this map.
     * @return beacons
     */
    List<ILBeacon> getBeacons();

    /**
     * Returns list of all zones on this map.
     * @return zones
     */
    List<ElderexZone> getZones();

    /**
     * Returns a zone with given id or null if not found.
     * @param id the zone id
     * @return zone
     */
    ElderexZone getZoneByID(int id);

    /**
     * Returns a zone with given name or null if not found.
     * @param name the zone name
     * @return zone
     */
    ElderexZone getZoneByName(String name);

    /**
     * Returns list of zones with given tag
     * @param tag the tag to match
     * @return zones
     */
    List<ElderexZone> getZonesByTag(String tag);

    /**
     * Returns the navigable point closest to the given position.
     * @return closest navigable point
     */
    ElderexPoint getClosestNavigablePointFromPosition(ElderexPoint position);

    /**
     * Returns the top-left anchor coordinates (lat, lng pair) of this map. This is usually
     * top left corner of this map, unless it contains rotation.
     * @return geo coordinates of this maps top-left corner
     */
    ElderexCoordinates2D getTopLeftAnchorCoordinates();

    /**
     * Returns the bottom-right anchor coordinates (lat, lng pair) of this map. This is usually
     * right bottom corner of this map, unless it contains rotation.
     * @return geo coordinates of this maps bottom-right corner
     */
    ElderexCoordinates2D getBottomRightAnchorCoordinates();

    /**
     * Returns the url of the overlay image.
     * @return url
     */
    String getImageUrl();

    /**
     * Returns all points a user most stand on to go from point1 to point2.
     * Returns empty list if there is no path between 2 given points.
     */
    List<ElderexPoint> getPathForPoints(ElderexPoint point1, ElderexPoint point2);

    /**
     * Get position coordinates changed into latitude-longitude format.
     * Needs to have anchor coordinates set for this map.
     * @param position ElderexPoint
     * @return Geographical coordinates of given position
     */
    ElderexCoordinates2D getGeoCoordinates(ElderexPoint position);

    /**
     * Get position coordinates changed into cartesian (pixels based) format.
     * Needs to have anchor coordinates set for this map.
     *
     * @param coords Geographical coordinates
     * @return Cartesian coordinates of given geographical coordinates
     */
    ElderexPoint getCartesianCoordinates(ElderexCoordinates2D coords);

    /**
     * Returns unique id of this map
     * @return map uuid
     */
    String getUuid();

    /**
     * Returns list of zones for position item
     * Mainly for library use
     *
     * @param position Position to use
     *
     * @return Zones that contain given position.
     */
    List<ElderexZone> getZonesForPosition(ElderexPoint position);

    /**
     * Returns base url of the tiles hosting, without x, y and level specified.
     *
     * @return tiles base url
     */
    String getTilesBaseUrl();

    /**
     * Returns points of interest defined for this map
     * @return pois
     */
    List<ElderexPoi> getPois();

    /**
     * Returns external id level of this map, if defined, or null.
     *
     * @return external id level if defined, or null
     */
    String getExternalLevelId();

    /**
     * Returns the level of this map.
     *
     * @return The level of this map
     */
    int getLevel();
}
