package org.welvidex.util;

import com.badlogic.gdx.a.e;

/**
 * Keeps the array it is given, not a copy.
 */
public final class AssetGroup {

	private final AssetDescriptor<?>[] descriptors;

	public AssetGroup(AssetDescriptor<?>... assetDescriptors) {
		this.descriptors = assetDescriptors;
	}

	public void loadAll(e assetManager) {
		for(AssetDescriptor<?> descriptor : descriptors) {
			descriptor.load(assetManager);
		}
	}

	/**
	 * All descriptors are queued first and c() is called only once, rather than once per asset.
	 */
	public void loadAllBlocking(e assetManager) {
		for(AssetDescriptor<?> descriptor : descriptors) {
			descriptor.load(assetManager);
		}
		assetManager.c();
	}

	public void unloadAll(e assetManager) {
		for(AssetDescriptor<?> descriptor : descriptors) {
			descriptor.unload(assetManager);
		}
	}
}
