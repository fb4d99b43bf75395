/*
 * Builds the screens and panels for sudoku. The player setup has a size page with values 2 and 3
 * and a symbol page with numbers (0) or animals (1). Choosing size 3 adds a difficulty page with
 * levels 1 to 5, and choosing size 2 hides that page. The board view gets a TileSource that turns
 * each cell value and state into an actor. The "symbol" preference controls both the cell actors
 * and whether the board shader is used. A left-handed toggle added to the settings panel writes
 * context.gameData.leftHanded, and the board view checks that flag on every act call to move its
 * pad.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.games.SudokuBoard;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.SudokuBoardView;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.backgammon.widgets.ShaderImage;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.GameFooter;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PlayerPanel;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.StatusUpdater;
import org.welvidex.util.AssetGroup;
import org.welvidex.dpifont.SnappingLabel;

public final class SudokuGameType extends GameWidgetFactory {

	public SudokuGameType(final FPackGame2 game) {
		// The second asset group lists the distance-field shader, the sudoku atlas and the two
		// sounds that createScreen reads through context.file.
		super(game, "sudoku", new AssetGroup(), new AssetGroup(GameAssets.fontDistanceShader, GameAssets.sudokuAtlas, GameAssets.clickSound, GameAssets.errorSound));
	}

	@Override
	public final Actor createExtraPanel(final GameSetup cfg) {
		final InfoBuilder builder = new InfoBuilder(context.skin, context.bundle, cfg);
		// Level values start at 1 here, matching the level buttons that the size setting adds to
		// the setup panel.
		return builder
			.addValue("level", 1, "sudoku.level.beginner")
			.addValue("level", 2, "sudoku.level.easy")
			.addValue("level", 3, "sudoku.level.normal")
			.addValue("level", 4, "sudoku.level.hard")
			.addValue("level", 5, "sudoku.level.expert")
			.build();
	}

	@SuppressWarnings("unchecked")
	@Override
	public final PlayerSelectPanel createPlayerList(boolean local, final PlayerSelectPanel.SelectionListener listener) {
		final PlayerSelectPanel playerList = super.createPlayerList(local, listener);
		playerList.seatView.setColors(new Color[]{Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.MAGENTA, Color.ORANGE});

		final Table content = playerList.getPageContent("sudoku.size");
		ButtonGroup group = new ButtonGroup();
		// Instead of a plain preference binding, the size setting reads and writes "size" through
		// the game's SudokuMode and also changes which pages the panel shows.
		final OptionButton.IntSetting prefval = new OptionButton.IntSetting() {
			@Override
			public final int get() {
				return ((SudokuBoard.SudokuMode) game).getPrefIndex("size");
			}

			@Override
			public final void set(int v) {
				((SudokuBoard.SudokuMode) game).putPrefValue("size", v);

				// Size 2 has no difficulty choice, so an existing level page is hidden.
				if (v == 2 && playerList.hasPage("sudoku.level")) {
					playerList.hide(playerList.getPage("sudoku.level"));
				}
				// Level buttons are built only when hasPage reports no level page, so choosing 3
				// again does not add a second set of five buttons.
				if (v == 3 && !playerList.hasPage("sudoku.level")) {
					Table level = playerList.getPageContent("sudoku.level");
					ButtonGroup group2 = new ButtonGroup();
					final OptionButton.PreferenceValue prefval2 = new OptionButton.PreferenceValue(game, "level");
					// The same zero-then-one minimum check count is used as for the size group:
					// the buttons can start unchecked while they are added, and afterwards one
					// level must stay selected.
					group2.setMinCheckCount(0);
					level.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "sudoku.level.beginner", group2, 1, false, prefval2)).left().row();
					level.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "sudoku.level.easy", group2, 2, false, prefval2)).left().row();
					level.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "sudoku.level.normal", group2, 3, false, prefval2)).left().row();
					level.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "sudoku.level.hard", group2, 4, false, prefval2)).left().row();
					level.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "sudoku.level.expert", group2, 5, false, prefval2)).left().row();
					group2.setMinCheckCount(1);
				}
			}
		};
		// Each size button's value is the actual size, 2 or 3, which is the value that set
		// receives and checks to add or hide the level page.
		group.setMinCheckCount(0);
		content.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "sudoku.size.2", group, 2, false, prefval)).left().row();
		content.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "sudoku.size.3", group, 3, false, prefval)).left().row();
		group.setMinCheckCount(1);

		final Table content2 = playerList.getPageContent("sudoku.symbol");
		ButtonGroup group2 = new ButtonGroup();
		group2.setMinCheckCount(0);

		// The symbol value stored here is the one that createScreen reads with
		// getInteger("symbol", 0): 0 draws digits through the shader, and 1 draws animal images
		// without it.
		final OptionButton.PreferenceValue prefval2 = new OptionButton.PreferenceValue(game, "symbol", 0);

		// Unlike the size and level buttons, these rows are not left-aligned.
		content2.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "sudoku.symbol.numbers", group2, 0, false, prefval2)).row();
		content2.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "sudoku.symbol.animals", group2, 1, false, prefval2)).row();
		group2.setMinCheckCount(1);
		return playerList;
	}

	@Override
	public final Match createGame(final GameSetup cfg, final int[] state) {
		// A non-null state is passed to the SudokuBoard constructor, while the squares and
		// tic-tac-toe types instead call loadState on a new match.
		if (state != null) {
			return new SudokuBoard(cfg, state);
		} else {
			return new SudokuBoard(cfg);
		}
	}

	@Override
	public final SoundSettingsPanel buildSettingsPanel(BorderHost host) {
		final SoundSettingsPanel panel = super.buildSettingsPanel(host);
		// The toggle only stores context.gameData.leftHanded, and the board view's act method
		// picks up the change on a later frame.
		panel.getPageContent("ui.settings").add(new SettingToggle(context.transition, context.skin, context.bundle, "left.handed", new SettingToggle.BooleanSetting() {
			@Override
			public final boolean getValue() {
				return context.gameData.leftHanded;
			}

			@Override
			public final void setValue(boolean v) {
				context.gameData.leftHanded = v;
			}
		})).left().row();

		return panel;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final BorderHost<SudokuBoard.SudokuMode, SudokuBoard> createGameActor(Match match_) {
		SudokuBoard match = (SudokuBoard) match_;
		final BorderHost<SudokuBoard.SudokuMode, SudokuBoard> host = super.createGameActor(match);

		// The rectangle is passed to the host palette's setPadding together with the value 2.
		final Rectangle pad = new Rectangle(8, 8, 16, 16);
		host.getPalette().setPadding(2, pad);

		// With more than one player, each player's status row is written by a StatusUpdater; a
		// single player instead gets a footer whose third slot shows the empty-cell count.
		if (match.getConfig().getPlayerCount() > 1) {
			final PlayerPanel playerPanel = new PlayerPanel(context, host);
			host.addListener2(new StatusUpdater(host, playerPanel, true) {
				@Override
				public final void writeEntry(PlayerPanel panel, int index, String player) {
					// The row text is formatted from the model's remaining empty cells, the rules'
					// label for this slot index and the player's name.
					panel.setRowText(index, context.bundle.format("sudoku.score.complete", host.getModel().countEmpty(), host.getModel().getRules().getSlotLabel(index), player));
				}
			});
		} else {
			new GameFooter(context, host, true) {
				@Override
				public final Actor createFooterActor(Skin skin, int index) {
					// Only footer slot 2 is replaced by a text label, and every other slot keeps
					// the default actor and update behaviour from GameFooter.
					if (index == 2) {
						return new SnappingLabel("", skin);
					} else {
						return super.createFooterActor(skin, index);
					}
				}

				@Override
				public final void updateFooterActor(int index, Actor actor) {
					if (index == 2) {
						((SnappingLabel) actor).setText(context.bundle.format("sudoku.score", host.getModel().countEmpty()));
					} else {
						super.updateFooterActor(index, actor);
					}
				}
			};
		}
		return host;
	}

	@Override
	public final BorderHost createScreen(Match match_) {

		SudokuBoard match = (SudokuBoard) match_;
		// One shader instance is shared by the labels, tool icons and board, and it is fetched
		// from the sudoku asset group loaded for this type.
		final ShaderProgram shader = GameAssets.fontDistanceShader.get(context.file);

		SudokuBoardView.TileSource tileSource = new SudokuBoardView.TileSource() {
			// Atlas indices of the animal images shown for the values 1 to 9
			private final int animalRegions[] = new int[]{10, 15, 25, 4, 13, 30, 18, 27, 29};

			@Override
			public final ShaderProgram getBoardShader() {
				// Animal mode returns no board shader, because the animal images are plain Image
				// actors that are not drawn through the distance-field shader.
				if (((SudokuBoard.SudokuMode) game).getPrefs().getInteger("symbol", 0) == 1) {
					return null;
				} else {
					return shader;
				}
			}

			@Override
			public final Actor createCellActor(int value, int state) {
				// Value -1 gives a "?" label, -2 a pencil icon, 0 an eraser icon, and any other
				// value a symbol: a digit label, or an animal image when "symbol" is 1.
				switch (value) {
					case -1: {
						ShaderLabel l = new ShaderLabel(shader, "?", context.skin.get("russo-32-gray-back", Label.LabelStyle.class));
						l.setFontScale(1.5f);
						l.setAlignment(Align.center);
						l.pack();
						return l;
					}
					case -2: {
						Stack s = new Stack();
						Drawable d = context.skin.getDrawable("gray");

						Image i = new Image(d);
						s.add(i);

						AtlasRegion ar = GameAssets.sudokuAtlas.get(context.file).findRegion("pencil");
						Drawable pencil = new SpriteDrawable(new Sprite(ar));
						// The origin is reset after each layout because it depends on the actor's
						// size, so the 0.9 scale shrinks the icon around its centre rather than
						// its corner.
						Image img = new ShaderImage(shader, pencil) {
							@Override
							public final void layout() {
								super.layout();
								setOrigin(Align.center);
							}
						};
						img.setScale(0.9F);
						s.add(img);
						return s;
					}
					case 0: {
						Stack s = new Stack();
						Drawable d = context.skin.getDrawable("gray");

						Image i = new Image(d);
						s.add(i);

						AtlasRegion ar = GameAssets.sudokuAtlas.get(context.file).findRegion("eraser");
						Drawable eraser = new SpriteDrawable(new Sprite(ar));
						Image img = new ShaderImage(shader, eraser) {
							@Override
							public final void layout() {
								super.layout();
								setOrigin(Align.center);
							}
						};
						img.setScale(0.9F);
						s.add(img);
						return s;
					}
					default: {

						// The symbol preference is read again for each cell, so cells created
						// after a change use the new symbol set.
						if (((SudokuBoard.SudokuMode) game).getPrefs().getInteger("symbol", 0) == 1) {
							Stack s = new Stack();

							// State 2 gets no background image; state 0 gets a gray one, and any
							// other state gets a light-gray one.
							if (state != 2) {
								String k;
								switch (state) {
									case 0:
										k = "gray";
										break;
									default:
										k = "light-gray";
								}

								Drawable d = context.skin.getDrawable(k);
								Image i = new Image(d);
								s.add(i);
							}

							// Values start at 1, so value 1 uses animalRegions[0] = 10, and value
							// 9 uses animalRegions[8] = 29.
							AtlasRegion ar = context.skin.getAtlas().findRegion("animals", animalRegions[value - 1]);
							Drawable d = new SpriteDrawable(new Sprite(ar));
							Image img = new Image(d, Scaling.fit) {
								@Override
								public final void layout() {
									super.layout();
									setOrigin(Align.center);
								}

								@Override
								public final void draw(Batch batch, float parentAlpha) {

									// Tint with the parent's color while keeping this image's own alpha
									Color color = getColor();
									float oldR = color.r;
									float oldG = color.g;
									float oldB = color.b;
									float oldAlpha = color.a;

									if (getParent() != null) {
										Color color2 = getParent().getColor();
										// Example: a parent color of (0.5, 0.5, 0.5, 1) and an
										// image color of (1, 1, 1, 0.8) draw the image at (0.5,
										// 0.5, 0.5, 0.8).
										setColor(color2.r * oldR, color2.g * oldG, color2.b * oldB, oldAlpha);
									}

									super.draw(batch, parentAlpha);

									// Restoring the original color after drawing stops the tint
									// from being multiplied again on every frame.
									if (getParent() != null) {
										setColor(oldR, oldG, oldB, oldAlpha);
									}
								}
							};
							img.setAlign(Align.center);
							// The centred origin set in layout makes the 0.8 scale shrink the
							// animal around the middle of its cell.
							img.setScale(0.8F);
							s.add(img);
							return s;
						} else {
							String k = null;
							// For digits, the state picks the label style: 0 uses a gray
							// background, 1 a light-gray background, and 2 the smaller "russo-14"
							// style with no back.
							switch (state) {
								case 0:
									k = "russo-32-gray-back";
									break;
								case 1:
									k = "russo-32-light-gray-back";
									break;
								case 2:
									k = "russo-14";
									break;
							}

							String text = Integer.toString(value);
							ShaderLabel l = new ShaderLabel(shader, text, context.skin.get(k, Label.LabelStyle.class));
							l.setFontScale(1.5f);
							l.setAlignment(Align.center);
							l.pack();
							return l;
						}
					}
				}
			}
		};

		// The mark label and the initial-mark label are built and packed once here and passed to
		// the board view.
		ShaderLabel markLabel = new ShaderLabel(shader, context.bundle.get("sudoku.mark"), context.skin.get("russo-32", Label.LabelStyle.class));
		markLabel.setAlignment(Align.center);
		markLabel.pack();
		ShaderLabel initLabel = new ShaderLabel(shader, context.bundle.get("sudoku.mark.init"), context.skin.get("russo-32-gray-back", Label.LabelStyle.class));
		initLabel.setAlignment(Align.center);
		initLabel.pack();

		return new SudokuBoardView(match, context.transition,
			markLabel,
			initLabel,
			tileSource,
			context.skin.getDrawable("white"),
			GameAssets.errorSound) {
			@Override
			public final void act(float delta) {
				super.act(delta);
				// padOnLeft is the opposite of the left-handed flag. For example, turning
				// left-handed on makes it false, and if it was true before, the view recalculates
				// its layout.
				boolean left = !context.gameData.leftHanded;
				if (padOnLeft != left) {
					padOnLeft = left;
					// The layout is redone only when the view is wider than tall, since the pad's
					// side is changed only in that shape.
					if (getWidth() > getHeight()) {
						sizeChanged();
					}
				}
			}
		};
	}
}
