/*
 * Stacks the given children like the base stack, but disposing it disposes only the separately
 * held group, which must implement Disposable or the cast fails.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Disposable;

final class ActorDisposableStack extends WidgetFactory.DisposableStack {
    final Group actor;

    ActorDisposableStack(Actor[] children, Group actor) {
        super(children);
        this.actor = actor;
    }

    @Override
    public final void dispose() {
        ((Disposable) actor).dispose();
    }
}
