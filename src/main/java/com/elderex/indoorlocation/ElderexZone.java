package com.elderex.indoorlocation;

import java.util.List;

public interface ElderexZone {

    int getId();

    String getName();

    List<String> getTags();

    int getColor();

    /**
     * Returns distance to specified point in Elderex Coordinates
     */
    double getDistanceToPoint(ElderexPoint coord);

    /**
     * Return Coordinates of zone polygon
     */
    List<ElderexPoint> getCoordinates();

}
