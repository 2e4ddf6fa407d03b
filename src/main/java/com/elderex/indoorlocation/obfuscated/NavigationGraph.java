package com.elderex.indoorlocation.obfuscated;

import android.os.Build;

import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.implementation.navgraph.Edge;
import com.elderex.indoorlocation.implementation.navgraph.Vertice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Stack;

/**
 * Base of the parsed navigation graphs. A builder thread started by the graph's JSON mapper fills
 * verticesMap and links the vertices, then sets graphFullyReady; until then no vertex is found.
 */
public abstract class NavigationGraph {

    public Map<String, Vertice> verticesMap;

    public volatile boolean graphFullyReady;

    public NavigationGraph() {}

    /**
     * The vertex with this name, or null when there is none (or no map yet).
     */
    public Vertice getVerticeByName(String name) {
        Map<String, Vertice> vertices = verticesMap;
        if (vertices == null) {
            return null;
        }
        return vertices.get(name);
    }

    public boolean isGraphFullyReady() {
        return graphFullyReady;
    }

    /**
     * Returns null when there are no vertices or no route exists. start is added first unless it
     * equals the location of its nearest vertex. finish is never added, so the path ends at the
     * vertex nearest to finish.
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

        // Step costs are straight-line distances, so the straight-line heuristic never
        // overestimates. The first time the end vertex is polled, its path is the shortest.
        PathNode pathSearchRoot = new PathNode(startVertice, 0, calcEuclideanDistance(startVertice, endVertice));
        openNodes.put(startVertice.name(), pathSearchRoot);
        pathNodeQueue.add(pathSearchRoot);

        // An exhausted open set means the end is unreachable, so target stays null.
        while (openNodes.size() > 0) {
            PathNode nextChoice = pathNodeQueue.poll();
            openNodes.remove(nextChoice.vertice.name());
            if (nextChoice.vertice.name().equals(endVertice.name())) {
                target = nextChoice;
                break;
            }
            closedNodes.put(nextChoice.vertice.name(), nextChoice);

            for (Vertice v : getAdjacentVertices(nextChoice.vertice.name())) {
                // Vertices that have already been expanded are never revisited.
                PathNode aChild = closedNodes.get(v.name());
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

        List<Vertice> result = null;
        if (target != null) {
            List<Vertice> path = new ArrayList<>();
            // Walking parents leads from the end back to the root. Popping the stack restores
            // start-to-end order.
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
     * -1 is a sentinel meaning no distance has been seen yet, since distances are never negative.
     * On ties the earlier vertex wins, and an empty graph gives null. Also null until the graph is
     * fully built, since a builder thread is still filling verticesMap.
     */
    public Vertice getClosestVertice(ElderexPoint origin) {
        if (!graphFullyReady)
            return null;
        Vertice closestVertice = null;
        Double shortestDistance = -1.0;
        for (Vertice v : verticesMap.values()) {
            Double distance = GeoMath.distance(origin, v.location());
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
     * Targets of the edges of the vertex with this name; empty when there is no such vertex.
     */
    public Set<Vertice> getAdjacentVertices(String vertexId) {
        Set<Vertice> adjacentVertices = new HashSet<>();
        Vertice vertice = getVerticeByName(vertexId);
        if (vertice != null) {
            for (Edge edge : vertice.getEdgesMap().values()) {
                adjacentVertices.add(edge.target());
            }
        }
        return adjacentVertices;
    }

    public double calcEuclideanDistance(Vertice a, Vertice b) {
        return GeoMath.distance(a.location(), b.location());
    }

    /**
     * Device name for logs, e.g. "Samsung SM-G950F" for manufacturer "samsung"; the manufacturer is
     * left out when the model already starts with it (ignoring case), e.g. model "Nokia 7.2" of
     * manufacturer "HMD Global" gives "HMD Global Nokia 7.2" but model "motorola one" of
     * "motorola" gives "Motorola one".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model != null && manufacturer != null
                && model.regionMatches(true, 0, manufacturer, 0, manufacturer.length())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        }
        return Character.toUpperCase(first) + s.substring(1);
    }
}
