/*
 * Holds one beacon lookup entry: major and minor numbers, a map_uuid string and an isRectified
 * flag; the mapper's parse calls the no-argument constructor before it fills the fields.
 */
package com.elderex.indoorlocation.implementation.content.resource;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class BeaconLookUpTableEntry {
	
	@JsonField
	public int major;
	
	@JsonField
	public int minor; 
	
	@JsonField
	public String map_uuid; 
	
	@JsonField
	public boolean isRectified;
	
	
	public BeaconLookUpTableEntry(int major, int minor, String map_uuid, boolean isRectified) {
		
		this.major = major;
		this.minor = minor;
		this.map_uuid = map_uuid;
		this.isRectified = isRectified;
		
	}
	
	public BeaconLookUpTableEntry(){}

}
