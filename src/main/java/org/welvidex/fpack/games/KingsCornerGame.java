/*
 * Builds the Kings Corner card game screens. The constructor registers the id "kings.corner" with
 * two asset groups and passes that game's stored settings to KingsCornerTable.configureOptions.
 * createGame builds the model and restores any saved state, and createScreen renders it in a
 * KingsCornerTable. The player list adds a 25 or 50 choice under "score.target", which
 * createExtraPanel maps back to labels, and the settings panel adds a card-face selector and a
 * packed-piles toggle stored under "stack.pile".
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.KingsCornerTable;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.CardSpriteBuilder;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SelectCardFace;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.WidgetFactory;
import org.welvidex.util.AssetGroup;

public final class KingsCornerGame extends GameWidgetFactory {
    @Override
    public final BorderHost createScreen(Match match) {
        // The cast fails for any match not built by createGame here.
        final org.welvidex.games.KingsCornerGame m = (org.welvidex.games.KingsCornerGame) match;
        final ShaderProgram sp = GameAssets.cardShader.get(this.context.file);
        final com.badlogic.gdx.graphics.g2d.TextureAtlas ta = GameAssets.cardsAtlas.get(this.context.file);

        // The table receives the card sprite builder, skin drawables including a white shadow
        // tinted to half alpha, two label styles, a source for the end-turn actor and a continue
        // button built once here.
        return new KingsCornerTable(m, new CardSpriteBuilder(this.context.batchPool, ta, sp, this.context.gameData),
                context.skin.getDrawable("dark-gray"),
                context.skin.getDrawable("white"),
                context.skin.get(Label.LabelStyle.class),
                context.skin.getDrawable("burn-thin-frame"),
                context.skin.newDrawable("shadow", 1f, 1f, 1f, 0.5f),
                context.skin.getDrawable("black-mini-frame"),
                context.skin.get("default-black", Label.LabelStyle.class),
                new KingsCornerTable.ActorSource() {
                    // create builds a new icon-and-text actor on every call, unlike the continue
                    // button, which is a single instance made when the screen is created.
                    @Override
                    public final com.badlogic.gdx.scenes.scene2d.Actor create() {
                        return WidgetFactory.createIconWithText(context.file, "icon-play", context.bundle.get("kings.corner.end.turn"));
                    }
                }, WidgetFactory.createTitledIconButton(this.context.file, this.context.bundle, "icon-play", "continue.game"),
                this.context.transition, GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound
        );


    }

    public KingsCornerGame(FPackGame2 context) {
        super(context, "kings.corner", new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas),
                new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas, GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound));
        // configureOptions runs once per factory, at construction, on the settings object looked
        // up under the same id passed to super.
        KingsCornerTable.configureOptions(context.gameState.getGame("kings.corner"));
    }

    @Override
    public final com.badlogic.gdx.scenes.scene2d.Actor createExtraPanel(GameSetup gameSetup) {
        // The two score values shown here match the two buttons offered in createPlayerList.
        return new InfoBuilder(this.context.skin, this.context.bundle, gameSetup)
                .addValue("score.target", 25, "kings.corner.score.25")
                .addValue("score.target", 50, "kings.corner.score.50")
                .build();
    }


    @Override
    public final PlayerSelectPanel createPlayerList(boolean pack, PlayerSelectPanel.SelectionListener listener) {
        // The score choice goes on the base panel's game.settings page rather than a page of its
        // own.
        var panel = super.createPlayerList(pack, listener);

        Table tab = panel.getPageContent("game.settings");
        ButtonGroup buttonGroup = new ButtonGroup<>();
        // Buttons join the group with minimum check count 0 so each reads its state from the
        // preference; raising it to 1 afterwards keeps one target always selected, writing 25 or
        // 50 into score.target.
        buttonGroup.setMinCheckCount(0);
        OptionButton.PreferenceValue pref = new OptionButton.PreferenceValue(this.game, "score.target");
        tab.add(new OptionButton(this.context.transition, this.context.skin, this.context.bundle, this.context.fontName, this.context.listener,
                "kings.corner.score.25", buttonGroup, 25, false, pref)).row();
        tab.add(new OptionButton(this.context.transition, this.context.skin, this.context.bundle, this.context.fontName, this.context.listener,
                "kings.corner.score.50", buttonGroup, 50, false, pref)).row();
        buttonGroup.setMinCheckCount(1);

        return panel;
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel(BorderHost table) {
        SoundSettingsPanel panel = super.buildSettingsPanel(table);

        {
            // The card-face selector is registered as a disposable so it is released with the
            // panel.
            SelectCardFace sc = new SelectCardFace(this.context, 0, 1, 3);
            panel.addDisposable((Disposable) sc);
            panel.getPageContent("ui.settings").add(sc).left().row();
        }
        {
            // The packed-piles toggle reads and writes the game's stack.pile preference.
            panel.getPageContent("ui.settings").add(new SettingToggle(this.context.transition, this.context.skin, this.context.bundle,
                    "kings.corner.packed.piles", new SettingToggle.PreferenceValue(this.game, "stack.pile"))).left().row();
        }

        return panel;
    }

    @Override
    public final Match createGame(GameSetup gameSetup, int[] state) {
        // A null state means a new game; otherwise the saved array is loaded with the shared
        // flags.
        var m = new org.welvidex.games.KingsCornerGame(gameSetup);
        if ((state) != null) {
            m.loadState(state, false, true, true);
        }
        return m;
    }
    
}
