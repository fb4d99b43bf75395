/*
 * Fills a long array of the requested size from a RandomXS128; the one-argument form uses a fixed
 * seed, so its output repeats from run to run.
 */
package org.welvidex.search;

import com.badlogic.gdx.math.RandomXS128;

public final  class RandomLongs
{
	public static long[] generate(int size)
	{
		return generate(new RandomXS128(986531566132513265L), size);
	}

	public static long[] generate(RandomXS128 rand, int size)
	{
		long[] result = new long[size];
		for(int i = 0; i < result.length ; i++)
		{
			result[i] = rand.nextLong();
		}
		return result;
	}
}
