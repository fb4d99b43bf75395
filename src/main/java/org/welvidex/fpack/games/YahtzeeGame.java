/*
 * Supplies the Yahtzee screen, an extra dice selection button in the settings panel, the stats
 * panel and the match model. createScreen builds a centred "mark" label that scales its font to
 * fit its space and draws with the distance-field font shader. It then passes that label and many
 * skin and asset values to YahtzeeBoard and registers the shared dice listener on the board's dice
 * group. The skin for the dice is chosen from context.music.skins using
 * context.gameData.diceFace[1].
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;

import org.welvidex.util.AssetGroup;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.YahtzeeBoard;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.SelectDiceButton;
import org.welvidex.fpack.widget.StatsView;
import org.welvidex.fpack.widget.WidgetFactory;

/** Widget factory for the Yahtzee game view. */
public final class YahtzeeGame extends GameWidgetFactory {

	@Override
	public final BorderHost createScreen (final Match game) {
		final org.welvidex.games.YahtzeeGame yahtzee = (org.welvidex.games.YahtzeeGame) game;
		final ShaderProgram fontShader = GameAssets.fontDistanceShader.get(context.file);

		// Records its preferred size whenever its style is set, and in layout scales the font so
		// the text fits the actor's current size.
		final Label markLabel = new Label(context.bundle.get("yahtzee.mark"), context.skin, "russo-14-framed") {

			private float prefWidth, prefHeight;

			@Override public final void setStyle (final LabelStyle style) {
				super.setStyle(style);
				prefWidth = this.getPrefWidth();
				prefHeight = this.getPrefHeight();
			}

			@Override public final void layout () { // mark
				super.layout();
				// The smaller of the two ratios keeps the text inside both dimensions; with a
				// preferred size of 100×20 and an actual size of 50×20, f is 0.5. The floor of
				// 0.001 keeps the scale from reaching zero.
				final float f = Math.max(.001F, Math.min(this.getWidth() / this.prefWidth, this.getHeight() / this.prefHeight));
				// The scale is set only when it changes by more than a tiny amount, because
				// setting it invalidates the label and would otherwise trigger layout again on
				// every pass.
				if (Math.abs(f - this.getFontScaleX()) > .00001) this.setFontScale(f);
			}

			@Override public final void draw (final Batch batch, final float parentAlpha) {
				// Runs layout before drawing so the font scale is current. The previous shader is
				// put back afterwards, so later draws in the same batch use it.
				this.validate();
				final ShaderProgram old = batch.getShader();
				batch.setShader(fontShader);
				super.draw(batch, parentAlpha);
				batch.setShader(old);
			}
		};
		// Align.center; filling the parent lets the group's size decide the label's size and thus
		// its font scale.
		markLabel.setAlignment(1);
		markLabel.setFillParent(true);
		final Group markGroup = new Group();
		markGroup.addActor(markLabel);

		final YahtzeeBoard view = new YahtzeeBoard(
			yahtzee,
			context.transition,
			context.skin.get("russo-14", Label.LabelStyle.class),
			context.skin.get("russo-32", Label.LabelStyle.class),

			context.skin.get("invisible", ScrollPane.ScrollPaneStyle.class), fontShader,
			context.skin.getDrawable("black-mini-frame"),
			context.skin.get("default-black", Label.LabelStyle.class),

			GameAssets.errorSound,

			context.file,
			GameAssets.diceBoardModel,
			GameAssets.blackCherryTexture,
			GameAssets.diceRollerBackTexture,
			GameAssets.diceRollSound,
			GameAssets.success2Sound,

			context.bundle.get("roll.dice.fling"),
			(com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable) context.skin.getDrawable("white"), context.skin.getDrawable("hand"),
			context.skin.get("default", Label.LabelStyle.class),

			this.context.music.skins[this.context.gameData.diceFace[1]],

			markGroup, WidgetFactory.createIconButton(this.context.file, "icon-cancel"),
			context.bundle.get("yahtzee.score.info"),
			com.badlogic.gdx.Gdx.files.internal("effects/firework-stars.p"),
			this.context.skin.getAtlas()
		);
		// Registers the shared dice listener from gameData on this board's dice.
		view.diceGroup.addDiceListener(this.context.gameData.diceListener);
		return view;
	}

	public YahtzeeGame (final FPackGame2 context) {
		// Lists the dice models, textures and sounds that the board uses, so they are loaded
		// before createScreen runs.
		super(context, "yahtzee", new AssetGroup(), new AssetGroup(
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
		final org.welvidex.games.YahtzeeGame game = new org.welvidex.games.YahtzeeGame(setup);
		if (state != null) game.loadState(state, false, true, true);
		return game;
	}
}
