package org.welvidex.backgammon.model;

/**
 * A match that runs on top of a parent match and shares the parent's controller.
 */
public abstract class Action<V extends Preset<V>, T extends Match<V>> extends Match<V> {

	public final T parent;

	/**
	 * The action shares the parent's setup and has no modules of its own.
	 */
	public Action(T parent) {
		super(parent.config);
		this.parent = parent;
	}
	
	@Override
	public final Action<V, ? extends Match<V>> createController() {
		return parent.createController();
	}
	
	public <V> V resolve(V event) {
		return null;
	}

	public abstract void onFinish();

}
