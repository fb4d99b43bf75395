/*
 * Builds the screen, options and model for the Neutron board game. createScreen picks 5x5 or 7x7
 * board sprites from the model's size and passes them, with two pawn regions, skin drawables, a
 * label style and the distance-field shader, to a LevelBoardActor. createExtraPanel and
 * createPlayerList expose the "size" option with its two values, 5 and 7. The first AssetGroup
 * passed to the superclass is empty; the second lists both board sprite sets, so either size can
 * be shown, along with the other assets createScreen resolves.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.LevelBoardActor;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PlayerPanel;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.util.AssetGroup;
import org.welvidex.util.SoundManager;

public final class NeutronGame extends GameWidgetFactory
{

	@Override
	public final BorderHost<org.welvidex.games.NeutronGame.NeutronSetup, org.welvidex.games.NeutronGame> createGameActor(Match game)
	{
		// The cast throws ClassCastException if the match is not a Neutron model.
		final BorderHost<org.welvidex.games.NeutronGame.NeutronSetup, org.welvidex.games.NeutronGame> ret = super.createGameActor((org.welvidex.games.NeutronGame) game);
		// A PlayerPanel is built against the host returned by the superclass.
		new PlayerPanel(context, ret);
		return ret;
	}


	@Override
	public final BorderHost<?, ?> createScreen(Match g)
	{
		final org.welvidex.games.NeutronGame game = (org.welvidex.games.NeutronGame) g;
		final SoundManager transition = context.transition;
		// Only a size of exactly 5 selects the 5x5 sprites; 7, or any other value, falls through
		// to the 7x7 set.
		final MeshData boardSprites = game.size == 5 ? GameAssets.board5x5Sprites.get(context.file) : GameAssets.board7x7Sprites.get(context.file);
		// findRegion(name, index) returns null when the atlas has no "pawn" region with that
		// index; indexes 1 and 31 are read here.
		final com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion pawn1 = GameAssets.reversiAtlas.get(context.file).findRegion("pawn", 1);
		final com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion pawn31 = GameAssets.reversiAtlas.get(context.file).findRegion("pawn", 31);
		// The cast throws ClassCastException if the skin's "dot" drawable is not a
		// TransformDrawable.
		final com.badlogic.gdx.scenes.scene2d.utils.TransformDrawable dotDrawable = (com.badlogic.gdx.scenes.scene2d.utils.TransformDrawable) context.skin.getDrawable("dot");
		final com.badlogic.gdx.scenes.scene2d.utils.TransformDrawable starDrawable = (com.badlogic.gdx.scenes.scene2d.utils.TransformDrawable) context.skin.getDrawable("particle-star");
		final Label.LabelStyle counterStyle = context.skin.get("russo-14-2x", Label.LabelStyle.class);
		final com.badlogic.gdx.graphics.glutils.ShaderProgram distanceFieldShader = GameAssets.fontDistanceShader.get(context.file);
		final com.badlogic.gdx.scenes.scene2d.utils.Drawable background = context.skin.getDrawable("black-mini-frame");
		final Label.LabelStyle labelStyle = context.skin.get("default-black", Label.LabelStyle.class);
		return new LevelBoardActor(game, transition, boardSprites, pawn1, pawn31, dotDrawable, starDrawable, counterStyle, distanceFieldShader, background, labelStyle, GameAssets.bassSound, GameAssets.errorSound);
	}


	public NeutronGame(FPackGame2 app)
	{
		super(app, "neutron", new AssetGroup(),
			  new AssetGroup(GameAssets.board5x5Sprites, GameAssets.board7x7Sprites, GameAssets.reversiAtlas, GameAssets.bassSound, GameAssets.errorSound, GameAssets.fontDistanceShader));
	}


	@Override
	public final com.badlogic.gdx.scenes.scene2d.Actor createExtraPanel(GameSetup setup)
	{
		// Lists the two allowed "size" values, 5 and 7, each with its own message key.
		return new InfoBuilder(context.skin, context.bundle, setup)
			.addValue("size", 5, "neutron.size.5")
			.addValue("size", 7, "neutron.size.7")
			.build();
	}


	@Override
	public final PlayerSelectPanel<org.welvidex.games.NeutronGame.NeutronSetup> createPlayerList(final boolean compact, final PlayerSelectPanel.SelectionListener listener)
	{
		final PlayerSelectPanel<org.welvidex.games.NeutronGame.NeutronSetup> ret = super.createPlayerList(compact, listener);
		PlayerSelectPanel<org.welvidex.games.NeutronGame.NeutronSetup> panel = ret;
		// Seats are placed in opposite mode on the seat model.
		panel.seatView.model.setOppositeMode();
		Table page = panel.getPageContent("game.settings");
		// With the minimum set to 0 while the buttons are created, libGDX's ButtonGroup does not
		// force the first added button to be checked; raising it to 1 afterwards stops the user
		// from unchecking the last checked size.
		ButtonGroup group = new ButtonGroup<>();
		group.setMinCheckCount(0);
		// A single PreferenceValue on "size" is shared by both buttons, which carry the values 5
		// and 7.
		OptionButton.PreferenceValue existing = new OptionButton.PreferenceValue(game, "size");
		page.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "neutron.size.5", group, 5, false, existing)).row();
		page.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "neutron.size.7", group, 7, false, existing)).row();
		group.setMinCheckCount(1);
		return ret;
	}


	@Override
	public final Match createGame(final GameSetup setup, int[] state)
	{
		final org.welvidex.games.NeutronGame game = new org.welvidex.games.NeutronGame(setup);
		// A null state starts a fresh game; otherwise the saved ints are loaded into the new
		// model.
		if (state != null)
			game.loadState(state, false, true, true);
		return game;
	}
}
