/*
 * Supplies the UI for backgammon on top of the shared game widget factory. createGameActor
 * attaches a PlayerPanel to the host and binds a BackgammonRollListener, so panel rows follow slot
 * changes. createScreen assembles a BackgammonBoardScreen from many atlases, styles, sounds, a
 * continue button and a BackgammonIconFactory for accept and cancel buttons. Before play,
 * createPlayerList adds a stepper for the match length ("n.points"), a Crawford toggle and board
 * orientation toggles. During play, buildSettingsPanel adds dice selection and the same
 * orientation toggles. createGame builds the model and restores saved board state.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.board.view.BackgammonBoardScreen;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.PagedDialog;
import org.welvidex.fpack.widget.PanelBinding;
import org.welvidex.fpack.widget.PlayerPanel;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SelectDiceButton;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.StatsView;
import org.welvidex.fpack.widget.WidgetFactory;
import org.welvidex.fpack.widget.WidgetFactory.SelectableGroup;
import org.welvidex.util.AssetGroup;
import org.welvidex.dpifont.SnappingLabel;

public final class BackgammonGame extends GameWidgetFactory {

    @Override
    public final BorderHost createGameActor(Match match) {
        // The model class org.welvidex.games.BackgammonGame shares this class's simple name, so it
        // is written fully qualified throughout the file.
        BorderHost<org.welvidex.games.BackgammonGame.BackgammonSettings, org.welvidex.games.BackgammonGame> host = super.createGameActor((org.welvidex.games.BackgammonGame) match);
        PlayerPanel panel = new PlayerPanel(context, host);
        // PanelBinding pairs the host with a BackgammonRollListener, which rewrites the panel row
        // of whichever slot changes.
        host.addListener2(new PanelBinding(host, new BackgammonRollListener(panel, host)));
        return host;
    }

    @Override
    public final BorderHost createScreen(Match match) {
        org.welvidex.games.BackgammonGame game = (org.welvidex.games.BackgammonGame) match;

        // The icon factory gets this instance so that it can reach context.file when the screen
        // asks for buttons.
        BackgammonIconFactory f = new BackgammonIconFactory(this);
        // The continue button is packed so that its size is known before the screen receives it.
        Table tbl = WidgetFactory.createTitledIconButton(context.file, context.bundle, "icon-play", "continue.game");
        tbl.pack();
        // The dice skin is picked by indexing context.music.skins with the second entry of
        // gameData.diceFace.
        BackgammonBoardScreen screen = new BackgammonBoardScreen(game, context.transition, GameAssets.backgammonSprites.get(context.file), GameAssets.backgammonVideauSprites.get(context.file),
            GameAssets.fontDistanceShader.get(context.file), context.skin.get("russo-32", Label.LabelStyle.class), GameAssets.reversiAtlas.get(context.file),
            context.skin.getDrawable("dark-gray"), (com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable) context.skin.getDrawable("white"), context.skin.get(Label.LabelStyle.class), context.skin.getDrawable("burn-thin-frame"), f, tbl,
            GameAssets.swooshSound, GameAssets.errorSound, GameAssets.diceRollSound, context.bundle.get("roll.dice.fling"), context.skin.getDrawable("hand"),
            context.skin.get("default", LabelStyle.class), context.music.skins[context.gameData.diceFace[1]]);
        return screen;
    }

    public BackgammonGame(FPackGame2 game) {
        // Nothing is placed in the first asset group. The second holds everything createScreen
        // resolves, plus the dice texture, dice model and click sound.
        super(game, "backgammon",
            new AssetGroup(),
            new AssetGroup(GameAssets.fontDistanceShader, GameAssets.reversiAtlas, GameAssets.backgammonSprites, GameAssets.backgammonVideauSprites, GameAssets.diceTexture, GameAssets.dice6Model,
                GameAssets.swooshSound, GameAssets.diceRollSound, GameAssets.clickSound, GameAssets.errorSound));
    }

    @Override
    public final PlayerSelectPanel createPlayerList(boolean rnd, PlayerSelectPanel.SelectionListener selectionListener) {
        final PlayerSelectPanel<org.welvidex.games.BackgammonGame.BackgammonSettings> dialog = super.createPlayerList(rnd, selectionListener);
        dialog.seatView.model.setOppositeMode();

        dialog.getLabel("backgammon.options").setText(context.bundle.get("backgammon.options"));

        Table tbl = dialog.getPageContent("backgammon.options");

        // The Crawford toggle is stored under the "crawford" preference and defaults to true.
        SettingToggle easy = new SettingToggle(context.transition, context.skin, context.bundle, "backgammon.crawford",
            new SettingToggle.PreferenceValue(game, "crawford", Boolean.TRUE));

        final Table tbl2 = new Table();
        // The stored match length defaults to 1. After setup, the click handlers read the current
        // value back from label t2 rather than from the preferences.
        final int n = ((org.welvidex.games.BackgammonGame.BackgammonSettings) game).getPrefValue("n.points", 1);
        final Label t1 = new SnappingLabel(context.bundle.get("backgammon.play.for"), context.skin);
        final Label t2 = new SnappingLabel(Integer.toString(n), context.skin);
        final Label t3 = new SnappingLabel(context.bundle.get(n == 1 ? "backgammon.point" : "backgammon.points"), context.skin);
        final Image img1 = new Image(context.skin.getDrawable("icon-play-reverse"));
        final Image img2 = new Image(context.skin.getDrawable("icon-play"));
        img1.setSize(48, 48);
        img2.setSize(48, 48);
        // The two SelectableGroups act as minus and plus buttons; their highlighted flag marks the
        // end of the range that has been reached.
        final SelectableGroup sg1 = new SelectableGroup(context.file, img1);
        final SelectableGroup sg2 = new SelectableGroup(context.file, img2);
        tbl2.add(t1);
        tbl2.add(sg1);
        tbl2.add(t2);
        tbl2.add(sg2);
        tbl2.add(t3);

        // Decrement walks the allowed lengths 15, 11, 7, 5, 3, 1. It subtracts one and snaps any
        // skipped value down. For example, 15 becomes 14 and then 11, 7 becomes 6 and then 5, and
        // 3 becomes 2 and then 1.
        sg1.addListener(new ClickListener() {
            @Override
            public final void clicked(InputEvent event, float x, float y) {
                context.transition.playClick();
                int set = Integer.parseInt(t2.getText().toString());
                // At the lower bound the click only plays the sound; the preference and the labels
                // are left unchanged.
                if (set == 1) return;
                set--;
                if (set == 14) set = 11;
                if (set == 10) set = 7;
                if (set == 6) set = 5;
                if (set == 4) set = 3;
                if (set == 2) set = 1;
                sg2.highlighted = set == 15;
                sg1.highlighted = set == 1;
                ((org.welvidex.games.BackgammonGame.BackgammonSettings) game).putPrefValue("n.points", set);
                t2.setText(Integer.toString(set));
                t3.setText(context.bundle.get(set == 1 ? "backgammon.point" : "backgammon.points"));
            }
        });
        // Increment walks the same values upward: it adds one and snaps skipped values up. For
        // example, 7 becomes 8 and then 11, 11 becomes 12 and then 15, and 1 becomes 2 and then 3.
        // A value of 15 returns early.
        sg2.addListener(new ClickListener() {
            @Override
            public final void clicked(InputEvent event, float x, float y) {
                context.transition.playClick();
                int set = Integer.parseInt(t2.getText().toString());
                if (set == 15) return;
                set++;
                if (set == 12) set = 15;
                if (set == 8) set = 11;
                if (set == 6) set = 7;
                if (set == 4) set = 5;
                if (set == 2) set = 3;
                sg2.highlighted = set == 15;
                sg1.highlighted = set == 1;
                ((org.welvidex.games.BackgammonGame.BackgammonSettings) game).putPrefValue("n.points", set);
                t2.setText(Integer.toString(set));
                t3.setText(context.bundle.get(set == 1 ? "backgammon.point" : "backgammon.points"));
            }
        });

        // The initial highlight comes from the stored value, so a length of 1 or 15 is marked as
        // soon as the dialog opens.
        sg2.highlighted = n == 15;
        sg1.highlighted = n == 1;

        tbl.add(tbl2).expandX().center().row();
        tbl.add(easy).expandX().center().row();

        // In this dialog the board toggles are backed by the game's preference store.
        addBoardOptions(dialog, ((org.welvidex.games.BackgammonGame.BackgammonSettings) game).getPrefs());

        return dialog;
    }

    @Override
    public final Actor createExtraPanel(GameSetup game) {
        // The summary reads "n.points" with the same default of 1 and the same singular/plural
        // choice as the stepper.
        int n = game.getOptions().getInteger("n.points", 1);
        return new InfoBuilder(context.skin, context.bundle, game)
            .addText(context.bundle.get("backgammon.play.for") + " " + n + " " + context.bundle.get(n == 1 ? "backgammon.point" : "backgammon.points"))
            .addBoolean("crawford", "backgammon.crawford")
            .build();
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel(BorderHost host) {
        SoundSettingsPanel dialog = super.buildSettingsPanel(host);
        dialog.getPageContent("ui.settings").add(new SelectDiceButton(context)).left().row();
        // During a match, the board toggles write to the running match's config options rather
        // than to the preference store used before play.
        GameSetup settings = host.getModel().getConfig();
        addBoardOptions(dialog, settings.getOptions());
        return dialog;
    }

    @Override
    public final StatsView buildStatsPanel() {
        StatsView sv = super.buildStatsPanel();
        // The dice page is added to this game's stats.
        sv.isFirstPage();
        return sv;
    }

    /**
     * Both toggles default to true. The second one's preference key is "white.at.bottom", which
     * differs from its label key "backgammon.white.on.bottom".
     */
    private void addBoardOptions(PagedDialog dialog, com.badlogic.gdx.Preferences prefs) {
        dialog.getPageContent("ui.settings").add(new SettingToggle(context.transition, context.skin, context.bundle, "backgammon.jan.on.right",
            new SettingToggle.PreferenceValue(prefs, "jan.on.right", Boolean.TRUE))).row();
        dialog.getPageContent("ui.settings").add(new SettingToggle(context.transition, context.skin, context.bundle, "backgammon.white.on.bottom",
            new SettingToggle.PreferenceValue(prefs, "white.at.bottom", Boolean.TRUE))).row();
    }

    @Override
    public final Match createGame(GameSetup setup, int[] boardState) {
        // A null boardState starts a new game; otherwise the saved state is loaded into the model
        // before it is returned.
        org.welvidex.games.BackgammonGame game = new org.welvidex.games.BackgammonGame(setup);
        if (boardState != null) {
            game.loadState(boardState, false, true, true);
        }
        return game;
    }

}
