/*
 * Holds one parsed map level and answers queries on it: zone lookup by id, name, tag or position,
 * beacon matching, navigation paths, and conversion between pixel and geographic coordinates.
 * LoganSquare fills the annotated fields. onJsonParseComplete then records the time and makes sure
 * a beacon list exists. When all anchor values are non-zero, it also builds the coordinate
 * converter and writes geographic positions onto beacons and POIs. The converter, uuid and
 * navigationGraph are state that later calls depend on. setUuid has to run before matching beacons
 * by map id, and navigationGraph has to be set before path or closest-point queries.
 */
package com.elderex.indoorlocation.implementation.map;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.bluelinelabs.logansquare.annotation.OnJsonParseComplete;
import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.ElderexSize;
import com.elderex.indoorlocation.implementation.ILBeacon;
import com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK;
import com.elderex.indoorlocation.implementation.ElderexPoi;
import com.elderex.indoorlocation.implementation.ElderexZone;
import com.elderex.indoorlocation.implementation.content.resource.Application;
import com.elderex.indoorlocation.implementation.content.resource.GeoTransform;
import com.elderex.indoorlocation.implementation.content.resource.Map;
import com.elderex.indoorlocation.implementation.content.resource.Venue;
import com.elderex.indoorlocation.implementation.coordinates.ElderexGeoAnchorPair;
import com.elderex.indoorlocation.obfuscated.AnchorCoordinateConverter;
import com.elderex.indoorlocation.obfuscated.NavigationGraph;
import com.elderex.indoorlocation.obfuscated.TransformHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

@JsonObject
public class ElderexMap implements com.elderex.indoorlocation.ElderexMap {

    public static final String TAG = "ElderexMap";

    /**
     * Not read from the JSON; setUuid sets it, and it is compared with the beacons' map ids and
     * with the uuids of the venue maps.
     */
    private String uuid;
    @JsonField
    public String proximity_UUID;
    @JsonField
	public ElderexSize map_size;
    @JsonField
	public List<ILBeacon> beacons;
    @JsonField(name = "zones_polygons")
	public List<ElderexZone> zones;
    @JsonField(name = "non_walkable_zones")
    public List<ElderexZone> nonWalkableZones;
    /**
     * Has no JsonField annotation, so it is neither parsed nor serialized and stays null until
     * assigned.
     */
    public NavigationGraph navigationGraph;
    @JsonField
	public String map_original_url;
    @JsonField
    public String tiles_url_base;
    @JsonField
    public boolean switchable_to_outdoor;
    /**
     * Set to the moment parsing completed and returned by getTimeStamp.
     */
    private Date timeStamp;
    @JsonField
    public int level;
    @JsonField
    public String ext_level;
    @JsonField
    public ElderexPoi[] pois;

    @JsonField(name = "anchors")
    public ElderexGeoAnchorPair anchorPair;

    /**
     * Built only for rectified maps. While it is null, the geo and distance conversions return
     * null or do nothing.
     */
    private AnchorCoordinateConverter coordinateConverter;


    @OnJsonParseComplete
    void onJsonParseComplete() {
        timeStamp = new Date();
        // A JSON without a beacons array gives an empty beacon list.
        if(beacons == null) {
            beacons = new ArrayList<ILBeacon>();
        }
        // No anchors, or a zero latitude or longitude on any of the four anchor values, means the
        // map is not rectified. The converter stays null, and every geo conversion below then
        // returns null or does nothing.
        if(getAnchors() != null &&
                getAnchors().fromAnchor.coordinates().getLatitude() != 0f &&
                getAnchors().fromAnchor.coordinates().getLongitude() != 0f &&
                getAnchors().toAnchor.coordinates().getLatitude() != 0f &&
                getAnchors().toAnchor.coordinates().getLongitude() != 0f) {
            coordinateConverter = new AnchorCoordinateConverter(getAnchors());
        }
        // Both updates need the converter built just above, so they must come after it; without a
        // converter each returns at once.
        updateBeaconGeoPositions();
        updatePoiGeoPositions();
    }

    @Override
    public List<com.elderex.indoorlocation.ElderexPoi> getPois() {
        // Builds a new list on each call, so a caller can change it without touching the pois
        // array; a null array gives an empty list.
        ArrayList<com.elderex.indoorlocation.ElderexPoi> poiList = new ArrayList<>();
        if(pois != null) {
            Collections.addAll(poiList, pois);
        }

        return poiList;
    }

    public boolean isSwitchableToOutdoor() {
        return switchable_to_outdoor;
    }

    /**
     * Stamps this uuid onto every map beacon, and getBeaconsMatchingMap and copyBeaconData then
     * read it back. beacons must be non-null here, which onJsonParseComplete ensures for parsed
     * maps.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
        for (ILBeacon beacon : beacons) {
			beacon.setMapUuid(this.uuid);
		}
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Date getTimeStamp(){
        return timeStamp;
    }

    @Override
    public String getProximityUUID() {
        return proximity_UUID;
    }

    @Override
    public String getTilesBaseUrl() {
        return tiles_url_base;
    }

    @Override
    public List<com.elderex.indoorlocation.ILBeacon> getBeacons() {
        // Returns a copy, as getZones does, so the internal list cannot be changed through the
        // result.
        if(beacons != null) {
            return new ArrayList<com.elderex.indoorlocation.ILBeacon>(beacons);
        }
        else {
            return new ArrayList<com.elderex.indoorlocation.ILBeacon>();
        }
    }

    @Override
    public List<com.elderex.indoorlocation.ElderexZone> getZones() {
        if(zones != null) {
            return new ArrayList<com.elderex.indoorlocation.ElderexZone>(zones);
        }
        else
        {
            return new ArrayList<com.elderex.indoorlocation.ElderexZone>();
        }
    }

    @Override
    public ElderexSize getSize() {
        return map_size;
    }

    @Override
    public String getImageUrl() {
        return map_original_url;
    }

    @Override
    public com.elderex.indoorlocation.ElderexZone getZoneByID(int zoneID) {
        // Linear scan that returns the first zone with a matching id, or null when none matches or
        // zones is null.
        if(zones != null) {
            for (ElderexZone zone : zones) {
                if(zone.getId() == zoneID)
                    return zone;
            }
        }
        return null;
    }

    @Override
    public com.elderex.indoorlocation.ElderexZone getZoneByName(String zoneName) {
        if(zones != null) {
            for (ElderexZone zone : zones) {
                // Exact, case-sensitive name match; the first match wins.
                if(zone.getName().equals(zoneName))
                    return zone;
            }
        }
        return null;
    }

    @Override
    public List<com.elderex.indoorlocation.ElderexZone> getZonesByTag(String tag) {
        List<com.elderex.indoorlocation.ElderexZone> result = new ArrayList<com.elderex.indoorlocation.ElderexZone>();

        if(zones != null) {
            for (ElderexZone zone : zones) {
                // Each zone whose tags contain the tag is added once, in list order.
                if(zone.getTags().contains(tag))
                    result.add(zone);
            }
        }

        return result;
    }

    @Override
    public ElderexPoint getClosestNavigablePointFromPosition(ElderexPoint position) {
        // navigationGraph must be set; the search itself is left to the graph.
        return navigationGraph.getClosestVerticePosition(position);
    }

    public NavigationGraph getNavigationGraph(){
        return navigationGraph;
    }

    /**
     * Bubble sort by distance from position, ascending. Only strictly greater pairs swap, so zones
     * at equal distances keep their list order. Distances are recomputed at each comparison.
     * Example: distances 5, 2, 7 become 2, 5, 7 in the first pass, which leaves 7 at the end.
     */
    private ArrayList sortZonesByDistance(ElderexPoint position) {
        if(position == null || zones == null)
            return new ArrayList<>();

        ArrayList sorted = new ArrayList(zones);

        for (int i = 0; i < sorted.size()-1; i++) {
            for (int j = 1; j < sorted.size() - i; j++) {
                if(((ElderexZone) sorted.get(j-1)).getDistanceToPoint(position) >
                        ((ElderexZone) sorted.get(j)).getDistanceToPoint(position)) {
                    ElderexZone zone = (ElderexZone) sorted.get(j-1);
                    sorted.set(j-1, sorted.get(j));
                    sorted.set(j, zone);
                }
            }
        }

        return sorted;
    }

    /**
     * Walks the zones nearest first and returns the first one that does not contain position.
     * Returns null when every zone contains it, when there are no zones, or when position is null.
     */
    public ElderexZone closestZone(ElderexPoint position) {
        if(zones != null && zones.size() > 0 && position != null) {
            for (Object sortedZoneObj : sortZonesByDistance(position)) {
                ElderexZone zone = (ElderexZone) sortedZoneObj;
                if(!zone.isInsideZone(position))
                    return zone;
            }
        }

        return null;
    }

    /**
     * Get map's anchors.
     *
     * @return Anchors
     */
    public ElderexGeoAnchorPair getAnchors() {
        return anchorPair;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public ElderexCoordinates2D getTopLeftAnchorCoordinates() {
        // The from anchor gives the top-left corner and the to anchor the bottom-right, each
        // converted with toDeg.
        if(anchorPair != null)
            return anchorPair.fromAnchor.coordinates().toDeg();
        else
            return null;
    }

    @Override
    public ElderexCoordinates2D getBottomRightAnchorCoordinates() {
        if(anchorPair != null)
            return anchorPair.toAnchor.coordinates().toDeg();
        else
            return null;
    }

    @Override
    public List<ElderexPoint> getPathForPoints(ElderexPoint fromPosition, ElderexPoint toPosition) {
        // Returns null until the graph reports it is fully ready, so callers must handle null as
        // well as a path.
        if (navigationGraph.isGraphFullyReady()) {
            return navigationGraph.path(fromPosition, toPosition);
        }
        return null;
    }

    private void updatePoiGeoPositions() {
        if(coordinateConverter == null || this.pois == null) {
            // no POIs or no map rectification for geographical position calculation
            return;
        }

        // Runs once, at parse time, so a POI whose position changes later keeps its earlier
        // geographic position.
        for(ElderexPoi poi : this.pois) {
            poi.setGeographicalPosition(
                    coordinateConverter.toGeoCoordinates(poi.getPosition()).toDeg());
        }
    }

    private void updateBeaconGeoPositions() {
        if(coordinateConverter == null) {
            // no map rectification for geographical position calculation
            return;
        }

        // beacons is non-null here because onJsonParseComplete creates it before calling this
        // method.
        for(ILBeacon beacon : beacons) {
            beacon.setGeographicalPosition(
                    coordinateConverter.toGeoCoordinates(beacon.getPosition()).toDeg());
        }
    }

    @Override
    public ElderexCoordinates2D getGeoCoordinates(ElderexPoint cartesianCoordinates) {
        if(coordinateConverter == null || cartesianCoordinates == null) {
            // no map rectification for geographical position calculation
            return null;
        }

        // Returns the converter's result as it is, without the toDeg step that the beacon and POI
        // updates apply.
        return coordinateConverter.toGeoCoordinates(cartesianCoordinates);
    }

    @Override
    public ElderexPoint getCartesianCoordinates(ElderexCoordinates2D geoCoordinates) {
        if(coordinateConverter == null || geoCoordinates == null) {
            // no map rectification
            return null;
        }

        // Reverses the converter's forward mapping. The geographic point and the converter origin
        // are both projected. Their x difference and their y difference (origin minus point) are
        // each multiplied by the scale factor at the origin's projected y and by the squared
        // length of the matching axis, which gives dx and dy.
        AnchorCoordinateConverter converter = coordinateConverter;
        ElderexPoint projectedPoint = AnchorCoordinateConverter.project(geoCoordinates.toRadians());
        double scale = AnchorCoordinateConverter.scaleFactor(AnchorCoordinateConverter.project(converter.originCoordinates).y);
        ElderexPoint projectedOrigin = AnchorCoordinateConverter.project(converter.originCoordinates);
        double dx = (projectedPoint.x - projectedOrigin.x) * scale * AnchorCoordinateConverter.dot(converter.xAxis, converter.xAxis);
        double dy = (-projectedPoint.y + projectedOrigin.y) * scale * AnchorCoordinateConverter.dot(converter.yAxis, converter.yAxis);
        // solve the 2x2 linear system spanned by both map axes for the pixel offsets
        double pixelY = (converter.xAxis.x * dy - dx * converter.yAxis.x)
                / (converter.xAxis.x * converter.yAxis.y - converter.xAxis.y * converter.yAxis.x);
        // pixelX comes from putting pixelY back into the x equation, so xAxis.x must be non-zero.
        double pixelX = (dx - pixelY * converter.xAxis.y) / converter.xAxis.x;
        // The pixel origin is added back, and the y sum is divided by yScale.
        return new ElderexPoint(pixelX + converter.pixelOrigin.x,
                (pixelY + converter.pixelOrigin.y) / AnchorCoordinateConverter.yScale);
    }

    /**
     * Finds this map among the SDK application's venue maps by uuid, then applies that map's geo
     * transform as an affine formula. Example: x0 10, x_res 2, x_skew 0 and point (3, 4) give x =
     * 10 + 3 × 2 = 16. The coordinates are built with y first. Returns null when there is no
     * application, no matching map or no transform.
     */
    public ElderexCoordinates2D geoCoordinatesFromGeoTransform(ElderexPoint cartesianCoordinates) {
        Map currentLevelMap = null;

        boolean mapFound = false;
        Application application = ElderexIndoorLocationSDK.getApplication();
        if(application != null) {
            for(Venue venue : application.u_venues) {
                for(Map map : venue.u_maps) {
                    // The first matching map wins, and mapFound lets the outer loop stop as well.
                    if(map != null && map.uuid.equals(uuid)) {
                        currentLevelMap = map;
                        mapFound = true;
                        break;
                    }
                }
                if(mapFound)
                    break;
            }
        }

        GeoTransform geoTransform = currentLevelMap == null ? null : currentLevelMap.geo_transform;
        if(geoTransform != null && geoTransform.transform != null) {
            TransformHolder holder = new TransformHolder(geoTransform.transform);

            double x = holder.transform.x0 + cartesianCoordinates.x * holder.transform.x_res + cartesianCoordinates.y * holder.transform.x_skew;
            double y = holder.transform.y0 + cartesianCoordinates.y * holder.transform.y_res + cartesianCoordinates.x * holder.transform.x_skew;

            return new ElderexCoordinates2D(y, x, false);

        } else {
            return null;
        }
    }

    /**
     * Divides by pixelsPerMeter: 200 pixels at 50 pixels per meter gives 4 meters. The argument is
     * unboxed, so it must be non-null.
     */
    public Double convertPixelDistanceToMeters(Double pixelDistance) {
        if(coordinateConverter != null) {
            return pixelDistance / coordinateConverter.pixelsPerMeter;
        } else {
            return null;
        }
    }

    /**
     * Reverse of convertPixelDistanceToMeters: 4 meters at 50 pixels per meter gives 200 pixels.
     */
    public Double convertMetersDistanceToPixels(Double metersDistance) {
        if(coordinateConverter != null) {
            return metersDistance * coordinateConverter.pixelsPerMeter;
        } else {
            return null;
        }
    }

    /**
     * Copies map data from the first map beacon with the same identity into toFill, which is
     * returned either way. When isRotatingAdvertisement is true only major is compared; otherwise
     * major and minor must both match.
     */
    public ILBeacon tryToFillBeaconWithMapDataIfMatching(ILBeacon toFill){
    	for(ILBeacon other : beacons){
    		if(ElderexIndoorLocationSDK.isRotatingAdvertisement()){
    			if(toFill.getMajor() == other.getMajor()){
    				copyBeaconData(other, toFill);
    				break;
    			}
    		} else {
                if(toFill.getMajor() == other.getMajor() && toFill.getMinor() == other.getMinor()){
                    copyBeaconData(other, toFill);
                    break;
                }
    		}
    	}
        return toFill;
    }

	/**
	 * Carries map id, geographical position, major, minor and position from donor into receiver.
	 */
	private static void copyBeaconData(ILBeacon donor, ILBeacon receiver) {
		donor.weight = receiver.weight;
		receiver.setMapUuid(donor.getMapUuid());
		receiver.setGeographicalPosition(donor.getGeographicalPosition());
		receiver.setMajor(donor.getMajor());
        receiver.setMinor(donor.getMinor());
		receiver.setPosition(donor.getPosition());
	}

    /**
     * Keeps beacons whose map id equals this uuid ignoring case and that have a position; it is
     * synchronized on this map.
     */
    public synchronized List<ILBeacon> getBeaconsMatchingMap(List<ILBeacon> theOtherBeacons){
    	List<ILBeacon> beaconsMatchingCurrentMap = new ArrayList<ILBeacon>();
        for(ILBeacon beacon : theOtherBeacons){
            if(beacon.getMapUuid() != null && beacon.getMapUuid().equalsIgnoreCase(uuid) && beacon.getPosition() != null)
                beaconsMatchingCurrentMap.add(beacon);
        }
		return beaconsMatchingCurrentMap;
	}

    /**
     * True only when there are anchors and all four anchor coordinates are non-zero, which is the
     * same test that decides whether the converter is built.
     */
    public boolean isRectified() {
        // Must stay the same test as the one in onJsonParseComplete; otherwise isRectified could
        // report true while the conversions still return null.
        boolean notRectified = getAnchors() == null ||
                getAnchors().fromAnchor.coordinates().getLatitude() == 0f ||
                getAnchors().fromAnchor.coordinates().getLongitude() == 0f ||
                getAnchors().toAnchor.coordinates().getLatitude() == 0f ||
                getAnchors().toAnchor.coordinates().getLongitude() == 0f;
        return !notRectified;
    }

    @Override
    public List<com.elderex.indoorlocation.ElderexZone> getZonesForPosition(ElderexPoint position) {
        // Keeps the zones that contain position, nearest first, since the sorted order carries
        // over; empty for a null position or no zones.
        List<com.elderex.indoorlocation.ElderexZone> zones = new ArrayList<>();

        if(position != null) {
            for (Object sortedZoneObj : sortZonesByDistance(position)) {
                ElderexZone zone = (ElderexZone) sortedZoneObj;
                if(zone.isInsideZone(position))
                    zones.add(zone);
            }
        }

        return zones;
    }

    public boolean isInsideNonWalkableZone(ElderexPoint position){
        // nonWalkableZones must be non-null here, and parsing leaves it null when the JSON has no
        // such array.
        for (ElderexZone area : this.nonWalkableZones) {
            if(area.isInsideZone(position))
                return true;
        }
        return false;
    }

    public ElderexPoint movePointOutsideNonWalkableZones(ElderexPoint position){
        // The first zone that contains position decides the result; a point inside none of them
        // comes back unchanged.
        for (ElderexZone area : this.nonWalkableZones) {
            if(area.isInsideZone(position)){
                return area.getClosestPointOutsideZone(position);
            }
        }

        return position;
    }

    @Override
    public String getExternalLevelId() {
        return ext_level;
    }

    @Override
    public String toString() {
        try {
            // Gives the JSON form through the generated mapper, or null if writing fails.
            return LoganSquare.serialize(this);
        } catch (IOException e) {
            return null;
        }
    }
}
