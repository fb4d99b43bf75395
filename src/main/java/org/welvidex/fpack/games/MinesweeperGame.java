/*
 * Supplies Minesweeper's setup panel, info panel, settings and board to the shared widget
 * framework. Three parallel arrays define the difficulty presets, and both the info panel and the
 * level option buttons translate between a stored width, height and mine count and a preset index
 * from 0 to 2. A left-handed setting edited in the settings panel is written to shared game data,
 * and the board subclass built in createScreen checks it each frame to place its info panel. For
 * games with more than one player and fast start on, buildGameView plays a random first
 * exploration before returning the board.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;

import org.welvidex.games.Minesweeper;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.MinesweeperBoard;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.util.AssetGroup;

public final class MinesweeperGame extends GameWidgetFactory {

    /**
     * Parallel to heights, mineCounts and levelKeys, so index i is one preset: 0 is 9 by 9 with 10
     * mines, 1 is 16 by 16 with 40 and 2 is 22 by 22 with 99. Two loops use a fixed count of 3, so
     * all four arrays must keep that length and the same order.
     */
    final int[] widths = new int[]{9, 16, 22};
    final int[] heights = new int[]{9, 16, 22};
    final int[] mineCounts = new int[]{10, 40, 99};

    private final String[] levelKeys = new String[]{"minesweeper.beginer",
        "minesweeper.intermediate",
        "minesweeper.expert"
    };

    @Override
    public final BorderHost createGameActor(Match m) {
        // The cast narrows the match to Minesweeper for the typed base host, and the palette
        // padding is adjusted on that host before it is returned.
        BorderHost<Minesweeper.MinesweeperInfo, Minesweeper> host = super.createGameActor((Minesweeper) m);

        host.getPalette().setPadding(2, new Rectangle(16, 64, 32, 80));

        return host;
    }

    @Override
    public final BorderHost createScreen(Match g) {

        // An anonymous subclass is used only to override act. Each call cuts fresh sprites from
        // the Minesweeper atlas and passes the battleship atlas whole.
        return new MinesweeperBoard((Minesweeper) g,
            context.transition,
            new com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable(GameAssets.minesweeperAtlas.get(context.file).createSprite("clear-sea")),
            new com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable(GameAssets.minesweeperAtlas.get(context.file).createSprite("sea")),
            new com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable(GameAssets.minesweeperAtlas.get(context.file).createSprite("red-flag")),
            new com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable(GameAssets.minesweeperAtlas.get(context.file).createSprite("sea-mine")),
            new com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable(GameAssets.minesweeperAtlas.get(context.file).createSprite("shovel")),
            context.skin.getDrawable("white"),
            GameAssets.battleshipAtlas.get(context.file),
            context.skin.get("russo-32", Label.LabelStyle.class),
            context.skin.get("russo-14", Label.LabelStyle.class),
            GameAssets.fontDistanceShader.get(context.file),
            GameAssets.explosionSound,
            GameAssets.clickSound,
            GameAssets.swooshSound,
            GameAssets.errorSound) {
            @Override
            public final void act(float delta) {
                // The base act runs first, and then the panel side is brought in line with the
                // left-handed flag.
                super.act(delta);
                boolean onRight = !context.gameData.leftHanded;
                // Comparing against the stored side means the layout is invalidated only on the
                // frame after the flag changes, not on every frame. For example, setting
                // leftHanded to true makes onRight false, so panelOnRight flips once and infoPanel
                // is laid out again.
                if (panelOnRight != onRight) {
                    panelOnRight = onRight;
                    infoPanel.invalidateHierarchy();
                }
            }
        };
    }

    public MinesweeperGame(FPackGame2 game) {
        // The second asset group lists the font shader, both atlases and the four sounds that
        // createScreen fetches or passes to the board.
        super(game,
            "minesweeper",
            new AssetGroup(),
            new AssetGroup(GameAssets.fontDistanceShader, GameAssets.minesweeperAtlas, GameAssets.battleshipAtlas, GameAssets.swooshSound, GameAssets.explosionSound, GameAssets.clickSound, GameAssets.errorSound));

    }

    @Override
    public final WidgetGroup buildGameView(GameSetup setup) {
        // Fast start applies only with more than one player. The option defaults to true when the
        // setup has no "fast.start" value, and single-player setups go straight to the base view.
        if (setup.getPlayerCount() > 1 && setup.getOptions().getBoolean("fast.start", true)) {
            MinesweeperBoard board = (MinesweeperBoard) super.buildGameView(setup);
            // Fast start: explore a random cell before the first move
            Minesweeper g = (Minesweeper) board.model;
            // MathUtils.random(n) returns a value from 0 through n inclusive, so passing width
            // minus 1 and height minus 1 can pick any cell; on a 16 by 16 board each coordinate
            // falls in 0 to 15. The indexed explore action is then applied to the model as its
            // first step.
            int initialMove = g.exploreAction
                .getIndexed(MathUtils.random(board.model.getWidth() - 1),
                    MathUtils.random(board.model.getHeight() - 1));
            board.model.step(initialMove);

            // markMode is switched on only after the opening exploration has been applied.
            board.markMode = true;
            return board;
        }
        return super.buildGameView(setup);
    }

    @Override
    public final Actor createExtraPanel(GameSetup setup) {
        InfoBuilder builder = new InfoBuilder(context.skin, context.bundle, setup);
        final int width = setup.getOptions().getInteger("width");
        final int height = setup.getOptions().getInteger("height");
        final int mineCount = setup.getOptions().getInteger("n.mines");

        // A level label is added only when all three values match a preset. A custom size such as
        // 10 by 10 with 15 mines adds no level text, while the fast start entry is always listed.
        for (int i = 0; i < 3; ++i) {
            if (width == widths[i] && height == heights[i] && mineCount == mineCounts[i]) {
                builder.addText(context.bundle.get(levelKeys[i]));
            }
        }
        builder.addBoolean("fast.start", "minesweeper.fast.start");
        return builder.build();
    }

    @Override
    public final PlayerSelectPanel createPlayerList(boolean editable, PlayerSelectPanel.SelectionListener listener) {
        PlayerSelectPanel<Minesweeper.MinesweeperInfo> panel = super.createPlayerList(editable, listener);
        Table extra = panel.getPageContent("game.settings");
        {

            // The group ties the three level buttons to one IntSetting, so checking a button
            // writes that button's preset.
            ButtonGroup group = new ButtonGroup<>();

            // Maps the width/height/mine count triple to a difficulty level index
            OptionButton.IntSetting gameSetting = new OptionButton.IntSetting() {

                @Override
                public int get() {
                    // Reads the three stored values and returns the first preset index whose
                    // width, height and mine count all match; 16, 16 and 40 give 1.
                    final int width = ((Minesweeper.MinesweeperInfo) MinesweeperGame.this.game).getPrefIndex("width");
                    final int height = ((Minesweeper.MinesweeperInfo) MinesweeperGame.this.game).getPrefIndex("height");
                    final int mineCount = ((Minesweeper.MinesweeperInfo) MinesweeperGame.this.game).getPrefIndex("n.mines");
                    for (int i = 0; i < widths.length; ++i) {
                        if (width == widths[i] && height == heights[i] && mineCount == mineCounts[i]) {
                            return i;
                        }
                    }
                    set(0);
                    // When no preset matches, set(0) overwrites the stored values with the index 0
                    // preset (9 by 9, 10 mines) so the stored values and the checked button agree,
                    // and then 0 is returned.
                    return 0;
                }

                // Writes all three arrays at the given index; a value outside 0 to 2 throws
                // ArrayIndexOutOfBoundsException.
                @Override
                public void set(int value) {
                    ((Minesweeper.MinesweeperInfo) MinesweeperGame.this.game).putPrefValue("width", widths[value]);
                    ((Minesweeper.MinesweeperInfo) MinesweeperGame.this.game).putPrefValue("height", heights[value]);
                    ((Minesweeper.MinesweeperInfo) MinesweeperGame.this.game).putPrefValue("n.mines", mineCounts[value]);
                }
            };

            // The minimum check count is 0 while the buttons are added so the group does not
            // force-check the first one, and 1 afterwards so one level stays checked.
            group.setMinCheckCount(0);
            for (int i = 0; i < 3; ++i) {
                extra.add(new OptionButton(context.transition,
                    context.skin,
                    context.bundle,
                    context.fontName,
                    context.listener,
                    levelKeys[i],
                    group,
                    i,
                    false,
                    gameSetting)).row();
            }
            group.setMinCheckCount(1);
            // A white rule two pixels high separates the level buttons from the fast start toggle.
            extra.add(new Image(context.skin.getDrawable("white"))).height(2).fill().
                expandX().pad(2, 0, 2, 0).row();
            extra.add(new SettingToggle(context.transition, context.skin, context.bundle, "minesweeper.fast.start", new SettingToggle.PreferenceValue(MinesweeperGame.this.game, "fast.start"))).row();

        }
        return panel;
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel(BorderHost host) {

        SoundSettingsPanel settings = super.buildSettingsPanel(host);
        {
            // The toggle reads and writes context.gameData.leftHanded directly; the board's act
            // override picks up the change on its next frame.
            settings.getPageContent("ui.settings").add(new SettingToggle(context.transition,
                context.skin,
                context.bundle,
                "left.handed",
                new SettingToggle.BooleanSetting() {

                    @Override
                    public boolean getValue() {
                        return context.gameData.leftHanded;
                    }

                    @Override
                    public void setValue(boolean value) {
                        context.gameData.leftHanded = value;
                    }
                })).left().row();

        }
        return settings;
    }

    @Override
    public final Match createGame(GameSetup setup, int[] state) {
        Minesweeper g = new Minesweeper(setup);

        if (state != null) {
            // A null state starts a new board; otherwise the saved ints are loaded into the fresh
            // model.
            g.loadState(state, false, true, true);
        }
        return g;
    }
}
