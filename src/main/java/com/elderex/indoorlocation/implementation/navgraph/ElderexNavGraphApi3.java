package com.elderex.indoorlocation.implementation.navgraph;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.elderex.indoorlocation.obfuscated.GeoMath;
import com.elderex.indoorlocation.obfuscated.NavigationGraph;

import java.util.HashMap;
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
    
    // Builds the vertex map and bidirectional edges of a parsed graph from its named vertices and edges.
    static final class AsyncNavGraphBuilder implements Runnable {
        private ElderexNavGraphApi3 graph;

        AsyncNavGraphBuilder(ElderexNavGraphApi3 api) {
            graph = api;
        }

        @Override
        public final void run() {
            // Parsed vertices already hold their location and an empty edge map. Null entries (non-object
            // elements in the JSON) are skipped.
            graph.verticesMap = new HashMap<>();
            if (graph.vertices != null) {
                for (Vertice vertice : graph.vertices) {
                    if (vertice != null) {
                        graph.verticesMap.put(vertice.name, vertice);
                    }
                }
            }
            if (graph.edges != null) {
                for (Edge edge : graph.edges) {
                    if (edge == null) continue;
                    Vertice from = graph.getVerticeByName(edge.v1_id);
                    Vertice to = graph.getVerticeByName(edge.v2_id);
                    // An edge naming an unknown vertex is left out.
                    if (from == null || to == null) continue;
                    // The JSON weight is ignored: both directions get the straight-line distance.
                    double distance = GeoMath.distance(from.location(), to.location());
                    from.addEdge(new Edge(to, Double.valueOf(distance)));
                    to.addEdge(new Edge(from, Double.valueOf(distance)));
                }
            }
            // Set last, once every vertex and edge exists.
            graph.graphFullyReady = true;
        }
    }
}
