package org.welvidex.util;

import com.badlogic.gdx.assets.AssetManager;

/**
 * Keeps the array it is given, not a copy.
 */
public final class AssetGroup {

	private final AssetDescriptor<?>[] descriptors;

	public AssetGroup(AssetDescriptor<?>... assetDescriptors) {
		this.descriptors = assetDescriptors;
	}

	public void loadAll(AssetManager assetManager) {
		for(AssetDescriptor<?> descriptor : descriptors) {
			descriptor.load(assetManager);
		}
	}

	/**
	 * All descriptors are queued first and finishLoading() is called only once, rather than once per asset.
	 */
	public void loadAllBlocking(AssetManager assetManager) {
		for(AssetDescriptor<?> descriptor : descriptors) {
			descriptor.load(assetManager);
		}
		assetManager.finishLoading();
	}

	public void unloadAll(AssetManager assetManager) {
		for(AssetDescriptor<?> descriptor : descriptors) {
			descriptor.unload(assetManager);
		}
	}
}
