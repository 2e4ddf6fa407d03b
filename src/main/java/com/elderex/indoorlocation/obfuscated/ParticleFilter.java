package com.elderex.indoorlocation.obfuscated;

import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.implementation.particle.ElderexParticle;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Particle filter working in map pixels. Steps move the particles (done by the position provider),
 * each beacon position weights them by its distance, and resampling draws a new cloud around the
 * heavy particles.
 */
public class ParticleFilter {
    /**
     * Number of particles in the cloud.
     */
    static final int PARTICLE_COUNT = 200;

    /**
     * The same list object lives as long as the filter: it is refilled in place under its own
     * lock, because the position provider moves the particles while holding that lock.
     */
    public final List<ElderexParticle> particles = new ArrayList<>();
    /**
     * Position the next steps start from. Set to the center on reset; the position provider
     * stores each filtered estimate here.
     */
    public ElderexPoint estimate;
    /**
     * Spread of the last reset or resampling, in pixels; the measurement deviation of update.
     */
    private double spread;
    private final Random random = new Random();

    public ParticleFilter(ElderexPoint center, double spreadPx) {
        reset(center, spreadPx);
    }

    /**
     * Scatters a new cloud around center with a normal deviation of spreadPx on each axis, all
     * weights equal.
     */
    public void reset(ElderexPoint center, double spreadPx) {
        List<ElderexParticle> cloud = new ArrayList<>(PARTICLE_COUNT);
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            cloud.add(newParticle(i, center.x + random.nextGaussian() * spreadPx,
                    center.y + random.nextGaussian() * spreadPx));
        }
        synchronized (particles) {
            particles.clear();
            particles.addAll(cloud);
        }
        this.spread = spreadPx;
        this.estimate = new ElderexPoint(center.x, center.y);
    }

    /**
     * Multiplies every weight by the likelihood of the measured position,
     * exp(-d² / 2σ²) with σ the last spread (at least 1 px), then normalises the weights. When
     * all weights vanish they become equal again.
     */
    public void update(ElderexPoint measurement) {
        double sigma = Math.max(spread, 1.0);
        double twoSigmaSquared = 2.0 * sigma * sigma;
        synchronized (particles) {
            double sum = 0.0;
            for (ElderexParticle particle : particles) {
                double dx = particle.point.x - measurement.x;
                double dy = particle.point.y - measurement.y;
                particle.weight *= Math.exp(-(dx * dx + dy * dy) / twoSigmaSquared);
                sum += particle.weight;
            }
            int n = particles.size();
            for (ElderexParticle particle : particles) {
                particle.weight = normalisedWeight(particle, sum, n);
            }
        }
    }

    /**
     * Low-variance resampling: one random offset, then N equally spaced pointers into the
     * cumulative weights. Each drawn particle is copied with a normal jitter of spreadPx and all
     * weights are reset to 1/N.
     */
    public void resample(double spreadPx) {
        synchronized (particles) {
            int n = particles.size();
            if (n > 0) {
                double total = 0.0;
                for (ElderexParticle particle : particles) {
                    total += particle.weight;
                }
                List<ElderexParticle> cloud = new ArrayList<>(n);
                double step = 1.0 / n;
                double pointer = random.nextDouble() * step;
                int i = 0;
                double cumulative = normalisedWeight(particles.get(0), total, n);
                for (int m = 0; m < n; m++) {
                    double u = pointer + m * step;
                    while (u > cumulative && i < n - 1) {
                        i++;
                        cumulative += normalisedWeight(particles.get(i), total, n);
                    }
                    ElderexPoint drawn = particles.get(i).point;
                    cloud.add(newParticle(m, drawn.x + random.nextGaussian() * spreadPx,
                            drawn.y + random.nextGaussian() * spreadPx));
                }
                particles.clear();
                particles.addAll(cloud);
            }
        }
        this.spread = spreadPx;
    }

    /**
     * Weighted mean of the particle positions, as a new point.
     */
    public ElderexPoint computeEstimate() {
        synchronized (particles) {
            int n = particles.size();
            double total = 0.0;
            for (ElderexParticle particle : particles) {
                total += particle.weight;
            }
            double x = 0.0;
            double y = 0.0;
            for (ElderexParticle particle : particles) {
                double w = normalisedWeight(particle, total, n);
                x += w * particle.point.x;
                y += w * particle.point.y;
            }
            return new ElderexPoint(x, y);
        }
    }

    private static double normalisedWeight(ElderexParticle particle, double total, int n) {
        return total > 0.0 ? particle.weight / total : 1.0 / n;
    }

    /**
     * Ids are the places in the cloud, so they are unique within the filter.
     */
    private static ElderexParticle newParticle(int id, double x, double y) {
        ElderexParticle particle = new ElderexParticle(new ElderexPoint(x, y), 1.0 / PARTICLE_COUNT);
        particle.particleId = id;
        return particle;
    }
}
