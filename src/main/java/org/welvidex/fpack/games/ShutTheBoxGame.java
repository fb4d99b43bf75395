/*
 * Builds and configures the shut-the-box game for the app's game pack. createGame makes the
 * ShutTheBox model and restores a saved state when one is given. createScreen turns that model
 * into a ShutTheBoxScreen from skin resources and loaded assets, and createGameActor adds a player
 * panel that follows score changes. The integer variant choices 0 to 3 are written under the
 * "variant" option by createPlayerList and shown again, with the same labels, by createExtraPanel.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import org.welvidex.games.ShutTheBox;
import org.welvidex.games.ShutTheBox.ShutTheBoxDef;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.SlotGroup.SlotListener;
import org.welvidex.board.view.ShutTheBoxScreen;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PanelBinding;
import org.welvidex.fpack.widget.PlayerPanel;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.WidgetFactory;
import org.welvidex.util.AssetGroup;

public final class ShutTheBoxGame extends GameWidgetFactory {

	public ShutTheBoxGame(FPackGame2 game) {
		// Both the 9 and 12 sprite sheets go in the loaded group because createScreen picks one of
		// them only when the game starts.
		super(game, "shut.the.box", new AssetGroup(),
				new AssetGroup(GameAssets.fontDistanceShader,
						GameAssets.shutTheBox9Sprites, GameAssets.shutTheBox12Sprites,
						GameAssets.diceBoardModel, GameAssets.blackCherryTexture,
						GameAssets.diceRollerBackTexture, GameAssets.diceTexture, GameAssets.dice6Model,
						GameAssets.diceRollSound, GameAssets.errorSound));
		settingsEnabled = false;
	}

	@Override
	public final BorderHost createGameActor(Match game) {
		// The returned host is typed so that host.getModel() can be cast back to ShutTheBox inside
		// the listener below.
		final BorderHost<ShutTheBoxDef, ShutTheBox> host = super.createGameActor((ShutTheBox) game);
		final PlayerPanel panel = new PlayerPanel(context, host);
		// Show each player's score, or "-" while it is negative
		host.addListener2(new PanelBinding(host, new SlotListener() {
			@Override
			public final void onSlotChanged(int player) {
				// The model is read from the host each time a slot changes, not captured from the
				// game argument, so the listener always queries whatever model the host holds at
				// that moment.
				int score = ((ShutTheBox) host.getModel()).getRules().getSlotValue(player);
				// A non-negative score is not printed as a number; the text comes from the rules'
				// getSlotLabel. For example, a value of -1 shows "-", while 0 or above shows that
				// slot's label.
				panel.setPlayerText(player, score < 0 ? "-" : ((ShutTheBox) host.getModel()).getRules().getSlotLabel(player));
			}
		}));
		return host;
	}

	@Override
	public final BorderHost createScreen(Match game) {
		ShutTheBox table = (ShutTheBox) game;
		//Create UI
		Table tabBottom = WidgetFactory.createTitledIconButton(context.file, context.bundle, "icon-play", "continue.game");
		// Packing sizes the table to its preferred size before it is handed to the screen.
		tabBottom.pack();

		// The dice skin is chosen by indexing context.music.skins with
		// context.gameData.diceFace[1].
		final ShutTheBoxScreen ui = new ShutTheBoxScreen(table, context.file,
				context.music.skins[context.gameData.diceFace[1]],
				GameAssets.diceBoardModel, GameAssets.blackCherryTexture,
				GameAssets.diceRollerBackTexture, context.skin.getDrawable("hand"),
				context.bundle.get("roll.dice.fling"), context.skin.get("default", Label.LabelStyle.class),
				context.skin.getDrawable("black-mini-frame"),
				context.skin.get("default-black", Label.LabelStyle.class),
				(table.isExtended() ? GameAssets.shutTheBox12Sprites : GameAssets.shutTheBox9Sprites).get(context.file),
				context.skin.getDrawable("white"),
				context.skin.get("russo-14", Label.LabelStyle.class),
				context.skin.get("russo-32", Label.LabelStyle.class),
				GameAssets.fontDistanceShader.get(context.file),
				context.skin.getDrawable("dark-gray"),
				context.skin.get(Label.LabelStyle.class),
				context.skin.getDrawable("burn-thin-frame"),
				tabBottom, context.transition,
				GameAssets.errorSound, GameAssets.diceRollSound);
		// The shared dice listener from gameData is attached to the tray so dice events reach it.
		ui.tray.addDiceListener(context.gameData.diceListener);
		return ui;
	}

	@Override
	public final com.badlogic.gdx.scenes.scene2d.Actor createExtraPanel(GameSetup gameSetup) {
		// These values 0 to 3 must match the ones given to the option buttons in createPlayerList,
		// or the info panel would show the wrong variant name.
		return new InfoBuilder(context.skin, context.bundle, gameSetup)
				.addValue("variant", 0, "shut.the.box.variant.golf")
				.addValue("variant", 1, "shut.the.box.variant.missionary")
				.addValue("variant", 2, "shut.the.box.variant.full.house")
				.addValue("variant", 3, "shut.the.box.variant.thai")
				.build();
	}

	@Override
	public final PlayerSelectPanel<ShutTheBoxDef> createPlayerList(boolean single, PlayerSelectPanel.SelectionListener listener) {
		PlayerSelectPanel<ShutTheBoxDef> playerlist = super.createPlayerList(single, listener);
		// The settings page title is relabelled so that it names the rules variant.
		playerlist.getLabel("game.settings").setText(context.bundle.get("rules.variant"));

		Table sbox = playerlist.getPageContent("game.settings");
		ButtonGroup<OptionButton> ogroup = new ButtonGroup<>();
		OptionButton.PreferenceValue pvar = new OptionButton.PreferenceValue(game, "variant");
		// With a minimum of one, a libGDX ButtonGroup checks the first button added, which would
		// override the stored "variant" preference. The minimum stays at zero while the buttons
		// are added and goes back to one afterwards, so that exactly one variant always stays
		// selected.
		ogroup.setMinCheckCount(0);
		// The integer argument is the value each button writes to "variant" through pvar.
		sbox.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "shut.the.box.variant.golf", ogroup, 0, false, pvar)).expandX().left().row();
		sbox.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "shut.the.box.variant.missionary", ogroup, 1, false, pvar)).expandX().left().row();
		sbox.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "shut.the.box.variant.full.house", ogroup, 2, false, pvar)).expandX().left().row();
		sbox.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "shut.the.box.variant.thai", ogroup, 3, false, pvar)).expandX().left().row();
		ogroup.setMinCheckCount(1);
		return playerlist;
	}

	@Override
	public final Match createGame(GameSetup gameSetup, int[] state) {
		ShutTheBox table = new ShutTheBox(gameSetup);
		// A null state means a fresh game, and the new model is returned unchanged.
		if (state != null) table.loadState(state, false, true, true);
		return table;
	}


}
