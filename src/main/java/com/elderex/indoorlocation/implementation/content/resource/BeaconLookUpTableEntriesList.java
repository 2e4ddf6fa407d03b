/*
 * Wraps a list of beacon lookup entries under one JSON key, which its mapper reads and writes.
 */
package com.elderex.indoorlocation.implementation.content.resource;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

@JsonObject
public class BeaconLookUpTableEntriesList {
	
	@JsonField
	public List<BeaconLookUpTableEntry> beaconLookUpTableEntriesList;

}
