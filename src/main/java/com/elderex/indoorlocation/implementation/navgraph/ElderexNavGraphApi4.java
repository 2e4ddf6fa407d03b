package com.elderex.indoorlocation.implementation.navgraph;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.elderex.indoorlocation.obfuscated.NavigationGraph;

import java.util.List;

@JsonObject
public class ElderexNavGraphApi4 extends NavigationGraph {
    
    /**
     * Each entry holds one vertex's coordinates. Its position in the list becomes the vertex name.
     */
    @JsonField(name = "vertices")
    public List<Double[]> verticesCoords;

    /**
     * Each entry holds two positions in the vertices list.
     */
    @JsonField(name = "edges")
    public List<Integer[]> edgesVerticesIndexes;
    
}
