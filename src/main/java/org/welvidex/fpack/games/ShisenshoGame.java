/*
 * Connects the Shisensho tile-pairing model to a PairLinkView that draws tiles with
 * MahjongTileSprites. The remaining tile count is shown in one of two ways, chosen by player
 * count. With more than one player, a StatusUpdater writes it in front of the status text in row 0
 * of a PlayerPanel. With one player, slot 2 of a GameFooter carries it. The deal option is set to
 * a random deal index when the player list opens, and also in createSetup when the finished game's
 * result is 1; the setup summary shows the deal number. The highlight option is registered once in
 * the constructor and is toggled from both the settings panel and the player-select panel.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import org.welvidex.games.Shisensho;
import org.welvidex.games.Shisensho.ShisenshoDef;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.board.view.PairLinkView;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.MahjongTileSprites;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.GameFooter;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.MahjongTileButton;
import org.welvidex.fpack.widget.PlayerPanel;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.StatusUpdater;
import org.welvidex.util.AssetGroup;
import org.welvidex.dpifont.SnappingLabel;

public final class ShisenshoGame
extends GameWidgetFactory {

    @Override
    public final BorderHost createGameActor(Match game) {
        Shisensho nogame = (Shisensho)game;
        final BorderHost model = super.createGameActor(nogame);
        // Exactly one player takes the footer branch below; any higher count takes the player
        // panel.
        if (((Match)nogame).getConfig().getPlayerCount() > 1) {
            PlayerPanel playerPanel = new PlayerPanel(this.context, model);
            model.addListener2(new StatusUpdater(model, playerPanel, false){

                @Override
                public final void writeEntry(PlayerPanel panel, int pos, String text) {
                    // The count is read on every write, so it always reflects the current board.
                    // With 12 tiles left and status text T, row 0 becomes the formatted remaining
                    // message for 12, then " - ", then T. With 0 tiles left, row 0 is just T.
                    int remaining = ((Shisensho)model.getModel()).countRemaining();
                    if (remaining > 0) {
                        panel.setRowText(0, ShisenshoGame.this.context.bundle.format("mahjong.remaining", remaining) + " - " + text);
                    } else {
                        panel.setRowText(0, text);
                    }
                }
            });
        } else {
            // Single player: the footer shows the number of remaining tiles
            new GameFooter(this.context, model, false){

                @Override
                public final Actor createFooterActor(Skin skin, int pos) {
                    // Only slot 2 is replaced with a bare label; every other slot keeps the
                    // footer's default actor.
                    switch (pos) {
                        case 2: {
                            return new SnappingLabel("", skin);
                        }
                    }
                    return super.createFooterActor(skin, pos);
                }

                @Override
                public final void updateFooterActor(int pos, Actor actor) {
                    switch (pos) {
                        case 2: {
                            // Recomputed on each update rather than cached, so the label follows
                            // every move.
                            int remaining = ((Shisensho)model.getModel()).countRemaining();
                            // At zero the label is cleared.
                            if (remaining <= 0) {
                                ((SnappingLabel)actor).setText("");
                                break;
                            }
                            ((SnappingLabel)actor).setText(ShisenshoGame.this.context.bundle.format("mahjong.remaining", remaining));
                            break;
                        }
                        // Every slot other than 2 keeps the footer's default update.
                        default: {
                            super.updateFooterActor(pos, actor);
                        }
                    }
                }
            };
        }
        return model;
    }

    @Override
    public final BorderHost createScreen(Match game) {
        Shisensho model = (Shisensho)game;
        // The mahjong and UI atlases are fetched with get, so they must already be loaded.
        return new PairLinkView(model, this.context.transition, new MahjongTileSprites(this.context.batchPool, this.context.gameData, GameAssets.mahjongAtlas.get(this.context.file), GameAssets.uiAtlas.get(this.context.file)), this.context.skin.getDrawable("white"), GameAssets.swooshSound, GameAssets.errorSound);
    }

    public ShisenshoGame(FPackGame2 context) {
        super(context, "shisensho", new AssetGroup(GameAssets.mahjongAtlas), new AssetGroup(GameAssets.mahjongAtlas, GameAssets.swooshSound, GameAssets.errorSound));
        // Registers the highlight option on this.game, which the two highlight toggles in this
        // class then read and write under the key highlight.
        PairLinkView.addHighlightOption(this.game);
    }

    @Override
    public final Actor createExtraPanel(GameSetup setup) {
        // The summary shows only the deal number from the setup options.
        return new InfoBuilder(this.context.skin, this.context.bundle, setup).addText(this.context.bundle.format("deal.number", setup.getOptions().getInteger("deal"))).build();
    }

    @Override
    public final String getOptionLabel(GameSetup setup, int index) {
        // With one player, the bits of index are tested against the open seat mask. With mask 2,
        // index 2 gives the play-layout label and index 1 gives the retry-layout label. Any other
        // player count uses the base label.
        return setup.getPlayerCount() == 1 ? ((setup.getOpenSeatMask() & index) != 0 ? this.context.bundle.get("options.play.layout") : this.context.bundle.get("options.retry.layout")) : super.getOptionLabel(setup, index);
    }

    @Override
    public final GameSetup<ShisenshoDef> createSetup(Match game) {
        GameSetup setup = super.createSetup(game);
        // A new deal is drawn only when the result equals 1; for any other result the deal copied
        // by the base setup is kept.
        if (game.getResult() == 1) {
            Preset.Option deal = ((ShisenshoDef)this.game).findOption("deal");
            // MathUtils.random(n) returns a value from 0 to n inclusive, so passing size minus 1
            // keeps the index within range. For example, 50 deals give 0 to 49.
            setup.getOptions().putInteger("deal", MathUtils.random(deal.size() - 1));
        }
        return setup;
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel(BorderHost game) {
        SoundSettingsPanel panel = super.buildSettingsPanel(game);
        MahjongTileButton mtb = new MahjongTileButton(this.context);
        panel.getPageContent("ui.settings").add(mtb).left().row();
        // Same toggle, key and default as the one on the player-select panel; both write the same
        // preference.
        panel.getPageContent("ui.settings").add(new SettingToggle(this.context.transition, this.context.skin, this.context.bundle, "mahjong.highlight.movable", new SettingToggle.PreferenceValue(this.game, "highlight", true))).center().row();
        return panel;
    }

    @Override
    public final PlayerSelectPanel createPlayerList(boolean multiselect, PlayerSelectPanel.SelectionListener listener) {
        Preset.Option deal = ((ShisenshoDef)this.game).findOption("deal");
        // The random deal is stored before the base panel is built, so the panel is created with
        // the new deal already in place.
        deal.setIndexed(this.game, MathUtils.random(deal.size() - 1));
        PlayerSelectPanel ps = super.createPlayerList(multiselect, listener);
        Table pageTable = ps.getPageContent("ui.settings");
        pageTable.add(new SettingToggle(this.context.transition, this.context.skin, this.context.bundle, "mahjong.highlight.movable", new SettingToggle.PreferenceValue(this.game, "highlight", true))).center().row();
        return ps;
    }

    @Override
    public final Match createGame(GameSetup setup, int[] state) {
        // Without saved state, the model starts from the setup and its deal option alone.
        Shisensho game = new Shisensho(setup);
        if (state != null) {
            game.loadState(state, false, true, true);
        }
        return game;
    }

}
