/*
 * Holds a shape's type and coordinate rows for JSON, plus points and x and y arrays that only the
 * mapper's parse fills; the second constructor sets only type and points.
 */
package com.elderex.indoorlocation.implementation;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.elderex.indoorlocation.ElderexPoint;

import java.util.List;

@JsonObject
public class ElderexShape {

	@JsonField
	public List<Double[]> coordinates;

	@JsonField
	public String type;

	List<ElderexPoint> points;


	double[] xCoordinates;
	
	double[] yCoordinates;
	
	public ElderexShape(){
		
	}
	
	public ElderexShape(String type, List<ElderexPoint> points){
		this.type=type;
		this.points=points;
	}
	
}
