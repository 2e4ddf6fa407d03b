package com.elderex.indoorlocation.obfuscated;

import android.content.Context;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.ILBeacon;
import com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK;
import com.elderex.indoorlocation.implementation.content.resource.Application;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntriesList;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntry;
import com.elderex.indoorlocation.implementation.content.resource.Map;
import com.elderex.indoorlocation.implementation.content.resource.Venue;
import com.elderex.indoorlocation.implementation.map.ElderexMap;
import com.elderex.indoorlocation.implementation.map.ElderexMapApi3;
import com.elderex.indoorlocation.implementation.map.ElderexMapApi4;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Loads and parses stored maps and their beacon look-up tables, and decides from ranged beacons
 * which map the user is on. The static members are stateless; an instance holds the map detection
 * counters of one position provider.
 */
public class MapParser {

    /**
     * Rounds in a row the present candidate map has led the beacon vote.
     */
    public int candidateCount;

    /**
     * Of those rounds, the ones in which a switch to the candidate was allowed. The candidate is
     * returned at CONFIRMATIONS_NEEDED.
     */
    public int confirmationCount;

    private static final int CONFIRMATIONS_NEEDED = 3;
    private static final int VOTING_BEACONS = 4;

    private String candidateUuid;

    public MapParser() {}

    /**
     * Reads and parses the stored map-<uuid>.json. Returns null on any error.
     */
    public static ElderexMap loadMap(Context context, String uuid) {
        try {
            String json = FileStore.readFile(context, "map-" + uuid + ".json", FileStore.SDK_FOLDER);
            return parse(new JSONObject(json), uuid);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses a map JSON as the API 3 map when its navigation graph vertices are objects, else as the
     * API 4 map (vertices as coordinate pairs), and ties it and its beacons to uuid.
     */
    public static ElderexMap parse(JSONObject json, String uuid) throws JSONException {
        Class<? extends ElderexMap> mapClass = ElderexMapApi4.class;
        JSONObject graph = json.optJSONObject("navigation_graph");
        if (graph != null) {
            JSONArray vertices = graph.optJSONArray("vertices");
            if (vertices != null && vertices.length() > 0 && vertices.opt(0) instanceof JSONObject) {
                mapClass = ElderexMapApi3.class;
            }
        }
        ElderexMap map;
        try {
            map = LoganSquare.parse(json.toString(), mapClass);
        } catch (IOException e) {
            throw new JSONException("Cannot parse map " + uuid + ": " + e.getMessage());
        }
        if (map == null) {
            throw new JSONException("Cannot parse map " + uuid + ": not a JSON object");
        }
        map.setUuid(uuid);
        return map;
    }

    /**
     * The entries of beacons-<uuid>.json of every map of the loaded application, in application
     * order. Missing or unreadable files are skipped; never null.
     */
    public static List<BeaconLookUpTableEntry> loadBeaconLookUpTableEntries(Context context) {
        List<BeaconLookUpTableEntry> entries = new ArrayList<>();
        Application application = ElderexIndoorLocationSDK.getApplication();
        if (application == null || application.u_venues == null) {
            return entries;
        }
        for (Venue venue : application.u_venues) {
            if (venue == null || venue.u_maps == null) continue;
            for (Map map : venue.u_maps) {
                if (map == null) continue;
                try {
                    String json = FileStore.readFile(context, "beacons-" + map.uuid + ".json", FileStore.SDK_FOLDER);
                    BeaconLookUpTableEntriesList list = LoganSquare.parse(json, BeaconLookUpTableEntriesList.class);
                    if (list != null && list.beaconLookUpTableEntriesList != null) {
                        for (BeaconLookUpTableEntry entry : list.beaconLookUpTableEntriesList) {
                            if (entry != null) entries.add(entry);
                        }
                    }
                } catch (Exception e) {
                    // missing or bad file: this map has no entries
                }
            }
        }
        return entries;
    }

    /**
     * The map_original_url of the map with this uuid in the loaded application, or null.
     */
    public static String getMapUrl(String uuid) {
        Application application = ElderexIndoorLocationSDK.getApplication();
        if (application == null || application.u_venues == null) {
            return null;
        }
        for (Venue venue : application.u_venues) {
            if (venue == null || venue.u_maps == null) continue;
            for (Map map : venue.u_maps) {
                if (map != null && map.uuid != null && map.uuid.equals(uuid)) {
                    return map.map_original_url;
                }
            }
        }
        return null;
    }

    /**
     * Sorts the beacons in place, strongest RSSI first (equal RSSI keep their order), and returns
     * the same list.
     */
    public static List sortByRssi(List beacons) {
        Collections.sort((List<ILBeacon>) beacons, new Comparator<ILBeacon>() {
            @Override
            public int compare(ILBeacon a, ILBeacon b) {
                return Double.compare(b.getRssi(), a.getRssi());
            }
        });
        return beacons;
    }

    /**
     * Decides the map to switch to, from beacons sorted strongest first. Null keeps the current
     * map; any other uuid makes the provider switch to it.
     *
     * @param sorted               beacons sorted by sortByRssi
     * @param current              map in use, or null
     * @param requested            uuid asked for with setMap, or null/empty when none was
     * @param transitionSwitching  floors switch only in transition zones
     * @param inTransitionZone     the user is in a transition zone
     */
    public String detectMapUuid(List sorted, ElderexMap current, String requested,
                                boolean transitionSwitching, boolean inTransitionZone) {
        String currentUuid = current != null ? current.getUuid() : null;
        // (1) a map asked for with setMap wins over the beacons
        if (requested != null && !requested.isEmpty()) {
            return requested.equals(currentUuid) ? null : requested;
        }
        // (2) vote among the strongest beacons tied to a map
        String candidate = voteMapUuid(sorted);
        if (candidate == null) {
            return null;
        }
        // (3) no map yet: take the candidate at once
        if (current == null) {
            return candidate;
        }
        // (4) the beacons agree with the current map
        if (candidate.equals(currentUuid)) {
            candidateUuid = null;
            candidateCount = 0;
            confirmationCount = 0;
            return null;
        }
        if (!candidate.equals(candidateUuid)) {
            candidateUuid = candidate;
            candidateCount = 0;
            confirmationCount = 0;
        }
        candidateCount++;
        // (5) with transition-zone switching, floors change only inside a transition zone
        if (transitionSwitching && !inTransitionZone) {
            return null;
        }
        // (6) switch once the candidate has been confirmed in enough rounds
        confirmationCount++;
        if (confirmationCount >= CONFIRMATIONS_NEEDED) {
            return candidate;
        }
        return null;
    }

    /**
     * Most frequent map uuid among the first VOTING_BEACONS beacons that have one; a tie goes to
     * the uuid of the stronger beacon. Null when no beacon has a map uuid.
     */
    private static String voteMapUuid(List sorted) {
        HashMap<String, Integer> votes = new HashMap<>();
        // uuids in the order of their strongest beacon, so the first of equal counts wins
        List<String> order = new ArrayList<>();
        int voters = 0;
        for (Object o : sorted) {
            if (voters == VOTING_BEACONS) break;
            String uuid = ((ILBeacon) o).getMapUuid();
            if (uuid == null) continue;
            voters++;
            Integer count = votes.get(uuid);
            if (count == null) {
                order.add(uuid);
                votes.put(uuid, 1);
            } else {
                votes.put(uuid, count + 1);
            }
        }
        String best = null;
        int bestCount = 0;
        for (String uuid : order) {
            int count = votes.get(uuid);
            if (count > bestCount) {
                best = uuid;
                bestCount = count;
            }
        }
        return best;
    }
}
