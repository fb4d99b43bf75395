/*
 * A modal scene2d group that lays an optional full-screen shadow drawable behind its children and,
 * while modal, keeps input from reaching actors behind it. showOnStage and showIn fade it in over
 * 0.4 s and save any keyboard and scroll focus held outside the popup. hide restores that focus,
 * makes visible again the actors act hid, and removes the popup either at once or after a hide
 * action, with a capture listener cancelling touches meanwhile. PopupListener callbacks run after
 * showing and as soon as hide starts. dispose disposes every registered Disposable.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.SnapshotArray;

/**
 * A modal popup dialog.
 */
public class Popup extends WidgetGroup implements Disposable {
    private static final Vector2 tempVectorA = new Vector2();
    private static final Vector2 tempVectorB = new Vector2();

    /**
     * Created on the first addDisposable call; dispose disposes each entry once and then empties
     * it.
     */
    private Array<Disposable> disposables;

    protected com.badlogic.gdx.scenes.scene2d.utils.Drawable shadow;
    /**
     * While true, every event delivered to the popup is marked handled, and hits on empty space
     * resolve to the popup.
     */
    protected boolean modal = true;

    /**
     * Makes show and hide idempotent: the show methods return early when it is set, and hide
     * returns early when it is clear.
     */
    protected boolean active = false;
    /**
     * With 0, actors under the popup stay visible. Any nonzero value lets act hide them once the
     * popup is opaque. With 2, draw also skips the shadow when nothing beneath is visible.
     */
    protected int mode = 0;

    /**
     * Filled by act and emptied by hide, which first makes each of these actors visible again.
     */
    protected Array<Actor> hiddenActors = new Array<>();
    protected Actor savedKeyboardFocus, savedScrollFocus;
    protected Array<PopupListener> popupListeners = new Array<>();

    // Cancels touches while the hide action is running
    protected InputListener blockingListener = new InputListener() {
        @Override
        public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            // Cancelling stops propagation, so no child of the popup reacts while the hide action
            // runs. Returning false means the popup takes no touch focus.
            event.cancel();
            return false;
        }
    };

    public Popup(com.badlogic.gdx.scenes.scene2d.utils.Drawable shadow) {
        this.shadow = shadow;
        // scene2d marks an event handled when a listener returns true, so while modal no event is
        // left unhandled by the popup.
        addListener(new EventListener() {
            @Override
            public final boolean handle(Event event) {
                return modal;
            }
        });
    }

    public Popup() {
        this(null);
    }

    public final void addDisposable(Disposable disposable) {
        if (disposables == null)
            disposables = new Array<>();
        disposables.add(disposable);
    }

    @Override
    public void act(float delta) {
        // A transform is enabled only for a rotated popup, since transformed groups flush the
        // batch.
        setTransform(getRotation() != 0);
        ActorFitUtils.fitToParent(this);

        // The check waits until alpha is exactly 1, so the actors behind stay visible during the
        // fade-in. Root children are scanned in draw order and the scan stops at the branch that
        // holds the popup, so only actors drawn beneath it are hidden. Actors that are already
        // hidden are skipped, so none is added twice.
        if (active && mode != 0 && getColor().a == 1 && getStage() != null) {
            // Hide other actors on the stage
            SnapshotArray<Actor> actors = getStage().getRoot().getChildren();
            for (int i = 0; i < actors.size; i++) {
                Actor a = actors.get(i);
                if (a.isAscendantOf(this)) {
                    break;
                }
                if (a.isVisible()) {
                    a.setVisible(false);
                    hiddenActors.add(a);
                }
            }
        }
        super.act(delta);
    }

    public final Popup addPopupListener(PopupListener l) {
        popupListeners.add(l);
        return this;
    }

    @Override
    public Actor hit(float x, float y, boolean touchable) {
        // When no child is hit, a modal popup claims the hit. It does so when touchability is
        // ignored or the popup is touchable, so a tap on empty space reaches neither the stage nor
        // the actors behind.
        Actor hit = super.hit(x, y, touchable);
        if (hit == null && modal && (!touchable || getTouchable() == Touchable.enabled))
            return this;
        else
            return hit;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        Stage stage = getStage();
        // Takes keyboard focus back whenever nobody holds it, so key events keep going to the
        // popup.
        if (stage != null && stage.getKeyboardFocus() == null)
            stage.setKeyboardFocus(this);

        if (shadow != null && stage != null) {
            Color color = getColor();
            // The shadow fades with the popup: a popup alpha of 0.5 under a parent alpha of 0.8
            // draws it at 0.4.
            float alpha = color.a * parentAlpha;

            // Determine whether to draw shadow
            boolean drawShadow;
            // Only a fully opaque popup in mode 2 checks the actors below. The shadow stays on
            // while any root child drawn before the popup's branch is still visible.
            if (mode == 2 && alpha == 1) {
                drawShadow = false;
                // Only draw the shadow while an actor below the popup is still visible
                SnapshotArray<Actor> actors = getStage().getRoot().getChildren();
                for (int i = 0; i < actors.size; i++) {
                    Actor a = actors.get(i);
                    if (a.isAscendantOf(this))
                        break;
                    if (a.isVisible()) {
                        drawShadow = true;
                        break;
                    }
                }
            } else {
                drawShadow = true;
            }

            if (drawShadow) {
                // The shadow is drawn at the negated batch translation and at the viewport's world
                // size. A translation of (100, 50) therefore draws it from (-100, -50), which puts
                // it back at the world origin.
                batch.setColor(color.r, color.g, color.b, alpha);
                // Indices 12 and 13 hold the x and y translation of the transform matrix
                shadow.draw(batch, -batch.getTransformMatrix().val[12], -batch.getTransformMatrix().val[13],
                        stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
            }
        }
        super.draw(batch, parentAlpha);
    }

    public final Popup setModeTwo() {
        mode = 2;
        return this;
    }

    /**
     * Does nothing if already shown. Clearing actions and the blocking listener stops a hide
     * sequence that is still running, which would otherwise remove the popup and keep cancelling
     * touches. Focus is saved only when it belongs to an actor outside the popup, so hide can hand
     * it back.
     */
    private Popup showInternal(Stage stage, Action showAction) {
        if (active)
            return this;
        active = true;
        clearActions();
        removeCaptureListener(blockingListener);

        // Store the current keyboard focus and revert to it when this dialog is closed.
        savedKeyboardFocus = null;
        Actor keyboard = stage.getKeyboardFocus();
        if (keyboard != null && !keyboard.isDescendantOf(this))
            savedKeyboardFocus = keyboard;

        // Store the current scroll focus and revert to it when this dialog is closed.
        savedScrollFocus = null;
        Actor scroll = stage.getScrollFocus();
        if (scroll != null && !scroll.isDescendantOf(this))
            savedScrollFocus = scroll;

        // Sizes the popup to its preferred size before it joins the stage.
        pack();
        stage.addActor(this);
        stage.setKeyboardFocus(this);
        stage.setScrollFocus(this);

        if (showAction != null)
            addAction(showAction);
        for (int i = 0, n = popupListeners.size; i < n; i++)
            popupListeners.get(i).onShow();
        return this;
    }

    public final Popup showOnStage(Stage stage) {
        if (active)
            return this;
        // Alpha is set to 0 before the fade-in starts, so the first frame is not drawn fully
        // opaque.
        getColor().a = 0;
        return showInternal(stage, Actions.fadeIn(.4f, Interpolation.fade));
    }

    /**
     * Works like showInternal but adds the popup to the given group. The stage is read before the
     * popup is added, so focus is saved and set only when the popup already belongs to a stage at
     * call time.
     */
    public final Popup showIn(Group group) {
        if (active)
            return this;
        getColor().a = 0;
        AlphaAction showAction = Actions.fadeIn(.4f, Interpolation.fade);
        if (active)
            return this;
        active = true;
        Stage stage = getStage();

        clearActions();
        removeCaptureListener(blockingListener);

        // Store the current keyboard focus and revert to it when this dialog is closed.
        savedKeyboardFocus = null;
        if (stage != null) {
            Actor keyboard = stage.getKeyboardFocus();
            if (keyboard != null && !keyboard.isDescendantOf(this))
                savedKeyboardFocus = keyboard;
        }

        // Store the current scroll focus and revert to it when this dialog is closed.
        savedScrollFocus = null;
        if (stage != null) {
            Actor scroll = stage.getScrollFocus();
            if (scroll != null && !scroll.isDescendantOf(this))
                savedScrollFocus = scroll;
        }

        pack();
        group.addActor(this);

        if (stage != null) {
            stage.setKeyboardFocus(this);
            stage.setScrollFocus(this);
        }

        if (showAction != null)
            addAction(showAction);
        for (int i = 0, n = popupListeners.size; i < n; i++)
            popupListeners.get(i).onShow();

        return this;
    }

    /**
     * Clears the active flag and shows the hidden actors again. Focus is restored only when
     * current focus is empty or inside the popup, so focus moved elsewhere in the meantime is
     * kept. With an action, removal waits until the action ends. Listeners hear onHide at once,
     * before any animation finishes.
     */
    public void hide(Action hideAction) {
        if (!active)
            return;

        active = false;

        // Reveal previously hidden actors
        for (int i = 0; i < hiddenActors.size; i++)
            hiddenActors.get(i).setVisible(true);
        hiddenActors.clear();

        Stage stage = getStage();
        if (stage != null) {
            // A saved actor that has since left the stage is dropped, so focus is never handed to
            // a detached actor.
            if (savedKeyboardFocus != null && savedKeyboardFocus.getStage() == null)
                savedKeyboardFocus = null;
            Actor keyboard = stage.getKeyboardFocus();
            if (keyboard == null || keyboard.isDescendantOf(this))
                stage.setKeyboardFocus(savedKeyboardFocus);

            if (savedScrollFocus != null && savedScrollFocus.getStage() == null)
                savedScrollFocus = null;
            Actor scroll = stage.getScrollFocus();
            if (scroll == null || scroll.isDescendantOf(this))
                stage.setScrollFocus(savedScrollFocus);
        }

        if (hideAction != null) {
            addCaptureListener(blockingListener);
            // Order matters: the hide animation runs first, then the blocking capture listener is
            // removed, and only then is the popup taken off its parent.
            addAction(Actions.sequence(hideAction, Actions.removeListener(blockingListener, true), Actions.removeActor()));
        } else
            remove();

        for (int i = 0, n = popupListeners.size; i < n; i++)
            popupListeners.get(i).onHide();
    }

    /**
     * Hides with a 0.4 s fade-out, and touches stay cancelled until the fade ends.
     */
    public final void hidePromotion() {
        hide(Actions.sequence(Actions.fadeOut(0.4f, Interpolation.fade), Actions.removeListener(blockingListener, true), Actions.removeActor()));
    }

    public final void fadeOutAndRemove() {
        hide(Actions.sequence(
                Actions.fadeOut(0.4f, Interpolation.fade),
                Actions.removeListener(blockingListener, true),
                // Removes the popup and disposes it once faded out
                new Action() {

                    @Override
                    public final boolean act(float delta) {
                        // The target is the popup. It is removed and, being Disposable, disposed
                        // with all registered disposables. Returning true ends the action.
                        getTarget().remove();
                        if (getTarget() instanceof Disposable)
                            ((Disposable) getTarget()).dispose();
                        return true;
                    }
                }
        ));
    }

    @Override
    public void dispose() {
        // Each registered object is disposed once. Clearing the list makes a second call do
        // nothing.
        if (disposables != null && disposables.size > 0) {
            for (int i = 0; i < disposables.size; i++) {
                disposables.get(i).dispose();
            }
            disposables.clear();
        }
    }

    public final boolean isActive() {
        return active;
    }
}
