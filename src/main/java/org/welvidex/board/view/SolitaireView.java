/*
 * Runs a poker solitaire table on a card board: 25 single-card slots in a 5×5 grid plus a deck
 * slot of up to 52 cards. Two slot layouts differ only in deck position, and act switches between
 * them by orientation and relayouts when the choice changes. The view listens to model.cardTable,
 * and every node change rewrites all 11 score labels: ten line results and a total. relayout
 * places those labels from the skin's slot spacing.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.I18NBundle;

import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.CardBoard;
import org.welvidex.backgammon.widgets.Opacity;
import org.welvidex.backgammon.widgets.PageSkin;
import org.welvidex.backgammon.widgets.PawnLayout;
import org.welvidex.backgammon.widgets.StackLayout;
import org.welvidex.backgammon.widgets.StateSwitcher;
import org.welvidex.dpifont.SnappingLabel;
import org.welvidex.games.PokerSolitaire;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class SolitaireView extends CardBoard<PokerSolitaire.PokerSettings, PokerSolitaire> implements SlotMap.SlotListener {

    /**
     * Indexes 0–4 sit beside the grid rows, 5–9 under the columns and 10 shows the total.
     */
    private final Label handLabels[];
    private final ShaderGroup scoreBoard;
    /**
     * Indexed by model.rankLine, so ranks must lie in 0–9.
     */
    private final String handNames[] = new String[] {
            "poker.solitaire.nothing",
            "poker.solitaire.pair",
            "poker.solitaire.two.pair",
            "poker.solitaire.three.of.a.kind",
            "poker.solitaire.straight",
            "poker.solitaire.flush",
            "poker.solitaire.full.house",
            "poker.solitaire.four.of.a.kind",
            "poker.solitaire.straight.flush",
            "poker.solitaire.royal.flush",
    };
    private final I18NBundle bundle;

    public SolitaireView(PokerSolitaire model, SoundManager soundManager, PageSkin materialSkin, AssetDescriptor<Sound> faces,
                         AssetDescriptor<Sound> back,
                         AssetDescriptor<Sound> pageTex,
                         Label.LabelStyle labelStyle,
                         ShaderProgram surface) {

        super(model, soundManager, materialSkin, faces, back, pageTex);

        layout.setMaxZoom(1);
        model.cardTable.addListener(this);

        bundle = I18NBundle.createBundle(Gdx.files.classpath("org/welvidex/bgl/ui/res/strings"), "UTF-8");
        scoreBoard = new ShaderGroup(surface);
        scoreBoard.setTransform(true);
        scoreBoard.setSize(200f, 200f);
        boardGroup.addActor(scoreBoard);

        // One label per line plus the total.
        handLabels = new SnappingLabel[11];
        for (int i=0; i < handLabels.length; i++) {
            handLabels[i] = new SnappingLabel("", labelStyle);
            handLabels[i].setFontScale(2);
            handLabels[i].setAlignment(Align.center);
            handLabels[i].pack();
            scoreBoard.addActor(handLabels[i]);
        }
        refreshLabels();

        // Seeds each of the 25 grid slots with an empty card keyed by encodeKey(i, 0).
        for (int i = 0; i < 5 * 5; i++) {
            SlotMap.SlotNode node = new SlotMap.SlotNode(CardUtils.emptyCard(), 1);
            node.setKey(model.cardTable.encodeKey(i, 0));
            addCard(node);
        }
    }

    @Override
    public final PawnLayout<SlotMap.SlotNode> createLayout() {
        StackLayout normalPos = new StackLayout(model, boardGroup, skin);
        // Slot 25 is the deck (52 cards); grid slot i goes to column i%5, row i/5+3, e.g. slot 7
        // sits at column 2, row 4.
        normalPos.addSlot(5 * 5, 0, 52, true, 0, 7f, 6f, 1, 0);
        for (int i = 0; i < 5 * 5; i++) {
            normalPos.addSlot(i, 0, 1, true, 0, (i % 5), (i / 5) + 3, 1, 0);
        }

        StackLayout rotatePos = new StackLayout(model, boardGroup, skin);
        rotatePos.addSlot(5 * 5, 0, 52, true, 0, 2.2f, 1f, 1, 0);
        for (int i = 0; i < 5 * 5; i++) {
            rotatePos.addSlot(i, 0, 1, true, 0, (i % 5), (i / 5) + 3, 1, 0);
        }

        StateSwitcher<SlotMap.SlotNode> stateSwitcher = new StateSwitcher<SlotMap.SlotNode>();
        // Option 0 is rotatePos and 1 is normalPos; act selects 1 when wider than tall, putting
        // the deck at (7,6) in landscape.
        stateSwitcher.addOption(rotatePos);
        stateSwitcher.addOption(normalPos);
        return stateSwitcher;
    }

    @Override
    public final void dispose() {
        super.dispose();
        // Stops the table from calling onNodeChanged on a disposed view.
        model.cardTable.removeListener(this);
    }

    private StateSwitcher<SlotMap.SlotNode> getSwitcher() {
        // The cast relies on pawnLayout being the StateSwitcher built by createLayout.
        return (StateSwitcher<SlotMap.SlotNode>) pawnLayout;
    }

    @Override
    public final void act(float delta) {

        // select reports a change of option, and the relayout runs before super.act so this frame
        // uses the new slots.
        boolean posChanged = getSwitcher().select(getWidth() > getHeight() ? 1 : 0);
        if (posChanged) {
            relayout();
        }
        super.act(delta);
    }

    @Override
    public final void onNodeChanged(SlotMap.SlotNode node, int state1, int state2, Object animInfo) {
        refreshLabels();
    }

    @Override
    public final void computeBounds(Rectangle bounds) {
        super.computeBounds(bounds);
        if (getWidth() > getHeight()) {
            // Landscape grows the bounds one row spacing downward; portrait grows them one column
            // spacing wider.
            bounds.y -= skin.getSpacingY();
            bounds.height += skin.getSpacingY();
        } else {
            bounds.width += skin.getSpacingX();
        }
    }

    @Override
    public final void relayout() {
        super.relayout();

        final float spacingX = skin.getSpacingX();
        final float spacingY = skin.getSpacingY();
        final Rectangle bounds = new Rectangle();
        // Target bounds come from the slot offsets, widened the same way as computeBounds.
        pawnLayout.computeOffsetBounds(boardGroup, bounds);

        if (getWidth() > getHeight()) {
            bounds.height += spacingY;
            bounds.y -= spacingY;
        } else {
            bounds.width += spacingX;
        }
        layout.setTargetRect(bounds);

        for(int i=0; i < 5; i++) {
            // A row's hand name starts past the last column, so a long one shows whole beside it.
            handLabels[i].setAlignment(Align.left);
            // Row labels start at 5.1 spacings, past the fifth column.
            handLabels[i].setPosition(spacingX * 5.1f, spacingY * (3.3f + i));
            // Column labels alternate between 2.5 and 2.15 spacings high, odd columns lower.
            handLabels[i + 5].setPosition(spacingX * (0.5f + i), spacingY * (2.5f - 0.35f * (i % 2)));
        }
        if (getWidth() > getHeight()) {
            handLabels[10].setPosition(spacingX * 7f, spacingY * 7f);
        } else {
            handLabels[10].setPosition(spacingX * 2f, spacingY * 1f);
        }
    }

    private void refreshLabels() {
        int total = 0;
        // Each line's hand name is formatted with its score; the total turns salmon below maxScore
        // and chartreuse at or above it.
        for (int i = 0; i < 10; i++) {
            int rank = model.rankLine(i);
            int score = model.scoreLine(i);
            handLabels[i].setText(bundle.format(handNames[rank], score));
            total += score;
        }
        handLabels[10].setColor(total < model.maxScore() ? Color.SALMON : Color.CHARTREUSE);
        handLabels[10].setText(bundle.format("poker.solitaire.score", total, model.maxScore()));
    }

    static final class ShaderGroup extends Group implements Opacity {

        protected final ShaderProgram shader;
        private float alpha;

        public ShaderGroup(ShaderProgram shader){
            this.shader = shader;
        }

        @Override
        public final void setOpacity(float opacity) {
            this.alpha = opacity;
        }

        @Override
        public final float getOpacity() {
            return alpha;
        }

        @Override
        public final void draw(Batch batch, float parentAlpha) {
            // Swaps the shader only when it differs and restores the previous one afterwards, so
            // siblings draw with their own shader.
            ShaderProgram oldShader = batch.getShader();
            if (oldShader != shader) batch.setShader(shader);
            super.draw(batch, parentAlpha);
            if (oldShader != shader) batch.setShader(oldShader);
        }
    }
}
