/*
 * Builds the Klondike solitaire screens and ties its deal number to setup and analytics.
 * createPlayerList picks a random deal index before the base panel is built and adds draw and
 * auto-foundation toggles, and createSetup rolls a new deal after a match whose result is 1.
 * createGame builds the model, restores saved state and attaches a finish listener that logs the
 * deal outcome. createScreen renders with an AutoPlayBoard and a fast-forward/play toggle icon,
 * and the constructor seeds AutoPlayBoard defaults from the stored klondike settings.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.games.Klondike;
import org.welvidex.games.Klondike.KlondikeSettings;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.AutoPlayBoard;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.CardSpriteBuilder;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.GameFooter;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SelectCardFace;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.WidgetFactory;
import org.welvidex.util.AssetGroup;

public final class KlondikeGame extends GameWidgetFactory {
    @Override
    public final BorderHost createGameActor(final Match match) {
        var table = super.createGameActor((Klondike) match);
        // The footer gets false here, while the king pile factory passes true.
        new GameFooter(context, table, false);
        return table;
    }

    @Override
    public final BorderHost createScreen(final Match match) {
        final var m = (Klondike) match;
        final var sp = GameAssets.cardShader.get(this.context.file);
        final var ta = GameAssets.cardsAtlas.get(this.context.file);
        return new AutoPlayBoard(m, this.context.transition, new CardSpriteBuilder(context.batchPool, ta, sp,
                this.context.gameData), WidgetFactory.createToggleIcon(this.context.file, "button-fast-forward", "button-play"),
                GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound
        );
    }
    
    public KlondikeGame(FPackGame2 context) {
        super(context, "klondike", new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas),
                new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas, GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound));
        AutoPlayBoard.setDefaults(context.gameState.getGame("klondike"));
    }

    @Override
    public final com.badlogic.gdx.scenes.scene2d.Actor createExtraPanel(GameSetup gameSetup) {
        // Shows the three boolean options by their labels, plus the deal number from the setup's
        // options formatted into the deal.number message.
        return new InfoBuilder(this.context.skin, this.context.bundle, gameSetup)
                .addBoolean("draw.by.three", "klondike.draw.by.three")
                .addBoolean("single.draw", "klondike.single.draw")
                .addBoolean("thoughtfull", "klondike.thoughtfull")
                .addText(this.context.bundle.format("deal.number", gameSetup.getOptions().getInteger("deal")))
                .build();
    }

    @Override
    public final String getOptionLabel(GameSetup setup, int optMask) {
        // With one player the label depends on whether optMask hits an open seat: with open mask
        // 1, optMask 1 gives options.play.deal and optMask 2 gives options.retry.deal; other
        // player counts use the base label.
        if (setup.getPlayerCount() == 1) {
            // Single player: play or retry the current deal
            return (setup.getOpenSeatMask() & optMask) != 0 ? this.context.bundle.get("options.play.deal") : this.context.bundle.get("options.retry.deal");
        } else
            return super.getOptionLabel(setup, optMask);
    }

    @Override
    public final GameSetup createSetup(Match match) {
        // Only a result of 1 rolls a new deal; any other result keeps the base setup's deal so the
        // same deal can be retried.
        GameSetup setup = super.createSetup(match);
        // pick a random deal for the next game
        if (match.getResult() == 1) {
            var dealOpt = ((KlondikeSettings)this.game).findOption("deal");
            // MathUtils.random(n) includes n, so size()-1 yields an index in range, e.g. 0 to 99
            // for 100 deals.
            setup.getOptions().putInteger("deal", MathUtils.random(dealOpt.size()-1));
        }
        return setup;
    }

    @Override
    public final PlayerSelectPanel createPlayerList(boolean pack, PlayerSelectPanel.SelectionListener listener) {
        //randomize the deal
        {
            // The deal is randomised before super.createPlayerList runs, so the base panel is
            // built with the new value.
            var dealOpt = ((KlondikeSettings)this.game).findOption("deal");
            dealOpt.setIndexed(this.game, MathUtils.random(dealOpt.size()-1));
        }

        //Add game options      
        var panel = super.createPlayerList(pack, listener);
        var tab = panel.getPageContent("game.settings");
        
        // The three game toggles below are the same keys that createExtraPanel and the finish
        // listener read.
        tab.add(new SettingToggle(this.context.transition, this.context.skin, this.context.bundle, "klondike.draw.by.three",
                new SettingToggle.PreferenceValue(this.game, "draw.by.three"))).row();

        tab.add(new SettingToggle(this.context.transition, this.context.skin, this.context.bundle, "klondike.single.draw",
                new SettingToggle.PreferenceValue(this.game, "single.draw"))).row();

        tab.add(new SettingToggle(this.context.transition, this.context.skin, this.context.bundle, "klondike.thoughtfull",
                new SettingToggle.PreferenceValue(this.game, "thoughtfull"))).row();

        // The auto.foundation preference is also offered in buildSettingsPanel, so both panels
        // edit the same value.
        panel.getPageContent("ui.settings").add(new SettingToggle(this.context.transition, this.context.skin, this.context.bundle,
                "card.auto.foundation", new SettingToggle.PreferenceValue(this.game, "auto.foundation"))).row();

        return panel;
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel(final BorderHost table) {
        SoundSettingsPanel panel = super.buildSettingsPanel(table);
        {
            // The card-face selector is registered as a disposable so it is released with the
            // panel.
            SelectCardFace sc = new SelectCardFace(this.context, 0, 1, 3);
            panel.addDisposable((Disposable) sc);
            panel.getPageContent("ui.settings").add(sc).left().row();
        }
        {
            panel.getPageContent("ui.settings").add(new SettingToggle(this.context.transition, this.context.skin, this.context.bundle, "card.auto.foundation",
                    new SettingToggle.PreferenceValue(this.game, "auto.foundation"))).left().row();
        }
        {
            panel.getPageContent("ui.settings").add(new SettingToggle(this.context.transition, this.context.skin, this.context.bundle, "left.handed",
                    new SettingToggle.BooleanSetting() {
                        @Override
                        public final boolean getValue() {
                            return context.gameData.leftHanded;
                        }

                        @Override
                        public final void setValue(boolean value) {
                            context.gameData.leftHanded = value;
                        }
                    }
            )).left().row();
        }
        {
            // The auto.landscape toggle reads and writes the game's auto.landscape preference.
            panel.getPageContent("ui.settings").add(new SettingToggle(this.context.transition, this.context.skin, this.context.bundle,
                    "auto.landscape", new SettingToggle.PreferenceValue(this.game, "auto.landscape"))).left().row();
        }

        return panel;
    }

    @Override
    public final Match createGame(GameSetup gameSetup, int[] state) {
        // A null state starts the setup's deal fresh; otherwise the saved array is loaded.
        var m = new Klondike(gameSetup);
        if (state != null)
             m.loadState(state, false, true, true);

        // A listener is attached to every match built here, including restored ones, so its finish
        // is always seen.
        m.addListener(new Match.NullListener() {
             @Override
             public final void onFinish() {
                 // Logging happens only when the match flags exceed the settings' defaultValue and
                 // the setup carries a deal option.
                 if (m.getFlags() > ((KlondikeSettings)m.getConfig().game).defaultValue) {
                     if (m.getConfig().getOptions().contains("deal")) {
                         // optionFlags packs the three booleans as bits, draw.by.three 1,
                         // single.draw 2, thoughtfull 4, so drawing by three with thoughtfull on
                         // logs the event klondike_5.
                         int optionFlags = (m.getConfig().getOptions().getBoolean("draw.by.three") ? 1 : 0);
                         if ((m.getConfig().getOptions().getBoolean("single.draw"))) 
                             optionFlags |=2;
                         if ((m.getConfig().getOptions().getBoolean("thoughtfull"))) 
                             optionFlags |=4;
                         // The event records the deal number, and win_rate is 1 when the result is
                         // 1, otherwise 0.
                         context.listener.logEventWithParams("klondike_" + optionFlags,
                                 "deal_" + m.getConfig().getOptions().getInteger("deal"),
                                 "win_rate", m.getResult() == 1 ? 1L : 0L);
                     }
                 }
             }
         });

        return m;
    }
   

}
