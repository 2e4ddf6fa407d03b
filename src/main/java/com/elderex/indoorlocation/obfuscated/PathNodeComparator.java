package com.elderex.indoorlocation.obfuscated;

import java.util.Comparator;

/**
 * Orders path nodes by ascending cost + estimate, so the A* queue polls the most promising first.
 */
public class PathNodeComparator implements Comparator<PathNode> {

    @Override
    public int compare(PathNode a, PathNode b) {
        return Double.compare(a.cost + a.estimate, b.cost + b.estimate);
    }
}
