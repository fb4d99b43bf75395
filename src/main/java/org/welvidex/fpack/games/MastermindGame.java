/*
 * Builds the scene2d interface for the Mastermind game on top of GameWidgetFactory: a summary of
 * the colour count, a chooser for 6 or 8 colours with a colour-blind switch, a settings toggle, a
 * footer and the BoardActor screen. The colour count is stored under the n.colors key and the
 * colour-blind flag under color.blind, which defaults to false. createGame builds the model from a
 * setup and can restore a saved state. createScreen wraps the model in a BoardActor that uses
 * sprites and pawn regions from atlases taken from context.file.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import org.welvidex.games.MastermindGame.MastermindDef;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.BoardActor;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.GameFooter;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.util.AssetGroup;

public final class MastermindGame extends GameWidgetFactory
{

    public MastermindGame (FPackGame2 context)
    {
        // The second asset group adds the click and error sounds that createScreen passes to
        // BoardActor.
        super (context, "mastermind", //
               new AssetGroup (GameAssets.mastermindSprites, GameAssets.pawnAtlas), //
               new AssetGroup (GameAssets.mastermindSprites, GameAssets.pawnAtlas, GameAssets.clickSound,
                               GameAssets.errorSound));
        BoardActor.setDefaults (context.gameState.getGame ("mastermind"));
    }

    public Actor createExtraPanel (GameSetup game)
    {
        // Pairs the two n.colors values, 6 and 8, with their labels for the given setup.
        return new InfoBuilder (context.skin, context.bundle, game) //
            .addValue ("n.colors", 6, "mastermind.option.6") //
            .addValue ("n.colors", 8, "mastermind.option.8") //
            .build ();
    }

    public PlayerSelectPanel createPlayerList (boolean small, PlayerSelectPanel.SelectionListener adapter)
    {
        PlayerSelectPanel<MastermindDef> panel = super.createPlayerList (small, adapter);

        // Selection rules
        Table table = panel.getPageContent ("game.settings");
        ButtonGroup options = new ButtonGroup ();
        OptionButton.PreferenceValue opref = new OptionButton.PreferenceValue (game, "n.colors");

        // libGDX's ButtonGroup checks a newly added button while fewer than the minimum are
        // checked, so a minimum of zero keeps the first option from being forced on. Raising it to
        // one afterwards keeps one option checked from then on.
        options.setMinCheckCount (0);

        table.add (new OptionButton (context.transition, context.skin, context.bundle, context.fontName,
                                     context.listener, "mastermind.option.6", options, 6, false, opref)).row ();
        table.add (new OptionButton (context.transition, context.skin, context.bundle, context.fontName,
                                     context.listener, "mastermind.option.8", options, 8, false, opref)).row ();

        options.setMinCheckCount (1);

        // Colour-blind toggle stored in the game's preferences, off when no value was stored.
        table
            .add (new SettingToggle (context.transition, context.skin, context.bundle, "mastermind.color.blind",
                                     new SettingToggle.PreferenceValue (game, "color.blind", Boolean.FALSE))) //
            .row ();

        return panel;
    }

    @Override
    public final BorderHost createGameActor (Match match)
    {
        org.welvidex.games.MastermindGame game = (org.welvidex.games.MastermindGame)match;
        BorderHost<MastermindDef, org.welvidex.games.MastermindGame> actor = super.createGameActor (game);

        // The footer is created only for its effect on actor; the reference is not kept.
        new GameFooter (context, actor, false);

        return actor;
    }

    @Override
    public SoundSettingsPanel buildSettingsPanel (BorderHost table)
    {
        SoundSettingsPanel p = super.buildSettingsPanel (table);

        // Unlike the chooser's toggle, which is bound to the factory's game, this one is bound to
        // the config of the match shown in table.
        p.getPageContent ("ui.settings").add (
            new SettingToggle (context.transition, context.skin, context.bundle, "mastermind.color.blind",
                               new SettingToggle.PreferenceValue (table.getModel ().getConfig (), "color.blind",
                                                                    Boolean.FALSE)))
            .row ();
        return p;
    }

    @Override
    public final Match createGame (GameSetup g, int[] initialState)
    {
        org.welvidex.games.MastermindGame game = new org.welvidex.games.MastermindGame (g);
        // A non-null initialState restores a saved game into the new model.
        if (initialState != null) {
            game.loadState (initialState, false, true, true);
        }
        return game;
    }

    @Override
    public final BorderHost createScreen (Match match)
    {
        org.welvidex.games.MastermindGame game = (org.welvidex.games.MastermindGame)match;

        // Pawns are drawn from diffuse and specular regions plus the pawn-blind region set, and
        // the cancel icon comes from the skin's atlas.
        return new BoardActor (game, context.transition, GameAssets.mastermindSprites.get (context.file), //
                               GameAssets.pawnAtlas.get (context.file).findRegion ("pawn-diffuse"), //
                               GameAssets.pawnAtlas.get (context.file).findRegion ("pawn-specular"), //
                               GameAssets.pawnAtlas.get (context.file).findRegions ("pawn-blind"), //
                               GameAssets.skin.get (context.file).getAtlas ().findRegion ("icon-cancel"), //
                               GameAssets.clickSound, GameAssets.errorSound);
    }

}
