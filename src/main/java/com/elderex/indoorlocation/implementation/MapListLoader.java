/*
 * Rebuilds the manager's map list from the SDK application: each map of each venue is loaded by
 * UUID through MapParser, and maps that load as null are skipped.
 */
package com.elderex.indoorlocation.implementation;

import com.elderex.indoorlocation.implementation.content.resource.Application;
import com.elderex.indoorlocation.implementation.content.resource.Map;
import com.elderex.indoorlocation.implementation.content.resource.Venue;
import com.elderex.indoorlocation.implementation.map.ElderexMap;
import com.elderex.indoorlocation.obfuscated.MapParser;

import java.util.concurrent.CopyOnWriteArrayList;

final class MapListLoader implements Runnable {

	private ElderexIndoorLocationManager manager;

	MapListLoader(ElderexIndoorLocationManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		Application app = ElderexIndoorLocationSDK.getApplication();
		// With no application available, manager.maps is left as it was.
		if (app != null) {
			CopyOnWriteArrayList<ElderexMap> maps = new CopyOnWriteArrayList<>();
			for (Venue venue : app.u_venues) {
				for (Map map : venue.u_maps) {
					ElderexMap elderexMap = MapParser.loadMap(manager.context, map.uuid);
					if (elderexMap != null) maps.add(elderexMap);
				}
			}
			// The finished list replaces manager.maps in a single assignment, so readers see
			// either the old list or the complete new one.
			manager.maps = maps;
		}
	}
}
