/*
 * Holds a navigation graph of named vertices and directed edges, loaded by LoganSquare or built
 * with addVertice and connectVertices. finalizeGraphData must run before routing: on a background
 * thread it links each edge to its target vertex and gives each vertex its list of outgoing edges,
 * then sets the ready flag. path snaps two points to their closest vertices and runs A* over those
 * adjacency lists, using distances between vertex locations as both step cost and heuristic.
 */
package com.elderex.indoorlocation.implementation.navgraph;

import android.os.AsyncTask;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.obfuscated.GeometryUtils;
import com.elderex.indoorlocation.obfuscated.PathNode;
import com.elderex.indoorlocation.obfuscated.PathNodeComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Stack;

@JsonObject
public class ElderexNavGraph {

    @JsonField
    public List<Vertice> vertices;
    @JsonField
    public List<Edge> edges;

    /**
     * Set to true only by GraphFinalizeTask.onPostExecute, on the main thread. Adding vertices or
     * edges later does not clear it.
     */
    private boolean ready = false;

    public ElderexNavGraph() {
        vertices = new ArrayList<>();
        edges = new ArrayList<>();

    }

    public void addVertice(String id, Double x, Double y) {
        vertices.add(new Vertice(id, x, y));
    }

    /**
     * The edge goes from v1_id to v2_id, and finalize adds it only to v1's adjacency list. The
     * weight is stored, but path costs come from vertex distances.
     */
    public void connectVertices(String v1_id, String v2_id, Double weight) {
        edges.add(new Edge(v1_id, v2_id, weight));
    }

    /**
     * Linear scan that returns the first vertex with that name, or null if none has it.
     */
    public Vertice findVerticeByName(String name) {
        for (Vertice vertice : vertices) {
            if (vertice.name().equals(name))
                return vertice;
        }
        return null;
    }

    public boolean graphFullyReady() {
        return ready;
    }

    /**
     * Returns at once. Callers can poll graphFullyReady to learn when adjacencies are in place.
     */
    public void finalizeGraphData() {
        new GraphFinalizeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns null when the graph has no vertices or no route joins the two closest vertices. The
     * finish point itself is never added: the route ends at the vertex closest to finish.
     */
    public List<ElderexPoint> path(ElderexPoint start, ElderexPoint finish) {

        Vertice startVertice = getClosestVertice(start);
        Vertice endVertice = getClosestVertice(finish);

        if (startVertice == null || endVertice == null)
            return null;

        // A* search between the vertices closest to start and finish, using euclidean distance as heuristic
        PathNode target = null;
        Map<String, PathNode> openNodes = new HashMap<>();
        PriorityQueue<PathNode> pathNodeQueue = new PriorityQueue<>(20, new PathNodeComparator());
        Map<String, PathNode> closedNodes = new HashMap<>();

        // The root starts with zero cost and the distance to the goal as its estimate.
        PathNode pathSearchRoot = new PathNode(startVertice, 0, calcEuclideanDistance(startVertice, endVertice));
        openNodes.put(startVertice.name(), pathSearchRoot);
        pathNodeQueue.add(pathSearchRoot);

        // If the open set runs empty before the goal is polled, target stays null and no route
        // exists.
        while (openNodes.size() > 0) {
            PathNode nextChoice = pathNodeQueue.poll();
            openNodes.remove(nextChoice.vertice.name());
            // The goal is tested when it is removed from the queue, not when it is added, so a
            // cheaper route found later can still replace its entry.
            if (nextChoice.vertice.name().equals(endVertice.name())) {
                target = nextChoice;
                break;
            }
            closedNodes.put(nextChoice.vertice.name(), nextChoice);

            for (Vertice v : getAdjacentVertices(nextChoice.vertice.name())) {
                PathNode aChild = closedNodes.get(v.name());
                // Vertices already expanded are skipped.
                if (aChild == null) {
                    double cost2here = nextChoice.cost + calcEuclideanDistance(nextChoice.vertice, v);
                    PathNode childInOpenSet = openNodes.get(v.name());
                    if (childInOpenSet == null) {
                        aChild = new PathNode(v, cost2here, calcEuclideanDistance(v, endVertice));
                        aChild.parent = nextChoice;
                        openNodes.put(v.name(), aChild);
                        pathNodeQueue.add(aChild);
                    } else if (cost2here < childInOpenSet.cost) {
                        // Taken out and put back, so the queue re-orders it by its lower cost.
                        pathNodeQueue.remove(childInOpenSet);
                        childInOpenSet.parent = nextChoice;
                        childInOpenSet.cost = cost2here;
                        childInOpenSet.estimate = calcEuclideanDistance(v, endVertice);
                        pathNodeQueue.add(childInOpenSet);
                    }
                }
            }
        }

        // Parent links run from goal back to start, and the stack reverses them into start-first
        // order.
        List<Vertice> result = null;
        if (target != null) {
            List<Vertice> path = new ArrayList<>();
            Stack<Vertice> verticeStack = new Stack<>();
            verticeStack.push(target.vertice);
            PathNode parent = target.parent;
            while (parent != null) {
                verticeStack.push(parent.vertice);
                parent = parent.parent;
            }
            while (verticeStack.size() > 0) {
                path.add(verticeStack.pop());
            }
            result = path;
        }

        if (result != null) {
            List<ElderexPoint> pointPath = new ArrayList<>();
            // The real start point is put in front only when it differs from the nearest vertex's
            // location, so the first leg reaches the graph.
            if (!start.equals(startVertice.location())) {
                pointPath.add(start);
            }
            for (Vertice v : result) {
                pointPath.add(v.location());
            }
            return pointPath;
        } else
            return null;
    }

    /**
     * -1.0 marks that nothing has been measured yet, so the first vertex is always taken. The
     * strict comparison keeps the earlier vertex when two are equally close. An empty vertex list
     * gives null.
     */
    public Vertice getClosestVertice(ElderexPoint origin) {
        Vertice closestVertice = null;
        Double shortestDistance = -1.0;
        for (Vertice v : vertices) {
            Double distance = GeometryUtils.distance(origin, v.location());
            if (shortestDistance == -1.0) {
                shortestDistance = distance;
                closestVertice = v;
            } else {
                if (distance < shortestDistance) {
                    shortestDistance = distance;
                    closestVertice = v;
                }
            }
        }
        return closestVertice;
    }

    public ElderexPoint getClosestVerticePosition(ElderexPoint origin) {
        Vertice closestVertice = getClosestVertice(origin);
        if (closestVertice != null)
            return closestVertice.location();
        return null;
    }

    /**
     * Every vertex with this name adds its edge targets, and the set drops repeated targets.
     */
    public Set<Vertice> getAdjacentVertices(String vertexId) {
        Set<Vertice> adjacentVertices = new HashSet<>();
        for (Vertice vertice : vertices) {
            if (vertice.name().equals(vertexId)) {
                for (int i = 0; i < vertice.adjacencies().size(); i++) {
                    adjacentVertices.add(vertice.adjacencies().get(i).target());
                }
            }
        }
        return adjacentVertices;
    }

    public double calcEuclideanDistance(Vertice a, Vertice b) {
        return GeometryUtils.distance(a.location(), b.location());
    }


    /**
     * Links the graph in two passes. The loops compare every edge with every vertex, so the work
     * grows with vertices times edges.
     */
    final class GraphFinalizeTask extends AsyncTask<Void, Void, Void> {

        private ElderexNavGraph graph;

        private GraphFinalizeTask() {
            this.graph = ElderexNavGraph.this;
        }

        @Override
        public void onPostExecute(Void v) {
            this.graph.ready = true;
        }

        @Override
        protected Void doInBackground(Void... p) {
            // Each edge's target becomes the first vertex whose name matches the edge's second
            // name. An edge with no such vertex is left unchanged.
            for (Edge edge : this.graph.edges) {
                for (Vertice vertice : this.graph.vertices) {
                    if (vertice.name().equals(edge.getVerticesNames().second)) {
                        edge.setTarget(vertice);
                        break;
                    }
                }
            }

            // Each vertex gets a new list of the edges whose first name is its own, replacing any
            // list it had.
            for (Vertice vertice : this.graph.vertices) {
                List<Edge> adjacencies = new ArrayList<>();
                for (Edge edge : this.graph.edges) {
                    if (edge.getVerticesNames().first.equals(vertice.name())) {
                        adjacencies.add(edge);
                    }
                }
                vertice.replaceAdjacencies(adjacencies);
            }

            return null;
        }
    }
}
