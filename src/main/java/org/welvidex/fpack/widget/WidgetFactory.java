package org.welvidex.fpack.widget;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Pools;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.backgammon.model.PairUtils;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.DiceTheme;
import org.welvidex.backgammon.widgets.DieActor;
import org.welvidex.backgammon.widgets.Opacity;
import org.welvidex.backgammon.widgets.Toggleable2;
import org.welvidex.dpifont.SnappingLabel;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.gsm.widget.RotatingImage;

public final class WidgetFactory {
    /**
     * Stack that callers can dispose. The base dispose releases nothing; subclasses override it to
     * free what their content owns.
     */
    static class DisposableStack extends Stack implements Disposable {
        public DisposableStack(Actor... actors) {
            super(actors);
        }

        @Override
        public void dispose() {

        }
    }

    /**
     * Dot drawable drawn at half alpha and stretched 16 units past each edge of its parent.
     */
    static final class HaloImage extends Image implements Opacity {
        private float strength;

        public HaloImage(com.badlogic.gdx.assets.AssetManager context) {
            super(GameAssets.skin.get(context).getDrawable("dot"));
            getColor().a = 0.5f;
            strength = -1f;
        }

        @Override
        public final void validate() {
            super.validate();
            // Bounds follow the parent on every validate, so a resized parent resizes the halo. An
            // 80x80 parent gives a 112x112 halo at (-16, -16). Without a parent the bounds are
            // left as they are.
            Group p = getParent();
            if( p != null )
                setBounds(-16, -16, p.getWidth() + 32, p.getHeight() + 32);
        }

        @Override
        public final void setOpacity(float strength) {
            this.strength = strength;
        }

        @Override
        public final float getOpacity() {
            return strength;
        }
    }

    /**
     * Creates an animated group depicting stacked dice, and optionally a label to go with it.
     *
     * @param context Current game.
     * @param dice The current game's dice theme.
     * @param label Optional label to display under the selectable group.
     * @param iconSize Preferred size of group.
     * @param halo Whether to paint a halo behind the icon.
     * @return The created disposable actor.
     */
    public static Group createStackedIcon(com.badlogic.gdx.assets.AssetManager context, DiceTheme dice, String label, float iconSize, boolean halo) {
        final Group group = dice.getSlot(3);
        // The halo is added before the dice, so it is drawn underneath them.
        if( halo )
            group.addActor(new HaloImage(context));

        // Each die takes 64/80 of the icon size
        final float dieSize = 64.0f * iconSize / 80.0f;
        // Centers the die in the icon: iconSize 80 gives dieSize 64 and stackOffset 8.
        final float stackOffset = (iconSize - dieSize) * 0.5f;
        // The three dice fan out with rotations of -30, 0 and 30 degrees and an x shift of
        // dieSize/8 per step. With iconSize 80 they sit at x 16, 8 and 0. Their opacity values are
        // -0.5, -0.4 and -0.3.
        for( int i = 0; i < 3; i++ ) {
            DieActor die = new DieActor(dice, new SlotMap.SlotNode(PairUtils.packPair(MathUtils.random(6), MathUtils.random(6)), 1));
            die.setRotation(-30 + 30 * i);
            die.setSize(dieSize, dieSize);
            die.setPosition(stackOffset + (1 - i) * dieSize / 8.f, stackOffset);
            die.setOpacity(0.1f * i - 0.5f);
            group.addActor(die);
        }
        // Set after the dice are added, so the group is exactly iconSize square however far the
        // rotated dice reach.
        group.setSize(iconSize, iconSize);

        // Enclose group in DisposableStack
        Group actor;
        // Without a label the group becomes a plain selectable button; with one it gets a caption
        // below it.
        if( label == null )
            actor = new SelectableGroup(context, group);
        else
            actor = createCaptionedItem(context, group, label);

        // Disposal goes only to the group from createGroup. That group must implement Disposable
        // or the cast throws. The wrapping actors are not disposed.
        return new DisposableStack(actor) {
            @Override
            public final void dispose() {
                ((Disposable) group).dispose();
            }
        };
    }

    /**
     * Creates a 64x64 button with the preset's icon above a label.
     *
     * @param context Current game.
     * @param i18n Current {@link I18NBundle} instance
     * @param preset Preset to get the icon drawable to decorate the button with
     * @param label i18n label
     * @param usePlus whether to overlay the label on the icon instead of placing it below
     * @return Nicely encased label and icon.
     */
    public static Table createLabeledButton(com.badlogic.gdx.assets.AssetManager context, I18NBundle i18n, Preset<?> preset, final String label, boolean usePlus) {
        Group stack = new SelectableGroup(context);
        Table table = new Table(GameAssets.skin.get(context));

        // The preset's icon fills a 64x64 image; Scaling.fit keeps its aspect ratio.
        com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable drawable = new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(new TextureRegion((Texture) GameAssets.loadIconFor(preset).get(context)));
        Image image = new Image(drawable, Scaling.fit);
        image.setSize(64, 64);
        Image plusImage = new Image(table.getSkin().getDrawable("icon-plus"), Scaling.fit);
        plusImage.setSize(64, 64);
        // The plus sign sits 16 units up and right of the icon, so it overhangs the 64-unit cell.
        // It is added whatever usePlus is; the flag only decides where the label goes.
        plusImage.setPosition(16, 16);
        plusImage.setOrigin(48, 48);
        plusImage.addAction(Actions.forever(Actions.sequence(
                Actions.delay(0.4f),
                Actions.scaleTo(1.2f, 1.2f, 0.2f, Interpolation.pow2In),
                Actions.scaleTo(1, 1, 0.3f, Interpolation.pow2Out)
        )));

        stack.addActor(image);
        stack.addActor(plusImage);

        // The icon cell is fixed at 64 whatever the drawable's own size.
        table.add(stack).size(64).row();
        // With usePlus, the smaller caption fills the icon stack and sits along its bottom edge.
        // Otherwise it gets its own row under the icon.
        if( usePlus ) {
            final Label textLabel = new SnappingLabel(i18n.get(label), table.getSkin(), "small-11");
            textLabel.setFillParent(true);
            textLabel.setAlignment(Align.bottom);
            stack.addActor(textLabel);
            // A caption wider than the icon widens its cell, so that it shows whole where the
            // button stands at the window's edge.
            table.getCell(stack).minWidth(textLabel.getPrefWidth());
        } else {
            table.add(new SnappingLabel(i18n.get(label), table.getSkin()));
        }
        // Packed before the origin is set, so Align.center refers to the final size.
        table.pack();
        table.setOrigin(Align.center);
        return table;
    }

    /**
     * Creates a 64x64 button with the preset's icon above a label.
     *
     * @param context Current game.
     * @param i18n Current {@link I18NBundle} instance
     * @param preset Preset to get the icon drawable to decorate the button with
     * @param label i18n label
     * @return Nicely encased label and icon.
     */
    public static Table createLabeledButton(com.badlogic.gdx.assets.AssetManager context, I18NBundle i18n, Preset<?> preset, final String label) {
        return createLabeledButton(context, i18n, preset, label, false);
    }

    /**
     * Creates a button from an icon.
     *
     * @param context Current game.
     * @param icon Icon to use.
     * @return Icon wrapped in a {@link SelectableGroup}.
     */
    public static SelectableGroup createIconButton(com.badlogic.gdx.assets.AssetManager context, String icon) {
        Image image = new Image(GameAssets.skin.get(context).getDrawable(icon));
        image.setFillParent(true);
        // Named so it can be found with findActor("icon").
        image.setName("icon");
        return new SelectableGroup(context, image);
    }

    /**
     * Creates a button whose icon switches between two drawables depending on its selected state.
     *
     * @param context Current game.
     * @param unpressedIcon Icon corresponding to the unpressed button state
     * @param pressedIcon Icon corresponding to the pressed button state
     * @return Icon button reflecting its selected state.
     */
    public static Group createToggleIcon(com.badlogic.gdx.assets.AssetManager context, final String unpressedIcon, final String pressedIcon) {
        final SelectableGroup root = new SelectableGroup(context);
        final Drawable selectedDrawable = GameAssets.skin.get(context).getDrawable(pressedIcon);
        final Drawable unselectedDrawable = GameAssets.skin.get(context).getDrawable(unpressedIcon);
        Image image = new Image(unselectedDrawable) {
            @Override
            public final void draw(Batch batch, float parentAlpha) {
                // The drawable is picked on each draw from root.selected, so setActive needs no
                // extra listener to update the icon.
                setDrawable(root.selected ? selectedDrawable : unselectedDrawable);
                super.draw(batch, parentAlpha);
            }
        };
        image.setName("icon");
        root.addActor(image);
        // Root takes the unpressed drawable's size; the pressed drawable is drawn in those same
        // bounds.
        root.setSize(image.getWidth(), image.getHeight());
        root.setTouchable(Touchable.enabled);
        return root;
    }

    /**
     * Creates a button from an icon with a caption.
     *
     * @param context Current game.
     * @param i18n Current {@link I18NBundle} instance
     * @param icon Icon to use.
     * @param title i18n caption
     * @return Table with the icon button and the caption below it.
     */
    public static Table createTitledIconButton(com.badlogic.gdx.assets.AssetManager context, I18NBundle i18n, String icon, String title) {
        return createIconWithText(context, icon, i18n.get(title));
    }

    /**
     * Creates a button from an icon with a caption.
     *
     * @param context Current game.
     * @param icon Icon to use.
     * @param text Literal caption
     * @return Table with the icon button and the caption below it.
     */
    public static Table createIconWithText(com.badlogic.gdx.assets.AssetManager context, String icon, String text) {
        Image image = new Image(GameAssets.skin.get(context).getDrawable(icon));
        // Centered origin, so scaling or rotating the icon acts about its middle.
        image.setOrigin(Align.center);
        image.setName("icon");
        return createCaptionedItem(context, image, text);
    }

    /**
     * Wraps an item into a {@link Table} with a label underneath it. If the label contains a
     * tab character ('\t'), it will dynamically be cycled through.
     *
     * @param context Current game.
     * @param item Item to display above titular label.
     * @param text title
     * @return Table item set-up with title.
     */
    public static Table createCaptionedItem(com.badlogic.gdx.assets.AssetManager context, Actor item, final String text) {
        Skin skin = GameAssets.skin.get(context);
        Table table = new Table(skin);
        // Wrapped so the item gets press, hover and highlight shading. Expand lets it take spare
        // space above the caption.
        table.add(new SelectableGroup(context, item)).expand().row();
        final Label label = new SnappingLabel(text, skin);
        label.setAlignment(Align.center);
        table.add(label).expandX().center().row();

        table.pack();

        if( text.contains("\t") ) {
            // Cycle through the tab-separated captions, sizing the table for the longest one
            final String[] labels = text.split("\t");
            // Longest means most characters, not widest when drawn; on a tie the earlier entry
            // stays.
            String longest = "";
            for( int i = 0; i < labels.length; i++ ) {
                String tmpLabel = labels[i];
                if( tmpLabel.length() > longest.length() )
                    longest = tmpLabel;
            }

            label.setText(longest);
            table.pack();
            label.setText(labels[0]);
            // This action never finishes because act returns false, so captions keep cycling while
            // the label holds it. Each one shows for just over 1.1 seconds, and index wraps to 0
            // after the last.
            label.addAction(new Action() {
                int index = 0;
                float timer = 0;

                @Override
                public final boolean act(float delta) {
                    timer += delta;
                    if( timer > 1.0f && timer - delta <= 1.0f )
                        target.addAction(Actions.sequence(Actions.alpha(0.0f, 0.1f, null), Actions.alpha(1.0f, 0.1f, null)));
                    if( timer > 1.1f ) {
                        index = (index + 1) % labels.length;
                        ((Label) target).setText(labels[index]);
                        timer = 0;
                    }
                    return false;
                }
            });
        }

        table.setOrigin(Align.center);
        table.pack();
        return table;
    }

    /**
     * Creates an image of a spinner in motion.
     *
     * @param context Current game.
     * @param size Intended size.
     * @return New {@link RotatingImage} instance.
     */
    public static Image createSpinner(com.badlogic.gdx.assets.AssetManager context, final int size) {
        Skin skin = GameAssets.skin.get(context);
        // Preferred size is fixed to size in both axes whatever the wait drawable measures.
        // Scaling.none draws the drawable at its own size inside that box.
        RotatingImage image = new RotatingImage(skin.getDrawable("wait"), Scaling.none) {
            @Override
            public final float getPrefWidth() {
                return size;
            }

            @Override
            public final float getPrefHeight() {
                return size;
            }

            @Override
            public final void layout() {
                super.layout();
                // Recentered after every layout, so rotation stays about the middle when the size
                // changes.
                setOrigin(Align.center);
            }
        };
        image.enableSnap();
        image.pack();
        image.setAlign(Align.center);
        // Set after pack, so the origin uses the size-by-size bounds.
        image.setOrigin(Align.center);
        image.addAction(Actions.forever(Actions.rotateBy(-360.0f, 0.80f, null)));
        return image;
    }

    /**
     * Draws the named atlas region with the warning region overlapping it, both at 75% of the
     * bounds: the icon at the bottom left, the warning at the top right. With len 40 each is 30x30
     * and the warning starts at (10, 10). g() and h() both return len.
     */
    public static Drawable createWarningDrawable(final FPackGame2 client, final String iconName, final int len) {
        return new com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable() {
            private TextureRegion icon = client.skin.getRegion(iconName);
            private TextureRegion warning = client.skin.getRegion("warning");

            @Override
            public final void draw(Batch batch, float x, float y, float width, float height) {
                TextureRegion icon = this.icon;
                batch.draw(icon, x, y, width * 0.75f, height * 0.75f);
                batch.draw(warning, x + width * 0.25f, y + height * 0.25f, width * 0.75f, height * 0.75f);
            }

            @Override
            public final float getMinWidth() {
                return len;
            }

            @Override
            public final float getMinHeight() {
                return len;
            }
        };
    }

    /**
     * Group that draws its children through a shader chosen from its state. Highlighted wins over
     * pressed, and pressed wins over hover.
     */
    public static class SelectableGroup extends Group implements Toggleable2 {
        private ClickListener clickListener;
        private ShaderProgram highlightShader;
        private ShaderProgram pressedShader;
        private ShaderProgram hoverShader;
        public boolean highlighted;
        boolean selected;

        public SelectableGroup(com.badlogic.gdx.assets.AssetManager context) {
            // Field and asset names differ: highlighted draws with grayscaleShader, and hover
            // draws with GameAssets.highlightShader.
            highlightShader = GameAssets.grayscaleShader.get(context);
            pressedShader = GameAssets.pressedShader.get(context);
            hoverShader = GameAssets.highlightShader.get(context);
            clickListener = new ClickListener();
            addListener(clickListener);
        }

        public SelectableGroup(com.badlogic.gdx.assets.AssetManager context, Actor actor) {
            this(context);
            addActor(actor);
            // Takes the actor's size at construction; later changes to the actor do not resize the
            // group.
            setSize(actor.getWidth(), actor.getHeight());
            setTouchable(Touchable.enabled);
        }

        public final void setHighlighted(boolean highlight) {
            highlighted = highlight;
        }

        @Override
        public final boolean isActive() {
            return selected;
        }

        @Override
        public final void setActive(boolean active) {
            // Setting the current value again fires no event.
            if( selected == active ) return;
            com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent selectEvent = Pools.obtain(com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent.class);
            // Fired before selected changes, so listeners calling isActive() still see the old
            // state. The event goes back to the pool right after, so listeners must not keep it.
            fire(selectEvent);
            selected = active;
            Pools.free(selectEvent);
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            // The batch's previous shader is put back after each shaded draw, so siblings and
            // later actors draw unchanged.
            ShaderProgram lastShader = batch.getShader();
            if( highlighted ) {
                batch.setShader(highlightShader);
                super.draw(batch, parentAlpha);
                batch.setShader(lastShader);
            } else if( clickListener.isVisualPressed() ) {
                batch.setShader(pressedShader);
                super.draw(batch, parentAlpha);
                batch.setShader(lastShader);
            } else if( clickListener.isOver() ) {
                batch.setShader(hoverShader);
                super.draw(batch, parentAlpha);
                batch.setShader(lastShader);
            } else super.draw(batch, parentAlpha);
        }
    }
}
