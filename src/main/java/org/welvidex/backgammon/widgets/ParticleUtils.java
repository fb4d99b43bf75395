/*
 * Tunes the first emitter of an effect so roughly the requested number of particles stays alive.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;

public final class ParticleUtils {

	public static void setParticleCount(final ParticleEffect pme, int maxParticleCount) {
		ParticleEmitter emitter = pme.getEmitters().first();
		maxParticleCount = Math.max(0, maxParticleCount);
		// Capacity grows to twice the request only when the request exceeds it; an effect with no
		// emitters makes first() throw.
		if (maxParticleCount > emitter.getMaxParticleCount()) {
			emitter.setMaxParticleCount(maxParticleCount * 2);
		}
		// Emission is per second and life in milliseconds, so 50 particles with a 2000 ms maximum
		// life gives 25 per second.
		emitter.getEmission().setHigh(maxParticleCount / emitter.getLife().getHighMax() * 1000f);
	}

}
