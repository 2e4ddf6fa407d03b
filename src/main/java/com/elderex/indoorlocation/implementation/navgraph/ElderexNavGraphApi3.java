package com.elderex.indoorlocation.implementation.navgraph;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.elderex.indoorlocation.obfuscated.NavigationGraph;

import java.util.List;

/**
 * Graph payload whose vertices and edges arrive as full JSON objects rather than index arrays.
 */
@JsonObject
public class ElderexNavGraphApi3 extends NavigationGraph {
    
    @JsonField(name = "vertices")
    public List<Vertice> vertices;

    @JsonField(name = "edges")
    public List<Edge> edges;
    
}
