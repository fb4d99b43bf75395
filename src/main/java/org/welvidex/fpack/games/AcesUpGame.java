/*
 * Supplies the Aces Up game's widgets and screen to the shared game-widget framework by overriding
 * its factory hooks. A numeric "variant" preference ties the pieces together. The setup panel
 * writes 0, 1 or 2 through option buttons, and the info panel shows the label for the stored
 * value. createScreen reads the model's variant to choose between the tarot sprite factory and the
 * standard card sprite builder. createGame builds the AcesUp model, restoring a saved int state
 * when one is given, and createScreen wraps that model in a board controller with the card move,
 * flip and error sounds.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.games.AcesUp;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.BoardController;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.CardSpriteBuilder;
import org.welvidex.fpack.CardSprites;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.TarotCardFactory;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.GameFooter;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SelectCardFace;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.util.AssetGroup;

public final class AcesUpGame extends GameWidgetFactory {

    public AcesUpGame(FPackGame2 game) {
        // The second asset group repeats the shader and atlas and adds the move, flip and error
        // sounds that createScreen hands to the board controller.
        super(game,
            "aces.up",
            new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas),
            new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas, GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound));
    }

    @Override
    public final BorderHost<AcesUp.AcesUpProfile, AcesUp> createGameActor(Match m) {

        // The cast narrows the match to AcesUp so the base host is typed for this game's profile;
        // a match of any other type fails here with a ClassCastException.
        BorderHost<AcesUp.AcesUpProfile, AcesUp> host = super.createGameActor((AcesUp) m);

        // The footer is built with the host and the reference is dropped, so any link between them
        // comes from its constructor.
        new GameFooter(context, host, true);

        return host;
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel(BorderHost host) {

        SoundSettingsPanel settings = super.buildSettingsPanel(host);

        // The two face selectors take different numeric arguments. Each is registered with the
        // settings panel through addDisposable and then placed left-aligned on its own row of the
        // "ui.settings" page, back-face selector first.
        SelectCardFace backFaceSelect = new SelectCardFace(context, 0, 1, 3, 4);
        settings.addDisposable((Disposable) backFaceSelect);
        settings.getPageContent("ui.settings").add(backFaceSelect).left().row();

        SelectCardFace faceSelect = new SelectCardFace(context, 3, 1, 3);
        settings.addDisposable((Disposable) faceSelect);
        settings.getPageContent("ui.settings").add(faceSelect).left().row();

        return settings;
    }

    @Override
    public final Actor createExtraPanel(GameSetup setup) {
        // The values 0, 1 and 2 match the values that the option buttons in createPlayerList store
        // and the variant check in createScreen, so the info panel labels whichever variant the
        // setup holds.
        return new InfoBuilder(context.skin, context.bundle, setup)
            .addValue("variant", 0, "aces.up.variant.base")
            .addValue("variant", 1, "aces.up.variant.two.deck")
            .addValue("variant", 2, "aces.up.variant.tarot")
            .build();
    }

    @Override
    public final PlayerSelectPanel<AcesUp.AcesUpProfile> createPlayerList(boolean editable, PlayerSelectPanel.SelectionListener listener) {
        PlayerSelectPanel<AcesUp.AcesUpProfile> panel = super.createPlayerList(editable, listener);
        Table extra = panel.getPageContent("aces.up.variant");
        {
            // The group makes the three options mutually exclusive; all of them write the same
            // "variant" preference through gameSetting, each with its own value 0, 1 or 2.
            ButtonGroup group = new ButtonGroup<>();
            OptionButton.PreferenceValue gameSetting = new OptionButton.PreferenceValue(this.game, "variant");
            // With a minimum of 0 while the buttons join, libGDX's ButtonGroup does not force the
            // first added button to be checked, so the initial choice can follow the stored
            // preference.
            group.setMinCheckCount(0);
            extra.add(new OptionButton(context.transition,
                context.skin,
                context.bundle,
                context.fontName,
                context.listener,
                "aces.up.variant.base",
                group,
                0,
                false,
                gameSetting)).expandX().left().row();

            extra.add(new OptionButton(context.transition,
                context.skin,
                context.bundle,
                context.fontName,
                context.listener,
                "aces.up.variant.two.deck",
                group,
                1,
                false,
                gameSetting)).expandX().left().row();

            extra.add(new OptionButton(context.transition,
                context.skin,
                context.bundle,
                context.fontName,
                context.listener,
                "aces.up.variant.tarot",
                group,
                2,
                false,
                gameSetting)).expandX().left().row();
            // Raising the minimum to 1 after all three buttons are added keeps one variant
            // checked; clicking the checked option cannot leave the group empty.
            group.setMinCheckCount(1);
        }
        return panel;
    }

    @Override
    public final Match createGame(GameSetup setup, int[] state) {
        AcesUp g = new AcesUp(setup);

        // A null state means a fresh deal; otherwise the saved ints are loaded into the new model
        // before it is returned.
        if (state != null) {
            g.loadState(state, false, true, true);
        }
        return g;
    }

    @Override
    public final BorderHost createScreen(Match m) {
        AcesUp g = (AcesUp) m;
        com.badlogic.gdx.graphics.glutils.ShaderProgram cse = GameAssets.cardShader.get(context.file);
        com.badlogic.gdx.graphics.g2d.TextureAtlas atlas = GameAssets.cardsAtlas.get(context.file);
        // Variant 2 is the tarot deck
        CardSprites cardSprites = g.getVariant() == 2
            ? new TarotCardFactory(context.batchPool, atlas, cse, context.gameData)
            : new CardSpriteBuilder(context.batchPool, atlas, cse, context.gameData);

        // Both sprite factories are built from the same batch pool, atlas, shader and game data,
        // so the controller works with either one through the CardSprites type.
        return new BoardController(g, context.transition, cardSprites, GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound);
    }
}
