/*
 * Navigation graph whose JSON holds only raw vertex coordinates and vertex-index pairs. After
 * parsing, the mapper runs the nested builder on its own thread, which turns them into Vertice
 * objects named by position. The builder joins them with edges in both directions, weighted by
 * GeoMath distance. graphFullyReady is set true only after every vertex and link is in place.
 */
package com.elderex.indoorlocation.implementation.navgraph;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.elderex.indoorlocation.obfuscated.GeoMath;
import com.elderex.indoorlocation.obfuscated.NavigationGraph;

import java.util.HashMap;
import java.util.List;

@JsonObject
public class ElderexNavGraphApi4 extends NavigationGraph {
    
    /**
     * One row per vertex, read as x then y; the row's position in the list becomes the vertex
     * name.
     */
    @JsonField(name = "vertices")
    public List<Double[]> verticesCoords;

    /**
     * One row per edge, holding the list positions of its two end vertices.
     */
    @JsonField(name = "edges")
    public List<Integer[]> edgesVerticesIndexes;
    
    // Builds the vertices and bidirectional edges of a parsed graph from its raw coordinates and index pairs.
    static final class AsyncNavGraphBuilder implements Runnable {
        /**
         * The graph whose verticesMap and vertex edges this builder fills in.
         */
        private ElderexNavGraphApi4 graph;

        AsyncNavGraphBuilder(ElderexNavGraphApi4 api) {
            graph = api;
        }

        @Override
        public final void run() {
            graph.verticesMap = new HashMap<>();
            // Counts list positions so that each vertex name matches the index the edges use.
            int index = 0;
            for (Double[] coords : graph.verticesCoords) {
                // For example, the third coordinate row becomes vertex "2".
                String name = String.valueOf(index);
                // Only the first two numbers are used, as x and y; any further numbers in the row
                // are ignored.
                graph.verticesMap.put(name, new Vertice(name, coords[0], coords[1]));
                index++;
            }
            for (Integer[] edgeIndexes : graph.edgesVerticesIndexes) {
                // A pair such as {0, 2} looks up vertices "0" and "2"; only the first two numbers
                // of each row are used.
                String fromName = String.valueOf(edgeIndexes[0]);
                String toName = String.valueOf(edgeIndexes[1]);
                Vertice from = graph.getVerticeByName(fromName);
                Vertice to = graph.getVerticeByName(toName);
                // The straight-line distance between the two points becomes the weight of both
                // links.
                double distance = GeoMath.distance(from.location(), to.location());
                // addEdge keys links by the target's name, so a repeated pair replaces the earlier
                // link instead of adding another.
                from.addEdge(new Edge(to, Double.valueOf(distance)));
                to.addEdge(new Edge(from, Double.valueOf(distance)));
            }
            // Set last, after every vertex and link exists.
            graph.graphFullyReady = true;
        }
    }
}
