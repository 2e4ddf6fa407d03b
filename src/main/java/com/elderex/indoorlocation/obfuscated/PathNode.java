package com.elderex.indoorlocation.obfuscated;

import com.elderex.indoorlocation.implementation.navgraph.Vertice;

/**
 * One entry of the A* search in NavigationGraph.path: a vertex, the cost of the best route found
 * to it, the estimate of the rest to the goal, and the node it was reached from.
 */
public class PathNode {
    public Vertice vertice;
    public double cost;
    public double estimate;
    public PathNode parent;

    public PathNode(Vertice vertice, double cost, double estimate) {
        this.vertice = vertice;
        this.cost = cost;
        this.estimate = estimate;
    }
}
