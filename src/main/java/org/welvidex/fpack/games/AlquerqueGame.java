/*
 * Supplies the Alquerque screen, an info line for the compulsory capture rule, a player list with
 * a toggle for that rule, and the match model. The screen takes its board, pawns, font shader and
 * sounds from assets in the constructor's group. The toggle writes to the same
 * "compulsory.capture" key that the info panel shows.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import org.welvidex.util.AssetGroup;
import org.welvidex.games.Alquerque;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.LevelView;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SettingToggle;

/** Widget factory for the Alquerque game view. */
public final class AlquerqueGame extends GameWidgetFactory {

	@Override
	public final BorderHost createScreen (final Match game) {
		final Alquerque alquerqueGame = (Alquerque) game;
		// Both players' pawns are distinct indexed regions of the shared reversi atlas, which is
		// why that atlas is listed in the constructor's asset group.
		return new LevelView(alquerqueGame, context.transition,
			GameAssets.alquerqueBoard.get(context.file),
			GameAssets.reversiAtlas.get(context.file).findRegion("pawn", 1),
			GameAssets.reversiAtlas.get(context.file).findRegion("pawn", 31),
			context.skin.getDrawable("white"),
			context.skin.get("russo-14-2x", Label.LabelStyle.class),
			GameAssets.fontDistanceShader.get(context.file),
			context.skin.getDrawable("black-mini-frame"),
			context.skin.get("default-black", Label.LabelStyle.class),
			GameAssets.bassSound, GameAssets.errorSound
		);
	}

	public AlquerqueGame (final FPackGame2 context) {
		// Lists every asset that createScreen reads through get(), so they are all loaded before a
		// screen is built.
		super(context, "alquerque", new AssetGroup(), new AssetGroup(
			GameAssets.alquerqueBoard,
			GameAssets.bassSound,
			GameAssets.errorSound,
			GameAssets.reversiAtlas,
			GameAssets.fontDistanceShader
		));
	}

	@Override
	public final Actor createExtraPanel (final GameSetup setup) {
		return new InfoBuilder(context.skin, context.bundle, setup)
			.addBoolean("compulsory.capture", "alquerque.compulsory.capture")
		.build();
	}

	@Override
	public final PlayerSelectPanel createPlayerList (final boolean multiplayer, final PlayerSelectPanel.SelectionListener listener) {
		final PlayerSelectPanel panel = super.createPlayerList(multiplayer, listener);
		panel.seatView.model.setOppositeMode();

		final Table content = panel.getPageContent("game.settings");

		// The toggle writes compulsory.capture into the preferences of this.game, with false as
		// its default. The cast requires the factory's game object to be an AlquerqueSettings.
		content.add(new SettingToggle(context.transition, context.skin, context.bundle, "alquerque.compulsory.capture",
			new SettingToggle.PreferenceValue(((Alquerque.AlquerqueSettings) this.game).getPrefs(), "compulsory.capture", Boolean.FALSE)
		)).row();

		return panel;
	}

	@Override
	public final Match createGame (final GameSetup setup, final int[] state) {
		final Alquerque game = new Alquerque(setup);
		// A saved state is applied only when one is given; otherwise the match starts fresh from
		// the setup.
		if (state != null) game.loadState(state, false, true, true);
		return game;
	}
}
