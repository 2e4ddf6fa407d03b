package com.elderex.indoorlocation;

import java.util.List;

/**
 * Interface for listeners of the particle filter state
 */
public interface ElderexParticleFilterListener {

    /**
     * Called after each position fitted to the navigation graph, with the filter's particles.
     * @param particles the particles of the filter
     */
    void didUpdateParticles(List<ElderexParticle> particles);
}
