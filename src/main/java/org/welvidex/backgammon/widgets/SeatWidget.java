/*
 * Shows the active player of a Match: an avatar image, an optional colored chip, an optional name
 * label and an optional thinking indicator. It listens to the model. When the active mask changes,
 * onStateChanged fades the parts out, and the image's fade ends in updateListener, which calls
 * updateVisuals to load the new player's icon, color and name and fade them back in. act fades the
 * thinking indicator on and off, and layout sizes the parts to the widget. dispose removes the
 * model listener.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.backgammon.model.Match;

public class SeatWidget extends WidgetGroup implements Disposable, Match.Listener
{
    protected final BorderHost<?, ?> game;
    private final Label label;
    private float labelPrefWidth, labelScale;
    protected final Actor chip;
    protected final Image image;
    protected final LoadingIndicator thinkingLabel;
    /**
     * Bitmask of the shown seats; starting at -1 makes the first onStateChanged see a change
     * unless the model mask is also -1.
     */
    protected int activeMask = -1;
    /**
     * -1 means follow the model's active mask; any other value is a forced player index.
     */
    private int selectedIndex = -1;
    public EdgeAligner listener = null;
    /**
     * Returns true, so it finishes in the same frame it runs; onStateChanged places this one
     * shared instance at the end of each image fade-out.
     */
    private final Action updateListener = new Action()
    {
        @Override
        public boolean act(float delta)
        {
            updateVisuals();
            return true;
        }
    };

    public SeatWidget(BorderHost<?, ?> game, Actor chip, Label label, Drawable thinking, Label.LabelStyle labelStyle)
    {
        super();
        this.game = game;
        this.label = label;

        //Label
        if (label != null)
        {
            label.setAlignment(Align.center);
            // Keeps the font's base scale so layout can shrink the label relative to it.
            labelScale = label.getStyle().font.getData().scaleX;
        } else
            labelScale = 1.0f;

        //Avatar
        this.chip = chip;
        this.setTransform(true);
        this.image = new Image(null, Scaling.fit);
        // Parts start fully transparent and only appear once updateVisuals fades them in.
        this.image.getColor().a = 0f;
        this.addActor(image);
        if (label != null)
        {
            this.addActor(label);
        }
        if (chip != null)
        {
            chip.getColor().a = 0f;
            this.addActor(chip);
        }

        //Waiting label
        if (thinking != null)
        {
            // The strings bundle is loaded from the classpath each time a widget is built with a
            // thinking drawable.
            I18NBundle bundle = I18NBundle.createBundle(Gdx.files.classpath("org/welvidex/bgl/ui/res/strings"), "UTF-8");
            thinkingLabel = new LoadingIndicator(bundle.get("thinking"), thinking, labelStyle);
            thinkingLabel.setVisible(false);
            this.addActor(thinkingLabel);
        } else
            thinkingLabel = null;

        // Registration here is undone by dispose; the onStateChanged call then starts the first
        // fade.
        game.getModel().addListener(this);
        onStateChanged();
    }

    public SeatWidget(BorderHost<?, ?> game, Drawable avatar, Label label, Drawable thinkingTex, Label.LabelStyle style)
    {
        this(game, new Image(avatar, Scaling.fit), label, thinkingTex, style);
    }

    @Override
    public void dispose()
    {
        game.getModel().removeListener(this);
    }

    public final void setListener(EdgeAligner listener)
    {
        this.listener = listener;
    }

    /**
     * Forces a particular player as selected.
     *
     * @param index The index of the player to show
     */
    public final void setSelected(int index)
    {
        if (selectedIndex == index)
            return;
        selectedIndex = index;
        // For any index of 0 or more, the new mask 1 << index differs from 0, so clearing the mask
        // forces onStateChanged to reload the visuals even if that seat was already shown.
        activeMask = 0;
        onStateChanged();
        // updateVisuals skips rotation while a player is forced, so the widget stays upright.
        setRotation(0);
    }

    public final Actor getChip()
    {
        return chip;
    }

    @Override
    public void act(float delta)
    {
        super.act(delta);
        if (listener != null)
        {
            listener.align(this);
        }
        if (thinkingLabel != null && game != null)
        {
            // The indicator shows only when exactly one seat is active and that seat's bit is set
            // in game.getCount(). Example: mask 0b100 with getCount 0b101 gives 1 << 2 & 5 = 4, so
            // it shows.
            boolean need = Integer.bitCount(activeMask) == 1 && //Single seat
                    (1 << Integer.numberOfTrailingZeros(activeMask) & game.getCount()) != 0;
            // The user object marks the indicator as shown, so a fade starts only when the need
            // changes rather than on every frame.
            boolean is = thinkingLabel.getUserObject() != null;
            if (need != is)
            {
                if (need)
                {
                    thinkingLabel.setVisible(true);
                    thinkingLabel.getColor().a = 0f;
                    thinkingLabel.clearActions();
                    thinkingLabel.addAction(Actions.alpha(1f, 0.4f, null));
                    thinkingLabel.setUserObject(thinkingLabel);
                } else
                {
                    thinkingLabel.clearActions();
                    thinkingLabel.addAction(Actions.sequence(
                            Actions.alpha(0, 0.4f, null),
                            Actions.visible(false)));
                    thinkingLabel.setUserObject(null);
                }
            }
        }
    }

    @Override
    public final void onStateChanged()
    {
        int newActive = selectedIndex == -1 ?
                game.getModel().getActiveMask() :
                1 << selectedIndex;

        if (activeMask == newActive)
            return;
        activeMask = newActive;
        // Only the image's fade ends in updateListener; the chip and label just fade out, and
        // updateVisuals fades them back in.
        image.clearActions();
        image.addAction(Actions.sequence(
                Actions.alpha(0.0f, 0.4f, null),
                updateListener));
        if (chip != null)
        {
            chip.clearActions();
            chip.addAction(Actions.alpha(0.0f, 0.4f, null));
        }
        if (label != null)
        {
            label.clearActions();
            label.addAction(Actions.alpha(0.0f, 0.4f, null));
        }
    }

    protected void updateVisuals()
    {
        // A zero or negative mask, including the initial -1, loads nothing, so the parts stay
        // faded out.
        if (activeMask <= 0)
            return;

        // When several seats are active, the lowest set bit picks the player shown.
        int selected = Integer.numberOfTrailingZeros(activeMask);
        if (selectedIndex == -1)
            setRotation(ActorFitUtils.computeRotation(game.getModel()));

        image.setDrawable(game.getModel().getConfig().getPlayer(selected).getIcon());
        image.addAction(Actions.alpha(1.0f, 0.4f, null));

        if (chip != null)
        {
            chip.setColor(game.getModel().getConfig().getColor(selected));
            chip.getColor().a = 0f;
            chip.addAction(Actions.alpha(1.0f, 0.4f, null));
        }

        if (label != null)
        {
            String name = game.getModel().getConfig().getPlayer(selected).getName();
            // Names longer than 10 characters are cut to 8 plus "...", so a 12-character name
            // becomes 11 characters.
            if (name.length() > 10)
                name = name.substring(0, 8) + "...";
            label.setText(name);
            // The base scale is restored before measuring, so labelPrefWidth is the unshrunk width
            // that layout divides by.
            label.setFontScale(labelScale);
            labelPrefWidth = label.getPrefWidth();
            label.addAction(Actions.alpha(1.0f, 0.4f, null));
        }
    }

    @Override
    public void layout()
    {
        super.layout();

        float prefWidth = getWidth();
        float prefHeight = getHeight();

        if (prefWidth < 1 || prefHeight < 1)
            return;

        float shift = 0;
        if (label != null)
        {
            // Shrinks the font so the name fits the width: the base scale times width over the
            // text's preferred width, clamped between 0.1 and 1. Example: base 1, width 100 and
            // text width 200 give 0.5. Before any name has been measured, labelPrefWidth is 0, the
            // ratio is infinite, and the scale clamps to 1.
            float scale = labelScale * MathUtils.clamp(prefWidth / labelPrefWidth, 0.1f, 1f);
            if (label.getFontScaleX() != scale)
            {
                label.setFontScale(scale);
            }
            float lh = label.getPrefHeight();
            label.setSize(prefWidth, lh);
            label.setOrigin(Align.bottom);
            label.setPosition(0, 0);
            // The image and chip start three quarters of the label's height up, so they overlap
            // the top of the label.
            shift = lh * 0.75f;
            prefHeight -= shift;
        }

        float chipSize = Math.min(prefWidth, prefHeight) * 0.5f;

        image.setSize(prefWidth, prefHeight);
        float sx = Math.min(image.getWidth(), image.getHeight());
        image.setPosition(prefWidth * 0.5f, shift, Align.bottom);

        if (chip != null)
        {
            chip.setSize(chipSize, chipSize);
            // The chip sits right of center by a quarter of the image's smaller side, on the same
            // baseline as the image.
            chip.setPosition(prefWidth * 0.5f + sx * 0.25f, shift, Align.bottom);
        }

        if (thinkingLabel != null)
        {
            if (label != null)
            {
                thinkingLabel.setPosition(getWidth() * 0.5f, getHeight(), Align.top);
            } else
            {
                thinkingLabel.setPosition(getWidth() * 0.5f, 0, Align.bottom);
            }

        }
        // Does nothing unless the active mask has changed since the last update.
        onStateChanged();
    }

    @Override
    public void draw(Batch batch, float parentAlpha)
    {
        // Below 32 units in either dimension, nothing is drawn.
        if (getWidth() >= 32 && getHeight() >= 32)
        {
            super.draw(batch, parentAlpha);
        }
    }

    @Override
    public final void onFinish()
    {
    }
}
