/*
 * A named graph vertex with a planar location, a map of outgoing edges keyed by target name, and a
 * distance used to order vertices. JSON carries only name, x and y. location and edges are set by
 * the three-argument constructor or by the JSON mapper after parsing; the no-argument constructor
 * leaves both null.
 */
package com.elderex.indoorlocation.implementation.navgraph;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.elderex.indoorlocation.ElderexPoint;

import java.util.HashMap;
import java.util.Map;

@JsonObject
public class Vertice implements Comparable<Vertice>{ 

    @JsonField
    public String name;

    @JsonField
    public double x;

    @JsonField
    public double y;
        
    ElderexPoint location;
    
    /**
     * Starts at positive infinity and is read by compareTo, so a vertex whose distance was never
     * lowered sorts after any with a finite one.
     */
    private double distance = Double.POSITIVE_INFINITY;
    
    /**
     * Raw map from target name to Edge; addEdge replaces an earlier edge to the same target, so
     * each target has at most one.
     */
    HashMap edges;
            
    public Vertice() {}
    
    public Vertice(String _name, Double _x, Double _y) {
        super();
        this.name = _name;
        // The x and y fields are not set here; the coordinates live only in location.
        this.location = new ElderexPoint(_x, _y);
        this.edges = new HashMap();
    }
    
    @Override
    public int compareTo(Vertice other){
        // Uses Double.compare, so equal distances give 0 and NaN sorts above positive infinity.
        return Double.compare(distance, other.distance);
    }
    
    public String name() {
        return this.name;
    }

    public ElderexPoint location() {
        return this.location;
    }
    
    public Map<String, Edge> getEdgesMap(){
        return this.edges;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) return false;
        // Requires the exact same class, so an instance of a subclass never equals a Vertice.
        if(this.getClass() != obj.getClass()) return false;
        
        Vertice other = (Vertice) obj;
        // Both name and location must match; the edges and distance play no part.
        if(this.name.equals(other.name) && this.location.equals(other.location)){
            return true;
        }else return false;
    }

    @Override
    public int hashCode() {
        // From the name alone, so vertices that are equal (same name and location) hash alike.
        return name != null ? name.hashCode() : 0;
    }
    
    public void addEdge(Edge edge) {
        // Adding an edge to "B" and then another to "B" keeps only the second.
        this.edges.put(edge.targetVertice.name, edge);
    }
    
}
