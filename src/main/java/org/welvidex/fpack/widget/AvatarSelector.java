/*
 * Keeps a flow of tappable icons in step with the selectable avatar profiles in the game state,
 * together with an add button and a gray backdrop image. Each frame, act() compares the current
 * children with the profiles; on any mismatch it calls computePrefSize(), which tears down and
 * rebuilds every child, and then reports a profile that had no icon to the listener as added. A
 * short tap on an icon reports its player, and a press held over one second opens the profile
 * editor, whose callback triggers another rebuild. The add button opens the editor for a new
 * profile.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.Iterator;

import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.widgets.FlowGroup;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.dpifont.SnappingLabel;

public final class AvatarSelector extends FlowGroup {
    private final FPackGame2 context;
    private final Image addIconImage;
    private final Actor addButton;
    private final int iconSize;
    /**
     * When false, act() still rebuilds the icons but no longer reports a newly appeared profile
     * through onAdded.
     */
    public boolean selectionEnabled = true;
    public ActorListener listener;

    public AvatarSelector(final FPackGame2 context) {
        this(null, context);
    }

    public AvatarSelector(ActorListener listener, final FPackGame2 context) {
        this.listener = listener;
        this.context = context;
        // Icons built in computePrefSize use this size; the add button below is sized by a local
        // float of the same value.
        this.iconSize = 64;
        // Fills the whole group behind the icons; every rebuild re-adds it as the first child, and
        // shouldSkip() answers true only for it.
        addIconImage = new Image(context.skin.getDrawable("gray"));
        addIconImage.setFillParent(true);
        addActor(addIconImage);
        enableCentering();
        setSpacing(5);
        setPadding(5);


        final AssetManager assets = context.file;
        final float iconSize = 64;
        // The add button stacks a plus icon over the new-player image, three quarters of its size
        // and shifted up and right by a quarter: with size 64 the plus is 48 square at (16, 16).
        Group group = new WidgetFactory.SelectableGroup(assets);
        Table table = new Table(GameAssets.skin.get(assets));
        Image i = new Image(GameAssets.skin.get(assets).getDrawable("player-new"), Scaling.fit);
        i.setSize(iconSize, iconSize);
        Image im = new Image(table.getSkin().getDrawable("icon-plus"), Scaling.fit);
        im.setSize(iconSize * 0.75f, iconSize * 0.75f);
        im.setPosition(iconSize * 0.25f, iconSize * 0.25f);
        group.addActor(i);
        group.addActor(im);
        table.add(group).size(iconSize).row();
        table.pack();
        // The add button is built once and reused; computePrefSize only re-adds it, so its
        // listener is attached only here.
        addButton = table;
        addButton.setSize(iconSize, iconSize);

        addButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                context.transition.playClick();
                // Passes no profile and ignores the callback's result, so a new profile shows up
                // only when act() finds it without an icon on a later frame.
                PlayerEditor.show(context, getStage(), null, false, new PlayerEditor.Callback() {
                    @Override
                    public void accept(PlayerProfile player) {
                    }
                });
            }
        });
        // Builds the first set of children before the first frame.
        computePrefSize();
    }

    /**
     * Compares by reference rather than by id, so it finds only the icon built for this exact
     * profile object; it logs at debug level and returns null when no child matches.
     */
    public ProfileIcon findIcon(PlayerProfile player) {
        Array<Actor> icons = getChildren();

        for (int i = 0, n = icons.size; i < n; i++) {
            Actor actor = icons.get(i);
            if (actor instanceof ProfileIcon) {
                ProfileIcon icon = (ProfileIcon) actor;
                if (icon.player == player) {
                    return icon;
                }
            }
        }
        Gdx.app.debug("AvatarSelector", "Player icon was not found for player '" + player.getId() + "'");
        return null;
    }

    @Override
    public boolean shouldSkip(Actor actor) {
        return actor == addIconImage;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // check if we need to recompute the pref size
        boolean needpref = false;
        PlayerProfile selectedPlayer = null;
        // Bit j marks child j as accounted for: a child that is not a ProfileIcon is marked
        // whenever a scan passes it, and an icon is marked when its profile is found.
        long mask = 0L;
        int activePlayerCount = 0;
        Iterator<PlayerProfile> itp = context.gameState.getPlayers().getProfiles().iterator();
        while (itp.hasNext()) {
            PlayerProfile player = itp.next();
            // Uses the same filter as computePrefSize, so both see the same set of profiles.
            if (!player.isSelectable() || !player.isAvatar()) {
                continue;
            }
            activePlayerCount++;
            boolean found = false;
            for (int j = 0; j < getChildren().size; j++) {
                if (getChildren().get(j) instanceof ProfileIcon) {
                    if (((ProfileIcon) getChildren().get(j)).player == player) {
                        mask |= (1L << j);
                        found = true;
                        break;
                    }
                } else {
                    mask |= (1L << j);
                }
            }
            // A profile without an icon forces a rebuild and is remembered so that its new icon
            // can be reported; the scan stops at the first such profile.
            if (!found) {
                needpref = true;
                selectedPlayer = player;
                break;
            }
        }
        if (getChildren().size > 0 && activePlayerCount > 0) {
            // Every child but a trailing add button must be marked: 4 children ending in the add
            // button give 0b0111 = 7.
            long fullMask = (1L << (getChildren().size - (getChildren().peek() == addButton ? 1 : 0))) - 1L;
            // Example: children are backdrop, icon A, icon B and add button, but only A is still
            // selectable; mask is 0b011 = 3 against 7, so the stale icon B triggers a rebuild.
            needpref |= mask != fullMask;
        }

        if (needpref) {
            computePrefSize();
        }

        // Runs after the rebuild, so the search finds the freshly created icon for the profile
        // that was missing.
        if (selectionEnabled && listener != null && selectedPlayer != null) {
            for (int i = 0; i < getChildren().size; i++) {
                if ((getChildren().get(i) instanceof ProfileIcon) &&
                        ((ProfileIcon) getChildren().get(i)).player == selectedPlayer) {
                    listener.onAdded((ProfileIcon) getChildren().get(i));
                    break;
                }
            }

        }
    }

    /**
     * Despite its name, this rebuilds all children from the game state. Existing icons are first
     * reported through onChanged, then every child is removed. It then adds the backdrop, one new
     * icon per selectable avatar profile, the add button, and a prompt label when there are no
     * icons, in that order.
     */
    public void computePrefSize() {
        if (listener != null) {
            for (int i = 0; i < getChildren().size; i++) {
                if (getChildren().get(i) instanceof ProfileIcon) {
                    listener.onChanged((ProfileIcon) getChildren().get(i));
                }
            }
        }
        clearChildren();
        addActor(addIconImage);
        int playerCount = 0;
        Iterator<PlayerProfile> itp = context.gameState.getPlayers().getProfiles().iterator();
        while (itp.hasNext()) {
            PlayerProfile player = itp.next();
            if (!player.isSelectable() || !player.isAvatar()) {
                continue;
            }
            // create player icon
            final ProfileIcon icon = new ProfileIcon(
                    context.file,
                    context.gameState.getBundle(),
                    iconSize,
                    player,
                    false);
            // Each freshly built icon is passed to onRemoved before it joins the group.
            if (listener != null)
                listener.onRemoved(icon);
            icon.addListener(new ClickListener() {
                // State for one press: the wobble action to cancel and the time the press began.
                Action pressAction;
                long pressTime;

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    boolean wasPressed = isPressed();
                    boolean r = super.touchDown(event, x, y, pointer, button);
                    // Only the change into the pressed state starts the timer and schedules the
                    // wobble. After one second the icon rotates to 20 degrees in 0.1 s, springs
                    // back to 0 in 0.6 s and pauses 0.25 s, repeating forever.
                    if (!wasPressed && isPressed()) {
                        pressTime = TimeUtils.millis();
                        pressAction = Actions.delay(1.f,
                                Actions.forever(
                                        Actions.sequence(
                                                Actions.rotateTo(10 * 2.f, 0.1f, Interpolation.pow2Out),
                                                Actions.rotateTo(0, 0.6f, Interpolation.elasticOut),
                                                Actions.delay(0.25f)
                                        )
                                )
                        );

                        icon.addAction(pressAction);
                        // Rotation is only rendered with transform on, and it turns around the
                        // icon's center.
                        icon.setOrigin(Align.center);
                        icon.setTransform(true);
                    }
                    return r;
                }

                @Override
                public void touchDragged(InputEvent event, float x, float y, int pointer) {
                    boolean wasPressed = isPressed();
                    super.touchDragged(event, x, y, pointer);
                    // Dragging off the icon ends the pressed state, so the wobble stops and
                    // transform is switched back off.
                    if (wasPressed && !isPressed()) {
                        icon.removeAction(pressAction);
                        icon.setTransform(false);
                    }
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    boolean wasPressed = isPressed();
                    super.touchUp(event, x, y, pointer, button);
                    if (wasPressed && !isPressed()) {
                        icon.removeAction(pressAction);
                        icon.setTransform(false);
                    }
                }

                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // a long press opens the editor, a short one selects the player
                    if (TimeUtils.timeSinceMillis(pressTime) > 1000) {
                        context.transition.playClick();
                        PlayerEditor.show(context, getStage(), icon.player, true, new PlayerEditor.Callback() {
                            @Override
                            public void accept(PlayerProfile player) {
                                // The profile may have been edited, so every icon is rebuilt.
                                computePrefSize();
                            }
                        });
                    } else if (listener != null) {
                        listener.onAdded(icon);
                    }
                }
            });
            addActor(icon);
            playerCount++;

        }
        // The add button is offered only while there are fewer than 15 icons.
        if (playerCount < 15)
            addActor(addButton);
        // With no icons, the add button is followed by a prompt label.
        if (playerCount == 0)
            addActor(new SnappingLabel(context.bundle.get("create.avatar"), context.skin));

    }


}
