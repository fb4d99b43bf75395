/*
 * Shows a text as a centered row of one-character labels whose letters fade and grow in one after
 * another, then shrink away, after which the table removes itself from its parent. Each non-space
 * letter runs its own action sequence with a start delay based on its index, and mode 0 adds a
 * hold between growing in and shrinking away. With autoInvalidate the table refits itself to its
 * parent every frame; otherwise it fills the parent. Drawing swaps in the given shader for its
 * children when one is set.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import org.welvidex.dpifont.SnappingLabel;

/**
 * A Table showing a text whose letters appear one after another, grow in and shrink away again.
 * The table removes itself once all letters are gone.
 */
public final class LetterWaveTable extends Table {

    private final boolean autoInvalidate;
    private final ShaderProgram shader;

    public LetterWaveTable(ShaderProgram shader, Label.LabelStyle fontStyle, String text, float scale, int mode, boolean autoInvalidate) {
        this.shader = shader;

        if (!autoInvalidate) {
            setFillParent(true);
        }
        this.autoInvalidate = autoInvalidate;

        // Empty expanding cells above, left, right and below the letters keep them centered; for
        // "AB" the top and bottom rows span 4 columns: left spacer, two letters, right spacer.
        add().expand().colspan(text.length() + 2).row();
        add().expand();
        for (int index = 0, iend = text.length(); index < iend; index++) {
            CharSequence ch = text.subSequence(index, index + 1);

            // add character as actor
            Label label = new SnappingLabel(ch, fontStyle) {
                @Override
                public void act(float delta) {
                    // Scale actions animate the actor scale, which starts at 0, and this turns it
                    // into a font scale each frame.
                    super.act(delta);
                    // Keep the font scale positive
                    setFontScale(Math.max(0.01f, this.getScaleX()), Math.max(0.01f, this.getScaleY()));
                }
            };
            add(label);

            // Spaces get no actions and stay as they are, so they only keep the gap between the
            // letters.
            if (!" ".equals(ch)) {
                label.getColor().a = 0;
                label.setVisible(false);

                SequenceAction seq = Actions.action(SequenceAction.class);
                label.addAction(seq);

                seq.addAction(Actions.scaleTo(0, 0, 0, null));
                seq.addAction(Actions.delay(index * .1f));
                seq.addAction(Actions.visible(true));
                seq.addAction(Actions.parallel(Actions.alpha(1, .5f, null), Actions.scaleTo(scale, scale, .7f, new Interpolation.SwingOut(32))));
                if (mode == 0) {
                    seq.addAction(Actions.delay(3.5f));
                }
                seq.addAction(Actions.parallel(Actions.delay(.2f, Actions.alpha(0, .5f, null)), Actions.scaleTo(0, 0, .7f, Interpolation.pow2In)));
                seq.addAction(Actions.visible(false));
            }
        }
        // For mode 0 the last letter of n finishes at (n-1)*0.1 + 0.7 + 3.5 + 0.7 = 4.8 + 0.1n
        // seconds, so removal at 5.7 + 0.1n comes 0.9 s after it.
        addAction(Actions.delay(5.7f + text.length() * 0.1f, Actions.removeActor()));
        add().expand().row();
        add().expand().colspan(text.length() + 2).row();
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (autoInvalidate) {
            ActorFitUtils.fitToParent(this);
        }
    }

    @Override
    public void invalidateHierarchy() {
        invalidate();
    }

    /**
     * Draws with the given shader when one is set.
     */
    @Override
    public void draw(Batch batch, float parentAlpha) {
        ShaderProgram oldshad = batch.getShader();
        // The batch shader is only changed, and restored below, when a different shader is given.
        if (shader != null && shader != oldshad) {
            batch.setShader(shader);
        }
        super.draw(batch, parentAlpha);
        if (shader != null && shader != oldshad) {
            batch.setShader(oldshad);
        }
    }

}
