/*
 * Declares callbacks for an actor being added, removed or changed; the nested adapter gives all
 * three empty bodies, and because two are final only onAdded can be overridden.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.scenes.scene2d.Actor;

import javax.annotation.Nonnull;

public interface ActorListener {

    void onAdded(@Nonnull Actor actor);
    void onRemoved(@Nonnull Actor actor);
    void onChanged(@Nonnull Actor actor);

    class ActorListenerAdapter implements ActorListener {
        @Override
        public void onAdded(@Nonnull Actor actor) {}
        @Override
        public final void onRemoved(@Nonnull Actor actor) {}
        @Override
        public final void onChanged(@Nonnull Actor actor) {}
    }
}
