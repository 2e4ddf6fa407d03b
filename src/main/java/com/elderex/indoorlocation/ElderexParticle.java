package com.elderex.indoorlocation;

/**
 * Interface representing single particle of the particle filter.
 */
public interface ElderexParticle {

    /**
     * Returns the id of this particle, unique within its filter
     * @return id of the particle
     */
    int getId();

    /**
     * Returns the position of this particle on the map, in pixels
     * @return position of the particle
     */
    ElderexPoint getPoint();

    /**
     * Returns the weight of this particle
     * @return weight of the particle
     */
    double getWeight();
}
