package com.elderex.indoorlocation.implementation;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.elderex.indoorlocation.ElderexPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A named polygon on the map, in pixels. The polygon is the shape's ring, closed from its last
 * point back to its first. Built by its JSON mapper, which also builds the shape's points.
 */
@JsonObject
public class ElderexZone implements com.elderex.indoorlocation.ElderexZone {

    @JsonField
    int id;

    @JsonField
    String name;

    @JsonField
    List<String> tags;

    /**
     * ARGB. The mapper also accepts "#RRGGBB" (opaque) and "#AARRGGBB".
     */
    @JsonField
    int color;

    @JsonField
    ElderexShape shape;

    public ElderexZone() {}

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Never null: a zone without tags gives an empty list.
     */
    @Override
    public List<String> getTags() {
        if (tags == null) {
            return new ArrayList<String>();
        }
        return tags;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public List<ElderexPoint> getCoordinates() {
        return shape.points;
    }

    /**
     * Even-odd ray test: a ray from the point towards +x crosses the ring an odd number of times
     * when the point is inside.
     */
    public boolean isInsideZone(ElderexPoint p) {
        double[] xs = shape.xCoordinates;
        double[] ys = shape.yCoordinates;
        boolean inside = false;
        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
            if ((ys[i] > p.y) != (ys[j] > p.y)
                    && p.x < (xs[j] - xs[i]) * (p.y - ys[i]) / (ys[j] - ys[i]) + xs[i]) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Distance to the nearest point of the ring. It is the boundary distance also for a point
     * inside, so a zone nested in another is nearer to its inner points.
     */
    @Override
    public double getDistanceToPoint(ElderexPoint coord) {
        ElderexPoint q = closestBoundaryPoint(coord);
        if (q == null) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.hypot(coord.x - q.x, coord.y - q.y);
    }

    /**
     * Returns the point itself when it is outside. Otherwise the nearest boundary point pushed 1 px
     * further out, the push doubling until the result is outside.
     */
    public ElderexPoint getClosestPointOutsideZone(ElderexPoint p) {
        if (!isInsideZone(p)) {
            return p;
        }
        ElderexPoint q = closestBoundaryPoint(p);
        double dx = q.x - p.x;
        double dy = q.y - p.y;
        double length = Math.hypot(dx, dy);
        if (length == 0) {
            // The point lies on the boundary: any direction works, take +x.
            dx = 1;
            dy = 0;
        } else {
            dx /= length;
            dy /= length;
        }
        double epsilon = 1.0;
        ElderexPoint outside = new ElderexPoint(q.x + epsilon * dx, q.y + epsilon * dy);
        while (isInsideZone(outside)) {
            epsilon *= 2;
            outside = new ElderexPoint(q.x + epsilon * dx, q.y + epsilon * dy);
        }
        return outside;
    }

    /**
     * Nearest point of the ring to p; the first edge wins ties. Null for a shape without points.
     */
    private ElderexPoint closestBoundaryPoint(ElderexPoint p) {
        double[] xs = shape.xCoordinates;
        double[] ys = shape.yCoordinates;
        ElderexPoint closest = null;
        double closestDistance = Double.POSITIVE_INFINITY;
        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
            // edge A = point j, B = point i
            double abx = xs[i] - xs[j];
            double aby = ys[i] - ys[j];
            double lengthSquared = abx * abx + aby * aby;
            double t = 0;
            if (lengthSquared > 0) {
                t = ((p.x - xs[j]) * abx + (p.y - ys[j]) * aby) / lengthSquared;
                t = Math.max(0, Math.min(1, t));
            }
            double qx = xs[j] + t * abx;
            double qy = ys[j] + t * aby;
            double distance = Math.hypot(p.x - qx, p.y - qy);
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = new ElderexPoint(qx, qy);
            }
        }
        return closest;
    }

    /**
     * Ids of the given zones in list order; empty for null.
     */
    public static int[] getListOfIds(List<? extends com.elderex.indoorlocation.ElderexZone> zones) {
        if (zones == null) {
            return new int[0];
        }
        int[] ids = new int[zones.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = zones.get(i).getId();
        }
        return ids;
    }
}
