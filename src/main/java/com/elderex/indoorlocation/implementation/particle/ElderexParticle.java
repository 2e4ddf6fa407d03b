/*
 * Holds one particle, a point with a weight, behind the SDK particle interface. Equality and
 * hashing use only particleId, so two particles at different points but with the same id compare
 * equal.
 */
package com.elderex.indoorlocation.implementation.particle;

import com.elderex.indoorlocation.ElderexPoint;

public class ElderexParticle implements com.elderex.indoorlocation.ElderexParticle {

    /**
     * The constructor never sets this, so it stays 0 until assigned directly.
     */
    public int particleId;

    @Override
    public int getId() {
        return particleId;
    }

    public ElderexPoint point;

    public double weight;

    public ElderexParticle(ElderexPoint p, double w) {
        point = p;
        weight = w;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this.getClass() != obj.getClass()) return false;

        ElderexParticle other = (ElderexParticle) obj;
        return particleId == other.particleId;
    }

    @Override
    public int hashCode() {
        return particleId;
    }

    @Override
    public ElderexPoint getPoint() {
        return point;
    }

    @Override
    public double getWeight() {
        return weight;
    }
}
