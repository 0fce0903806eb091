/*
 * A per-frame hook that applies an effect to a layer at a given microsecond time.
 */
package com.lansosdk.box;

public abstract class Animation {
	public abstract void run(Layer layer, long currentTimeUs);
}
