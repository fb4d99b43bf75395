/*
 * Supplies the screens and setup widgets for the animal war card game. The constructor hands the
 * base factory the "animal.war" id and its asset groups, and registers the game's card type with
 * BorderLayoutView. createScreen reads the "card.type" option to pick a sprite source: 0 gives a
 * BattleCardFactory capped at the game's card count, and any other value gives a
 * CardSpriteBuilder. createPlayerList lets the player choose "n.cards" (4 to 8) and "card.type" (0
 * or 1), and createExtraPanel summarises the chosen card count. createGame builds the AnimalWar
 * model and restores a saved board when one is passed.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.games.AnimalWar;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.board.view.BorderLayoutView;
import org.welvidex.fpack.BattleCardFactory;
import org.welvidex.fpack.CardSpriteBuilder;
import org.welvidex.fpack.CardSprites;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SelectCardFace;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.util.AssetGroup;

public final class AnimalWarGame extends GameWidgetFactory {

    @Override
    public final BorderHost createScreen(Match match) {
        // The match must be an AnimalWar, as createGame builds; any other Match subtype throws
        // ClassCastException here.
        AnimalWar game = (AnimalWar) match;

        com.badlogic.gdx.graphics.glutils.ShaderProgram shader = GameAssets.cardShader.get(context.file);
        com.badlogic.gdx.graphics.g2d.TextureAtlas atlas = GameAssets.cardsAtlas.get(context.file);
        CardSprites sprites;
        // "card.type" defaults to 0 when unset. The values match the buttons in createPlayerList:
        // 0 is the animals face and 1 is the traditional face.
        if (game.getConfig().getOptions().getInteger("card.type", 0) == 0) {
            // The variable is typed as CardSprites, so it is cast back to BattleCardFactory on the
            // next line to set maxLevel from the game's card count.
            sprites = new BattleCardFactory(context.batchPool, atlas, context.skin.getAtlas(), shader, context.gameData);
            ((BattleCardFactory) sprites).maxLevel = game.getCardCount();
        } else {
            CardSpriteBuilder builder = new CardSpriteBuilder(context.batchPool, atlas, shader, context.gameData);
            sprites = builder;
        }
        // The shaders and the atlas are resolved with get(context.file), but the sounds are passed
        // as GameAssets handles; all of them appear in the second asset group given in the
        // constructor.
        return new BorderLayoutView(game, context.transition, sprites, context.skin.get("russo-32", LabelStyle.class), GameAssets.fontDistanceShader.get(context.file),
            GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound);
    }

    public AnimalWarGame(FPackGame2 context) {
        // The second asset group repeats the card shader and atlas from the first and adds the
        // font shader and the three sounds that createScreen passes to the view.
        super(context, "animal.war",
            new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas),
            new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas, GameAssets.fontDistanceShader, GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound));
        // The game entry is looked up by the same "animal.war" id that is passed to super.
        BorderLayoutView.registerCardType(context.gameState.getGame("animal.war"));
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel(BorderHost host) {
        SoundSettingsPanel dialog = super.buildSettingsPanel(host);

        // The inherited game field is cast to AnimalWarSettings to read the stored card type,
        // again defaulting to 0.
        int cardType = ((AnimalWar.AnimalWarSettings) game).getPrefs().getInteger("card.type", 0);
        // The first argument depends on the card type: the animals face (0) passes 2, and any
        // other type passes 0.
        SelectCardFace face = new SelectCardFace(context, cardType == 0 ? 2 : 0, 1, 3);
        // Registering the face as a disposable ties its cleanup to the dialog's.
        dialog.addDisposable((Disposable) face);
        dialog.getPageContent("ui.settings").add(face).left().row();
        return dialog;
    }

    @Override
    public final Actor createExtraPanel(GameSetup game) {
        // Each addValue pairs one possible "n.cards" value with its label key, covering the same
        // five values (4 to 8) offered in createPlayerList.
        return new InfoBuilder(context.skin, context.bundle, game)
            .addValue("n.cards", 4, "animal.war.n.cards.4")
            .addValue("n.cards", 5, "animal.war.n.cards.5")
            .addValue("n.cards", 6, "animal.war.n.cards.6")
            .addValue("n.cards", 7, "animal.war.n.cards.7")
            .addValue("n.cards", 8, "animal.war.n.cards.8")
            .build();
    }

    @Override
    public final PlayerSelectPanel createPlayerList(boolean rnd, PlayerSelectPanel.SelectionListener selectionListener) {
        PlayerSelectPanel<AnimalWar.AnimalWarSettings> dialog = super.createPlayerList(rnd, selectionListener);
        // The "n.cards" page keeps its id, but its label shows the "game.settings" text.
        dialog.getLabel("n.cards").setText(context.bundle.get("game.settings"));

        Table tbl = dialog.getPageContent("n.cards");
        ButtonGroup<OptionButton> group = new ButtonGroup<>();
        // In libGDX, a ButtonGroup with a minimum check count above zero checks the first button
        // added to it. Holding the count at 0 while the buttons are built avoids that, and raising
        // it to 1 afterwards stops the player from clearing every option.
        group.setMinCheckCount(0);
        // All five buttons share one PreferenceValue on "n.cards", and each carries its own number
        // from 4 to 8.
        OptionButton.PreferenceValue value = new OptionButton.PreferenceValue(game, "n.cards");
        tbl.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "animal.war.n.cards.4", group, 4, false, value)).row();
        tbl.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "animal.war.n.cards.5", group, 5, false, value)).row();
        tbl.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "animal.war.n.cards.6", group, 6, false, value)).row();
        tbl.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "animal.war.n.cards.7", group, 7, false, value)).row();
        tbl.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "animal.war.n.cards.8", group, 8, false, value)).row();
        group.setMinCheckCount(1);

        //options
        tbl = dialog.getPageContent("game.settings");
        // A fresh group and value are used for "card.type", with the same min-count pattern; its
        // values 0 and 1 are the ones createScreen tests.
        group = new ButtonGroup<>();
        group.setMinCheckCount(0);
        value = new OptionButton.PreferenceValue(game, "card.type");
        tbl.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "animal.war.card.animals", group, 0, false, value)).row();
        tbl.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "animal.war.card.traditional", group, 1, false, value)).row();
        group.setMinCheckCount(1);

        return dialog;
    }

    @Override
    public final Match createGame(GameSetup setup, int[] boardState) {
        // A null boardState starts a new game; otherwise the saved state is loaded into the new
        // model before it is returned.
        AnimalWar game = new AnimalWar(setup);
        if (boardState != null) {
            game.loadState(boardState, false, true, true);
        }
        return game;
    }
}
