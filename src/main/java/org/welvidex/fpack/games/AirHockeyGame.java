/*
 * Supplies the air hockey screen, its info panel, its player list with a puck size choice, and the
 * match itself. createGame picks a table format from the screen's aspect ratio and stores it in
 * the setup options under "format". createScreen reads that value back to choose which mesh asset
 * to load, and unloads that mesh when the view is disposed. The formats array links the stored
 * value to its position in aspectRatios and in GameAssets.airHockeySprites, so those three must
 * stay aligned.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.AssetGroup;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.GoalBoardView;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PanelBinding;
import org.welvidex.fpack.widget.PlayerPanel;
import org.welvidex.fpack.widget.PlayerSelectPanel;

/** Widget factory for the Air hockey game view. */
public final class AirHockeyGame extends GameWidgetFactory {

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public final BorderHost createGameActor (final Match game) {
		// The match is cast to the air hockey model before it is handed to the superclass, and raw
		// generics are used for the returned host.
		final BorderHost<org.welvidex.games.AirHockeyGame.AirHockeySetup, org.welvidex.games.AirHockeyGame> g = super.createGameActor((org.welvidex.games.AirHockeyGame) game);

		final PlayerPanel panel = new PlayerPanel(context, g);

		// The binding listener is attached before the bars and markers are hidden, so the panel is
		// already tied to this host when it is trimmed.
		g.addListener2(new PanelBinding(g, panel));
		panel.hideBars();
		panel.hideMarkers();
		return g;
	}

	@Override
	public final BorderHost createScreen (final Match game) {
		final org.welvidex.games.AirHockeyGame pong = (org.welvidex.games.AirHockeyGame) game;

		// Turns the stored format value back into its position in formats, which then indexes the
		// sprite array; with formats {0, 1, 2}, a stored 2 gives index 2.
		final int currentFormat = IntArray.with(formats).indexOf(pong.getConfig().getOptions().getInteger("format"));
		final AssetDescriptor<MeshData> meshAsset = GameAssets.airHockeySprites[currentFormat];

		// The mesh depends on the chosen format, so it is not in the constructor's asset groups;
		// it is loaded synchronously here so that get() below returns it.
		meshAsset.loadBlocking(context.file);

		final GoalBoardView view = new GoalBoardView(
			pong,
			context.transition,
			meshAsset.get(context.file),
			new com.badlogic.gdx.graphics.g2d.TextureRegion(GameAssets.puckTexture.get(context.file)),

			GameAssets.fontDistanceShader.get(context.file),
			context.skin.get("russo-32", Label.LabelStyle.class),

			GameAssets.bassSound,
			GameAssets.bellSound,
			GameAssets.errorSound
		) {
			// Pairs with loadBlocking above, so only the mesh for the current format stays loaded
			// while a view uses it.
			@Override public void dispose () {
				super.dispose();
				meshAsset.unload(context.file);
			}
		};
		return view;
	}

	public AirHockeyGame (final FPackGame2 context) {
		// The second group holds every format-independent asset that createScreen reads through
		// get(), so all of them are loaded before a screen is built.
		super(context, "air.hockey", new AssetGroup(), new AssetGroup(
			GameAssets.puckTexture,
			GameAssets.fontDistanceShader,

			GameAssets.bassSound,
			GameAssets.bellSound,
			GameAssets.errorSound
		));
		this.settingsEnabled = false; // no setting panel
	}

	@Override
	public final Actor createExtraPanel (final GameSetup setup) {
		// Labels each puck.size value 0, 1 and 2, which must match the values stored by the option
		// buttons in createPlayerList.
		return new InfoBuilder(context.skin, context.bundle, setup)
			.addValue("puck.size", 0, "air.hockey.mallet.normal")
			.addValue("puck.size", 1, "air.hockey.mallet.small")
			.addValue("puck.size", 2, "air.hockey.mallet.tiny")
		.build();
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public final PlayerSelectPanel createPlayerList (final boolean multiplayer, final PlayerSelectPanel.SelectionListener listener) {
		final PlayerSelectPanel<org.welvidex.games.AirHockeyGame.AirHockeySetup> panel = super.createPlayerList(multiplayer, listener);
		if (!context.analyticsEnabled) panel.selector.disable();
		panel.seatView.model.setOppositeMode();

		final Table content = panel.getPageContent("game.settings");

		final ButtonGroup buttonGroup = new ButtonGroup();
		// With a minimum of zero, libGDX's ButtonGroup does not force-check the first button as it
		// is added, so the stored preference can decide which one starts checked.
		buttonGroup.setMinCheckCount(0);

		// One preference value is shared by all three buttons, and each button writes its own int
		// (0, 1 or 2) to puck.size.
		final OptionButton.PreferenceValue preferenceValue = new OptionButton.PreferenceValue(this.game, "puck.size");

		content.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "air.hockey.mallet.normal", buttonGroup, 0, false, preferenceValue)).expandX().left().row();
		content.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "air.hockey.mallet.small", buttonGroup, 1, false, preferenceValue)).expandX().left().row();
		content.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "air.hockey.mallet.tiny", buttonGroup, 2, false, preferenceValue)).expandX().left().row();

		//Force toggle button
		buttonGroup.setMinCheckCount(1);

		return panel;
	}

	/**
	 * The values stored under "format", in the same order as aspectRatios and the sprite assets.
	 */
	private final int[] formats = new int[] {0, 1, 2};
	/**
	 * Ascending ratios of about 1.333, 1.6 and 1.778; the selection loop in createGame relies on
	 * this order.
	 */
	private final float[] aspectRatios = new float[] {
		(float) 4 / 3,
		(float) 16 / 10,
		(float) 16 / 9
	};

	@Override
	public final Match createGame (final GameSetup setup, final int[] state) {
		int currentFormat = this.aspectRatios.length - 1;

		// The long side is divided by the short side, so portrait and landscape screens of the
		// same shape get the same format.
		float aspectRatio = (float) com.badlogic.gdx.Gdx.graphics.getWidth() / com.badlogic.gdx.Gdx.graphics.getHeight();
		if (aspectRatio < 1F) aspectRatio = 1F / aspectRatio;

		// smallest format whose ratio is above the screen ratio, else the widest one
		int lastFit = currentFormat;
		// Runs from widest to narrowest, and every ratio strictly above the screen's overwrites
		// lastFit, so the smallest such entry wins. For a 1.5 screen, index 2 fits, then index 1,
		// and 1.333 does not, so the result is 1. A ratio equal to an entry is not below it, so
		// that entry is skipped.
		for (int i = this.aspectRatios.length - 1; i >= 0; i--)
			if (aspectRatio < this.aspectRatios[i]) lastFit = i;
		currentFormat = lastFit;
		// Stored so createScreen loads the mesh that matches this format.
		setup.getOptions().putInteger("format", this.formats[currentFormat]);

		final org.welvidex.games.AirHockeyGame game = new org.welvidex.games.AirHockeyGame(setup);
		// The format is written into the setup before the model is built, and a saved state is
		// restored only when one is given.
		if (state != null) game.loadState(state, false, true, true);
		return game;
	}
}
