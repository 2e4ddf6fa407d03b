/*
 * Builds indoor-map JSON from small string helpers and parses it with MapParser. Each parsed map
 * is polled until its navigation graph is ready, then the tests query it: zones, shortest paths,
 * pushing points out of non-walkable zones, anchor-based pixel/geo conversion, save-and-reparse
 * round trips and beacon copies. One test instead loads the demo namespace through TestSupport and
 * waits for the manager to expose map "m1". Points produced on the grid are compared exactly, and
 * geographic conversions are compared within a tolerance through the near helpers.
 */
package com.elderex.indoorlocation;

import static org.junit.Assert.*;

import com.elderex.indoorlocation.implementation.map.ElderexMapApi3;
import com.elderex.indoorlocation.implementation.map.ElderexMapApi4;
import com.elderex.indoorlocation.obfuscated.GeoMath;
import com.elderex.indoorlocation.obfuscated.MapParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Map queries and the rules they rest on: zones, paths (A*), coordinates, saved maps. */
@RunWith(RobolectricTestRunner.class)
public class MapModelTest {

    /**
     * Pixel (0,0) sits at the top-left lat/lon and (954,778.5) at the bottom-right one, so moving
     * down in pixels lowers latitude and moving right raises longitude.
     */
    private static final String ANCHORS = "{\"topLeft\":{\"lat\":52.23,\"lon\":21.01,\"x\":0,\"y\":0},"
            + "\"bottomRight\":{\"lat\":52.2293,\"lon\":21.0114,\"x\":954.0,\"y\":778.5}}";

    // The same place twice. Shortest v0 -> v5 is v0 v1 v3 v4 v5; on the way v3 gets a lower cost
    // while queued, so an A* that does not re-queue it returns v0 v2 v4 v5. v6-v7 is
    // a separate piece. The API 3 weights are not the lengths (paths use lengths) and one edge
    // names no vertex (the builder skips it, else the graph never gets ready).
    private static final String GRAPH4 = "{\"vertices\":[[300,700],[0,1000],[700,0],[500,600],[500,500],"
            + "[1000,400],[1000,1000],[1000,900]],\"edges\":[[0,1],[0,2],[1,3],[2,3],[2,4],[3,4],[4,5],[6,7]]}";
    /**
     * Vertices are named v0..v7 and edges refer to them by name. The 9000 weights on v0-v1 and
     * v1-v3 would steer a weight-driven search away from the expected route, so these edges show
     * that lengths decide.
     */
    private static final String GRAPH3 = "{\"vertices\":[{\"name\":\"v0\",\"x\":300,\"y\":700},"
            + "{\"name\":\"v1\",\"x\":0,\"y\":1000},{\"name\":\"v2\",\"x\":700,\"y\":0},{\"name\":\"v3\",\"x\":500,\"y\":600},"
            + "{\"name\":\"v4\",\"x\":500,\"y\":500},{\"name\":\"v5\",\"x\":1000,\"y\":400},"
            + "{\"name\":\"v6\",\"x\":1000,\"y\":1000},{\"name\":\"v7\",\"x\":1000,\"y\":900}],\"edges\":["
            + e3("v0", "v1", 9000) + "," + e3("v0", "v2", 1) + "," + e3("v1", "v3", 9000) + "," + e3("v2", "v3", 1) + ","
            + e3("v2", "v4", 1) + "," + e3("v3", "v4", 1) + "," + e3("v4", "v5", 1) + "," + e3("v6", "v7", 1) + ","
            + e3("v0", "nowhere", 1) + "]}";

    /**
     * Writes one API 3 edge object; the weight is a double, so 9000 is written as 9000.0.
     */
    private static String e3(String a, String b, double w) {
        return "{\"v1_id\":\"" + a + "\",\"v2_id\":\"" + b + "\",\"weight\":" + w + "}";
    }

    /**
     * The map is always 1000 x 1000, with one beacon (major 300, minor 1, at 500,500, calibration
     * -59) and one exit POI at (700,200). The graph, zone and anchor arguments are spliced in as
     * raw JSON text.
     */
    private static String map(String graph, String zones, String nonWalkable, String anchors) {
        return "{\"proximity_UUID\":\"f7826da6-4fa2-4e98-8024-bc5b71e0893e\",\"level\":2,\"ext_level\":\"L2\","
                + "\"tiles_url_base\":\"http://t/\",\"map_original_url\":\"http://o/x.png\",\"switchable_to_outdoor\":true,"
                + "\"map_size\":{\"width\":1000,\"height\":1000},\"anchors\":" + anchors + ","
                + "\"beacons\":[{\"major\":300,\"minor\":1,\"pos_x\":500,\"pos_y\":500,\"calibration\":-59}],"
                + "\"zones_polygons\":" + zones + ",\"non_walkable_zones\":" + nonWalkable + ",\"navigation_graph\":" + graph
                + ",\"pois\":[{\"type\":\"exit\",\"position\":{\"x\":700,\"y\":200},\"payload\":{\"id\":3,\"name\":\"Exit\"}}]}";
    }

    /**
     * xy holds flattened x,y pairs, so an odd count would read past the array at xy[i + 1]. A null
     * name or tags leaves that key out entirely rather than writing null.
     */
    private static String zone(int id, String name, String tags, double... xy) {
        StringBuilder c = new StringBuilder();
        // A comma goes before every pair except the first.
        for (int i = 0; i < xy.length; i += 2) c.append(i == 0 ? "" : ",").append("[").append(xy[i]).append(",").append(xy[i + 1]).append("]");
        return "{\"id\":" + id + (name == null ? "" : ",\"name\":\"" + name + "\"") + (tags == null ? "" : ",\"tags\":" + tags)
                + ",\"color\":\"#FF8800\",\"shape\":{\"type\":\"polygon\",\"coordinates\":[" + c + "]}}";
    }

    /**
     * The uuid is handed to MapParser, and the map is returned only after its graph is ready.
     */
    private static com.elderex.indoorlocation.implementation.map.ElderexMap parse(String json, String uuid) throws Exception {
        return ready(MapParser.parse(new JSONObject(json), uuid));
    }

    /**
     * Polls every 5 ms; assertTrue fails the test once 5 s pass without the graph becoming ready.
     * The same map instance is returned.
     */
    private static com.elderex.indoorlocation.implementation.map.ElderexMap ready(
            com.elderex.indoorlocation.implementation.map.ElderexMap m) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!m.getNavigationGraph().isGraphFullyReady()) {
            assertTrue("navigation graph never became ready", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        return m;
    }

    private static ElderexPoint p(double x, double y) {
        return new ElderexPoint(x, y);
    }

    private static void near(ElderexPoint expected, ElderexPoint actual, double tol) {
        assertEquals("x of " + actual, expected.x, actual.x, tol);
        assertEquals("y of " + actual, expected.y, actual.y, tol);
    }

    /**
     * The actual value is converted with toDeg before comparing, so expected values are given in
     * degrees.
     */
    private static void near(double lat, double lon, ElderexCoordinates2D actual, double tol) {
        ElderexCoordinates2D deg = actual.toDeg();
        assertEquals("lat of " + deg, lat, deg.getLatitude(), tol);
        assertEquals("lon of " + deg, lon, deg.getLongitude(), tol);
    }

    /**
     * Keeps list order, so assertions on the result also check how zones are ordered.
     */
    private static List<Integer> ids(List<ElderexZone> zones) {
        List<Integer> ids = new ArrayList<>();
        for (ElderexZone z : zones) ids.add(z.getId());
        return ids;
    }

    /** Map queries as an app runs them: the demo namespace loaded, the map taken from the manager, queries. */
    @Test
    public void mapQueriesOnTheStoredDemoMap() throws Exception {
        ElderexIndoorLocationManager manager = TestSupport.loadDemo().getIndoorLocationManager();
        AtomicReference<ElderexMap> found = new AtomicReference<>();
        TestSupport.idleUntil(() -> {
            try {
                found.set(manager.getMapWithUuid("m1"));
            } catch (NullPointerException e) {
                // the maps are not loaded yet
            }
            return found.get() != null;
        }, 20000);
        // The cast is needed because ready accepts the implementation map type.
        ElderexMap map = ready((com.elderex.indoorlocation.implementation.map.ElderexMap) found.get());
        assertTrue(map instanceof ElderexMapApi4);
        assertNull(manager.getMapWithUuid("missing"));

        assertEquals("Ground shop", map.getZoneByID(2).getName());
        assertEquals(1, map.getZoneByName("Ground hall").getId());
        assertNull(map.getZoneByID(9));
        assertEquals(Arrays.asList(2), ids(map.getZonesByTag("shop")));
        // (600,100) falls only in the shop zone; (600,600) falls in no zone, giving an empty list.
        assertEquals(Arrays.asList(2), ids(map.getZonesForPosition(p(600, 100))));
        assertEquals(Arrays.asList(), ids(map.getZonesForPosition(p(600, 600))));

        assertEquals(p(500, 450), map.getClosestNavigablePointFromPosition(p(520, 400)));
        // The path keeps the requested start (120,90) but ends on the graph point (500,450) rather
        // than at the requested end (510,460).
        assertEquals(Arrays.asList(p(120, 90), p(100, 100), p(500, 100), p(500, 450)),
                map.getPathForPoints(p(120, 90), p(510, 460)));

        near(52.23, 21.01, map.getGeoCoordinates(p(0, 0)), 1e-9);
        near(52.2293, 21.0114, map.getGeoCoordinates(p(954, 778.5)), 1e-9);
        // Pixel (954,0) takes the top-left latitude and the bottom-right longitude, so x drives
        // only longitude and y only latitude.
        near(52.23, 21.0114, map.getGeoCoordinates(p(954, 0)), 1e-6);   // not mirrored
        near(52.23, 21.01, map.getTopLeftAnchorCoordinates(), 1e-12);
        near(p(954, 778.5), map.getCartesianCoordinates(new ElderexCoordinates2D(52.2293, 21.0114, false)), 1e-6);
        // Converting pixels to geo and back must give the original point.
        near(p(333, 444), map.getCartesianCoordinates(map.getGeoCoordinates(p(333, 444))), 1e-6);

        // The demo map holds four beacons, and each carries the uuid of the map it came from.
        assertEquals(4, map.getBeacons().size());
        for (ILBeacon b : map.getBeacons()) {
            assertEquals("m1", b.getMapUuid());
        }
    }

    /** isInsideZone (even-odd) and getDistanceToPoint (boundary distance orders nested zones first). */
    @Test
    public void zonesForPosition_evenOddRuleOnAConcaveZone_nestedZoneFirst() throws Exception {
        String outer = zone(1, "Outer", "[\"a\"]", 0, 0, 1000, 0, 1000, 1000, 0, 1000);
        // The U has arms at x 100-200 and 300-400 and a base at y 100-200. The notch x 200-300, y
        // 200-400 lies outside it.
        String u = zone(2, "U", null, 100, 100, 400, 100, 400, 400, 300, 400, 300, 200, 200, 200, 200, 400, 100, 400);
        ElderexMap map = parse(map(GRAPH4, "[" + outer + "," + u + "]", "[]", ANCHORS), "z");
        assertEquals(Arrays.asList(1), ids(map.getZonesForPosition(p(250, 300))));    // in the notch of the U
        // (150,300) is 50 px from the U's edge and 150 px from the outer square's edge, so the U
        // comes first.
        assertEquals(Arrays.asList(2, 1), ids(map.getZonesForPosition(p(150, 300)))); // in an arm
        assertEquals(Arrays.asList(2, 1), ids(map.getZonesForPosition(p(150, 200)))); // ray through two corners
        assertEquals(Arrays.asList(), ids(map.getZonesForPosition(p(1100, 500))));
        assertEquals(Arrays.asList(1), ids(map.getZonesByTag("a")));                  // the U has no tags
    }

    /** getClosestPointOutsideZone through Map.movePointOutsideNonWalkableZones. */
    @Test
    public void movePointOutsideNonWalkableZones() throws Exception {
        // A plain box covering x 200-400, y 500-700.
        String box = zone(100, null, null, 200, 500, 400, 500, 400, 700, 200, 700);
        // A box over x 600-800, y 500-700 with a 0.5 px slit at x 699.75-700.25, open from y 600
        // to the bottom edge, splitting the lower part into two halves.
        String slit = zone(101, null, null, 600, 500, 800, 500, 800, 700, 700.25, 700, 700.25, 600, 699.75, 600, 699.75, 700, 600, 700);
        com.elderex.indoorlocation.implementation.map.ElderexMap map = parse(map(GRAPH4, "[]", "[" + box + "," + slit + "]", ANCHORS), "nw");
        // (210,600) is 10 px from the edge x=200 and is pushed 1 px beyond it.
        assertEquals(p(199, 600), map.movePointOutsideNonWalkableZones(p(210, 600)));   // 1 px past the nearest edge
        ElderexPoint free = p(450, 600);
        // A point outside every zone comes back as the same instance.
        assertSame(free, map.movePointOutsideNonWalkableZones(free));
        // 1 px past the slit lands in the other half: the push doubles until outside
        assertEquals(p(827.75, 650), map.movePointOutsideNonWalkableZones(p(699.5, 650)));
        ElderexPoint onEdge = map.movePointOutsideNonWalkableZones(p(200, 600));         // no direction to push in
        // Only asks for a finite point that lies outside every non-walkable zone.
        assertFalse(onEdge.toString(), Double.isNaN(onEdge.x) || Double.isNaN(onEdge.y) || map.isInsideNonWalkableZone(onEdge));
    }

    /** Path (A* that re-queues a cheaper vertex), both graph formats of one place. */
    @Test
    public void shortestPath_sameOnApi3AndApi4Graphs() throws Exception {
        ElderexMap api4 = parse(map(GRAPH4, "[]", "[]", ANCHORS), "g4");
        ElderexMap api3 = parse(map(GRAPH3, "[]", "[]", ANCHORS), "g3");
        // The vertex-array graph format yields an API 4 map and the named-vertex format an API 3
        // map.
        assertTrue(api4 instanceof ElderexMapApi4);
        assertTrue(api3 instanceof ElderexMapApi3);
        for (ElderexMap map : Arrays.asList(api4, api3)) {
            // By length the route is about 424.3+640.3+100+509.9=1674.5. The v0 v2 v4 v5
            // alternative is about 806.2+538.5+509.9=1854.6.
            List<ElderexPoint> route = Arrays.asList(p(300, 700), p(0, 1000), p(500, 600), p(500, 500), p(1000, 400));
            // The end (990,410) snaps to v5 (1000,400), and the requested end is not appended.
            assertEquals(route, map.getPathForPoints(p(300, 700), p(990, 410)));  // start is a vertex: not repeated
            List<ElderexPoint> fromAside = new ArrayList<>(route);
            fromAside.add(0, p(310, 690));
            // A start off the graph is kept as the first point, ahead of the graph route.
            assertEquals(fromAside, map.getPathForPoints(p(310, 690), p(1000, 400)));
            List<ElderexPoint> back = new ArrayList<>(route);
            Collections.reverse(back);
            assertEquals(back, map.getPathForPoints(p(1000, 400), p(300, 700)));   // edges go both ways
            // (990,990) snaps to v6, 14.1 px away, which has no edge into the piece holding v0.
            assertNull(map.getPathForPoints(p(300, 700), p(990, 990)));            // other piece of the graph
        }
    }

    /** AnchorCoordinateConverter and Map.getCartesianCoordinates on a rotated map; an unrectified map. */
    @Test
    public void coordinateConversion_rotatedMapAndUnrectifiedMap() throws Exception {
        // 8 px per metre; pixel x points 60 degrees (clockwise from north), pixel y 150 degrees
        ElderexCoordinates2D a = new ElderexCoordinates2D(52.23, 21.01, false);
        // b lies 50 m, or 400 px, at bearing 120°, which is 60° off pixel x and 30° off pixel y.
        // That gives x = 100 + 400·cos 60° = 300 and y = 100 + 400·sin 60° ≈ 446.4.
        ElderexCoordinates2D b = GeoMath.offset(a, 50, Math.toRadians(120)).toDeg();
        ElderexPoint bPixel = p(300, 100 + 400 * Math.sin(Math.toRadians(60)));
        ElderexMap map = parse(map(GRAPH4, "[]", "[]", "{\"topLeft\":{\"lat\":52.23,\"lon\":21.01,\"x\":100,\"y\":100},"
                + "\"bottomRight\":{\"lat\":" + b.getLatitude() + ",\"lon\":" + b.getLongitude()
                + ",\"x\":" + bPixel.x + ",\"y\":" + bPixel.y + "}}"), "rot");
        near(52.23, 21.01, map.getGeoCoordinates(p(100, 100)), 1e-9);
        near(b.getLatitude(), b.getLongitude(), map.getGeoCoordinates(bPixel), 1e-9);
        // 10 m along bearing 60° is 80 px along x only.
        near(p(180, 100), map.getCartesianCoordinates(GeoMath.offset(a, 10, Math.toRadians(60))), 0.02);
        near(p(100, 180), map.getCartesianCoordinates(GeoMath.offset(a, 10, Math.toRadians(150))), 0.02);
        // A point beyond the anchors, here with negative y, still round-trips.
        near(p(900, -50), map.getCartesianCoordinates(map.getGeoCoordinates(p(900, -50))), 1e-6);

        // Only the top-left latitude matches "52.23", because "52.2293" does not contain it. The
        // changed anchors leave the map unable to convert coordinates.
        ElderexMap flat = parse(map(GRAPH4, "[]", "[]", ANCHORS.replace("52.23", "0")), "flat");
        assertNull(flat.getGeoCoordinates(p(1, 1)));
        assertNull(flat.getCartesianCoordinates(a));
        // With no conversion, beacons and POIs report no geographic position.
        assertNull(flat.getBeacons().get(0).getGeographicalPosition());
        assertNull(flat.getPois().get(0).getGeographicalPosition());
    }

    /** A map saved as toString() and parsed again is the same map, for both formats. */
    @Test
    public void mapperRoundTrip_savedMapParsesToTheSameMap() throws Exception {
        String zones = "[" + zone(1, "Hall", "[\"transition\",\"x\"]", 0, 0, 500, 0, 500, 400) + "]";
        String nonWalkable = "[" + zone(100, null, null, 200, 500, 400, 500, 400, 700) + "]";
        for (String graph : Arrays.asList(GRAPH4, GRAPH3)) {
            // The quoted colour is replaced by String.valueOf of 0xFFFF8800, a negative Java int,
            // so the colour field holds a number.
            String json = map(graph, zones, nonWalkable, ANCHORS).replace("\"#FF8800\"", String.valueOf(0xFFFF8800));
            com.elderex.indoorlocation.implementation.map.ElderexMap map = parse(json, "rt");
            String saved = map.toString();
            // Every key of the input must reappear in the saved text; extra keys in the saved text
            // are allowed.
            assertContains("", new JSONObject(json), new JSONObject(saved));
            com.elderex.indoorlocation.implementation.map.ElderexMap again = parse(saved, "rt");
            assertEquals(map.getClass(), again.getClass());
            // Saving the reparsed map must give exactly the same text.
            assertEquals(saved, again.toString());
        }
    }

    /** Maps without anchors or beacons, and zones whose coordinates are missing or have rows without two numbers, load. */
    @Test
    public void mapParse_missingAnchorsBeaconsAndCoordinates() throws Exception {
        String noCoordinates = "{\"id\":5,\"shape\":{\"type\":\"polygon\"}}";
        // The null, string, one-number and null-y rows are dropped, leaving three vertices.
        String badRows = "{\"id\":6,\"shape\":{\"type\":\"polygon\","
                + "\"coordinates\":[[0,0],null,\"x\",[5],[7,null],[1000,0],[1000,1000]]}}";
        JSONObject json = new JSONObject(map(GRAPH4, "[" + noCoordinates + "," + badRows + "]", "[]", ANCHORS));
        json.remove("beacons");
        com.elderex.indoorlocation.implementation.map.ElderexMap noBeacons = parse(json.toString(), "nb");
        // Removing beacons leaves the map rectified, because the anchors are still present.
        assertTrue(noBeacons.isRectified());
        assertEquals(0, noBeacons.getBeacons().size());
        assertEquals(0, noBeacons.getZoneByID(5).getCoordinates().size());
        assertEquals(Arrays.asList(p(0, 0), p(1000, 0), p(1000, 1000)), noBeacons.getZoneByID(6).getCoordinates());
        // (900,100) is below the diagonal of the triangle (0,0),(1000,0),(1000,1000), so it lies
        // inside zone 6.
        assertEquals(Arrays.asList(6), ids(noBeacons.getZonesForPosition(p(900, 100))));
        assertEquals(noBeacons.toString(), parse(noBeacons.toString(), "nb").toString());

        json.remove("anchors");
        com.elderex.indoorlocation.implementation.map.ElderexMap noAnchors = parse(json.toString(), "na");
        assertFalse(noAnchors.isRectified());
        assertNull(noAnchors.getGeoCoordinates(p(1, 1)));
        assertNull(noAnchors.getTopLeftAnchorCoordinates());
    }

    /** A beacon built with coordinates, or copied (with and without a scan reading), keeps its position and calibration in JSON. */
    @Test
    public void beaconCopyAndConstructor_keepPositionAndCalibration() throws Exception {
        // Takes the first parsed beacon from the beacons field directly.
        com.elderex.indoorlocation.implementation.ILBeacon parsed = parse(map(GRAPH4, "[]", "[]", ANCHORS), "b").beacons.get(0);
        com.elderex.indoorlocation.implementation.ILBeacon scanned = new com.elderex.indoorlocation.implementation.ILBeacon(parsed);
        // Attaches a scan reading to the copy, to check that a reading does not change what gets
        // serialized.
        scanned.setUBeacon(new com.elderex.beacon.UBeacon(TestSupport.PROXIMITY_UUID, 300, 1, -60, -70, "00:00:00:00:00:01"));
        for (com.elderex.indoorlocation.implementation.ILBeacon source : Arrays.asList(parsed, scanned)) {
            JSONObject copy = new JSONObject(com.bluelinelabs.logansquare.LoganSquare.serialize(
                    new com.elderex.indoorlocation.implementation.ILBeacon(source)));
            assertEquals(-59, copy.getDouble("calibration"), 0);
            assertEquals(500, copy.getDouble("pos_x"), 0);
            assertEquals(500, copy.getDouble("pos_y"), 0);
        }
        JSONObject built = new JSONObject(com.bluelinelabs.logansquare.LoganSquare.serialize(
                new com.elderex.indoorlocation.implementation.ILBeacon(7, 8, 30, 40, -61)));
        assertEquals(30, built.getDouble("pos_x"), 0);
        assertEquals(40, built.getDouble("pos_y"), 0);
    }

    /** Every key and value of expected is in actual (numbers compared as numbers). */
    private static void assertContains(String path, Object expected, Object actual) {
        // Recurses over objects key by key; a key absent from actual gives opt null, which fails
        // the instanceof check.
        if (expected instanceof JSONObject) {
            assertTrue(path + " is not an object", actual instanceof JSONObject);
            for (Iterator<String> it = ((JSONObject) expected).keys(); it.hasNext(); ) {
                String key = it.next();
                assertContains(path + "/" + key, ((JSONObject) expected).opt(key), ((JSONObject) actual).opt(key));
            }
        } else if (expected instanceof JSONArray) {
            assertTrue(path + " is not an array", actual instanceof JSONArray);
            // Arrays must match in length exactly, unlike objects, which may carry extra keys.
            assertEquals(path + " length", ((JSONArray) expected).length(), ((JSONArray) actual).length());
            for (int i = 0; i < ((JSONArray) expected).length(); i++) {
                assertContains(path + "[" + i + "]", ((JSONArray) expected).opt(i), ((JSONArray) actual).opt(i));
            }
        } else if (expected instanceof Number) {
            assertTrue(path + " is " + actual, actual instanceof Number);
            // Both sides are compared as doubles, so 500 and 500.0 count as equal.
            assertEquals(path, ((Number) expected).doubleValue(), ((Number) actual).doubleValue(), 0);
        } else {
            // Strings, booleans and JSON null fall through to plain equals.
            assertEquals(path, expected, actual);
        }
    }
}
