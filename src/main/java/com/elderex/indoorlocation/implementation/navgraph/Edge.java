package com.elderex.indoorlocation.implementation.navgraph;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Two roles: parsed from JSON it names its two vertices (v1_id, v2_id) and an optional weight that
 * path search ignores; built by a graph builder it is one direction of a link, holding its target
 * vertex and the straight-line distance to it.
 */
@JsonObject
public class Edge {

    @JsonField
    public String v1_id;

    @JsonField
    public String v2_id;

    @JsonField
    public Double weight;

    Vertice targetVertice;

    public Double distance;

    public Edge() {}

    public Edge(Vertice target, Double distance) {
        this.targetVertice = target;
        this.distance = distance;
    }

    public Vertice target() {
        return targetVertice;
    }
}
