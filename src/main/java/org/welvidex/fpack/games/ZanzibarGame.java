/*
 * Supplies the Zanzibar screen, info lines for its options, a player list for choosing the
 * variant, bet mode and auto charge, the settings and stats panels, and the match model.
 * createScreen builds two centred labels, "mark" and "bet", that scale their fonts to fit, along
 * with a continue button. It hands them, with skin styles and assets, to ZanzibarBoard, then
 * registers the shared dice listener. The option buttons in createPlayerList write to the same
 * "variant" and "bet.variant" keys that createExtraPanel describes.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import org.welvidex.util.AssetGroup;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.gamekit.view.boards.ZanzibarBoard;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.SelectDiceButton;
import org.welvidex.fpack.widget.StatsView;
import org.welvidex.fpack.widget.WidgetFactory;

/** Widget factory for the Zanzibar game view. */
public final class ZanzibarGame extends GameWidgetFactory {

	@Override
	public final BorderHost createScreen (final Match game) {
		final org.welvidex.games.ZanzibarGame zanzibar = (org.welvidex.games.ZanzibarGame) game;
		final ShaderProgram fontShader = GameAssets.fontDistanceShader.get(context.file);

		// ShaderLabel takes the font shader itself, so unlike a plain Label it needs no draw
		// override. The preferred size is recorded on setStyle, and layout scales the font by the
		// smaller of width/prefWidth and height/prefHeight, with a floor of 0.001.
		final Label markLabel = new ShaderLabel(fontShader, context.bundle.get("zanzibar.mark"), context.skin, "russo-14-framed") {

			private float prefWidth, prefHeight;

			@Override public final void setStyle (final LabelStyle style) {
				super.setStyle(style);
				prefWidth = this.getPrefWidth();
				prefHeight = this.getPrefHeight();
			}

			@Override public final void layout () { // mark
				super.layout();
				final float f = Math.max(.001F, Math.min(this.getWidth() / this.prefWidth, this.getHeight() / this.prefHeight));
				// Only changes the scale when it moves by more than a tiny amount, so that an
				// invalidation does not set off an endless relayout.
				if (Math.abs(f - this.getFontScaleX()) > .00001) this.setFontScale(f);
			}
		};
		markLabel.setAlignment(1);
		markLabel.setFillParent(true);
		final Group markGroup = new Group();
		markGroup.addActor(markLabel);

		// Uses the same fit-to-size logic as the mark label, but for the "bet" text in its own
		// group.
		final Label betLabel = new ShaderLabel(fontShader, context.bundle.get("zanzibar.bet"), context.skin, "russo-14-framed") {

			private float prefWidth, prefHeight;

			@Override public final void setStyle (final LabelStyle style) {
				super.setStyle(style);
				prefWidth = this.getPrefWidth();
				prefHeight = this.getPrefHeight();
			}

			@Override public final void layout () { // bet
				super.layout();
				final float f = Math.max(.001F, Math.min(this.getWidth() / this.prefWidth, this.getHeight() / this.prefHeight));
				if (Math.abs(f - this.getFontScaleX()) > .00001) this.setFontScale(f);
			}
		};
		betLabel.setAlignment(1);
		betLabel.setFillParent(true);
		final Group betGroup = new Group();
		betGroup.addActor(betLabel);

		final Table continueButton = WidgetFactory.createTitledIconButton(context.file, context.bundle, "icon-play", "continue.game");
		// Packed so the button has its preferred size before the board places it.
		continueButton.pack();

		final ZanzibarBoard view = new ZanzibarBoard(
			zanzibar,
			context.transition,
			context.skin.get("russo-14", Label.LabelStyle.class),
			context.skin.get("russo-32", Label.LabelStyle.class),

			fontShader,
			context.skin.getDrawable("black-mini-frame"),
			context.skin.get("default-black", Label.LabelStyle.class),

			GameAssets.errorSound,

			context.file,
			GameAssets.diceBoardModel,
			GameAssets.blackCherryTexture,
			GameAssets.diceRollerBackTexture,
			GameAssets.diceRollSound,

			context.bundle.get("roll.dice.fling"),
			(com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable) context.skin.getDrawable("white"), context.skin.getDrawable("hand"),
			context.skin.get(Label.LabelStyle.class),
			context.skin.getDrawable("burn-thin-frame"),

			continueButton,
			markGroup, betGroup,

			this.context.music.skins[this.context.gameData.diceFace[1]]
		);
		// Registers the shared dice listener from gameData on this board's dice.
		view.diceGroup.addDiceListener(this.context.gameData.diceListener);
		return view;
	}

	public ZanzibarGame (final FPackGame2 context) {
		// Lists the dice models, textures and sounds that the board uses, so they are loaded
		// before createScreen runs.
		super(context, "zanzibar", new AssetGroup(), new AssetGroup(
			GameAssets.fontDistanceShader,
			GameAssets.dice6Model,
			GameAssets.diceTexture,
			GameAssets.diceBoardModel,
			GameAssets.blackCherryTexture,
			GameAssets.diceRollerBackTexture,
			GameAssets.diceRollSound,
			GameAssets.success2Sound,
			GameAssets.errorSound
		));
		this.settingsEnabled = false; // no setting panel
	}

	@Override
	public final Actor createExtraPanel (final GameSetup setup) {
		// The bet.variant lines map 1 to no bet, 2 to with bet and 0 to lebon. These are the
		// values the bet buttons in createPlayerList store, not their display order.
		return new InfoBuilder(context.skin, context.bundle, setup)
			.addValue("variant", 0, "zanzibar.french")
			.addValue("variant", 1, "zanzibar.quebec")
			.addValue("bet.variant", 1, "zanzibar.no.bet")
			.addValue("bet.variant", 2, "zanzibar.with.bet")
			.addValue("bet.variant", 0, "zanzibar.lebon")
			.addBoolean("auto.charge", "zanzibar.auto.charge")
		.build();
	}

	@Override
	public final PlayerSelectPanel createPlayerList (final boolean multiplayer, final PlayerSelectPanel.SelectionListener listener) {
		final PlayerSelectPanel panel = super.createPlayerList(multiplayer, listener);

		final Table content = panel.getPageContent("game.settings");

		// The same variable is reused for a second group below, so the variant buttons and the bet
		// buttons form two separate exclusive sets.
		ButtonGroup buttonGroup = new ButtonGroup();

		// A minimum of zero stops libGDX's ButtonGroup from auto-checking the first button as it
		// is added, so the stored variant decides which one is checked; the limit is raised to one
		// afterwards.
		buttonGroup.setMinCheckCount(0);
		final OptionButton.PreferenceValue variantValue = new OptionButton.PreferenceValue(this.game, "variant");
		content.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "zanzibar.french", buttonGroup, 0, false,
			variantValue
		)).row();
		content.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "zanzibar.quebec", buttonGroup, 1, false,
			variantValue
		)).row();
		//Force toggle button
		buttonGroup.setMinCheckCount(1);

		// A stretched white image acts as a full-width separator between option groups.
		content.add(new Image(context.skin.getDrawable("white"))).expandX().fill().row();

		// A new group, again starting at a minimum of zero for the same reason, so that picking a
		// bet mode does not uncheck the variant.
		buttonGroup = new ButtonGroup();
		buttonGroup.setMinCheckCount(0);
		final OptionButton.PreferenceValue betValue = new OptionButton.PreferenceValue(this.game, "bet.variant");
		// The buttons appear as lebon, with bet, no bet, but store the values 0, 2, 1. These
		// values, not the order, must match the ones shown in createExtraPanel.
		content.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "zanzibar.lebon", buttonGroup, 0, false,
			betValue
		)).row();
		content.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "zanzibar.with.bet", buttonGroup, 2, false,
			betValue
		)).row();
		content.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "zanzibar.no.bet", buttonGroup, 1, false,
			betValue
		)).row();
		//Force toggle button
		buttonGroup.setMinCheckCount(1);

		content.add(new Image(context.skin.getDrawable("white"))).expandX().fill().row();

		// Auto charge is stored on this.game under auto.charge, defaults to true and is centred
		// below the other options.
		content.add(new SettingToggle(context.transition, context.skin, context.bundle, "zanzibar.auto.charge",
			new SettingToggle.PreferenceValue(this.game, "auto.charge", Boolean.TRUE)
		)).expandX().center().row();

		return panel;
	}

	@Override
	public final SoundSettingsPanel buildSettingsPanel (final BorderHost gameScreen) {
		final SoundSettingsPanel panel = super.buildSettingsPanel(gameScreen);

		// Adds the dice selection button to the UI settings page after the panel has been built by
		// the superclass.
		panel.getPageContent("ui.settings").add(new SelectDiceButton(this.context)).left().row();
		return panel;
	}

	@Override
	public final StatsView buildStatsPanel () {
		final StatsView panel = super.buildStatsPanel();
		panel.isFirstPage();
		return panel;
	}

	@Override
	public final Match createGame (final GameSetup setup, final int[] state) {
		final org.welvidex.games.ZanzibarGame game = new org.welvidex.games.ZanzibarGame(setup);
		// A saved state is applied only when one is given; otherwise the match starts fresh from
		// the setup.
		if (state != null) game.loadState(state, false, true, true);
		return game;
	}
}
