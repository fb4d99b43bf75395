/*
 * Draws a grid board of 64-unit cells inside a rotatable group and keeps owned edges and cell
 * highlights in step with the model's cells array, which it listens to. A click within 24 units of
 * a line midpoint is mapped through model.placer.encode to a node, and the node is started only if
 * the model lists it as pending and the widget's flag is set for the active mask. onValueChanged
 * rebuilds all bars and highlights from the model, fading bars in, recoloring them, or fading them
 * out and removing them. layout turns the board 90 degrees when the widget is taller than it is
 * wide, and relayout and computeBounds swap width and height in the same case.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.games.SquaresGame;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.widgets.ActorFitUtils;
import org.welvidex.backgammon.widgets.BaseGroup;
import org.welvidex.backgammon.widgets.MarginActor;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public class BoardWidget extends BaseGroup<SquaresGame.SquaresSettings, SquaresGame> implements IntValueArray.ValueListener {

	private final AssetDescriptor<com.badlogic.gdx.audio.Sound> textureSource;

	private final Drawable cellDrawable;

	private final Color[] fillColors;
	private final Color[] borderColors;

	private final Group boardGroup;
	private final Image previewImage;
	private final MeshSpriteWidget cursor;

	private final int rows;
	private final int columns;

	private final Image[] topBars;		// [cols x rows]
	private final Image[] sideBars;		// [cols x rows]
	private final Image[] highlights;	// [cols x rows]

	public BoardWidget(SquaresGame model, SoundManager manager,
						MeshData initialBoardMesh,
						Drawable cellDrawable,
						AssetDescriptor<com.badlogic.gdx.audio.Sound> boardTextureSource,
						AssetDescriptor<com.badlogic.gdx.audio.Sound> soundSource)
	{
		super(model, manager, soundSource);

		this.textureSource = boardTextureSource;
		this.cellDrawable = cellDrawable;
		this.idleThreshold = 0.3f;

		model.cells.addListener(this);
		fillColors = new Color[model.getConfig().getPlayerCount()];
		borderColors = new Color[model.getConfig().getPlayerCount()];
		for (int i = 0; i < model.getConfig().getPlayerCount(); i++) {
			Color c = model.getConfig().getColor(i);
			// F scales the color so its luma, using the 0.299/0.587/0.114 weights, becomes 0.5;
			// mul clamps each component to 0..1, so pure red (luma 0.299, F≈1.67) stays at r=1.
			float F = 0.5f / (0.299f * c.r + 0.587f * c.g + 0.114f * c.b);
			fillColors[i] = new Color(c);
			fillColors[i].mul(F, F, F, 1);

			// Borders aim for a brighter luma of 0.8 and keep only 0.3 alpha.
			F = 0.8f / (0.299f * c.r + 0.587f * c.g + 0.114f * c.b);
			borderColors[i] = new Color(c);
			borderColors[i].mul(F, F, F, 0.3f);
		}

		WidgetGroup tingRoot = new WidgetGroup();
		tingRoot.setFillParent(true);
		addActor(tingRoot);
		layout.addActor(tingRoot, 0);

		boardGroup = new Group();
		tingRoot.addActor(boardGroup);

		boardGroup.addActor(new MarginActor(0).setPadding(48));
		Image boardBG = new Image(cellDrawable);
		// The background is inset 64 units on every side, leaving the one-cell margin that the row
		// and column counts below subtract.
		boardBG.setBounds(64, 64, initialBoardMesh.width - 128, initialBoardMesh.height - 128);
		boardGroup.addActor(boardBG);

		previewImage = new Image();
		previewImage.setScaling(Scaling.fit);
		previewImage.setBounds(64, 64, initialBoardMesh.width - 128, initialBoardMesh.height - 128);
		// A centered origin makes the quarter scale shrink the faint player icon around the middle
		// of the board.
		previewImage.setOrigin(Align.center);
		previewImage.getColor().a = 0.25f;
		previewImage.setScale(0.25f);
		boardGroup.addActor(previewImage);

		cursor = new MeshSpriteWidget(initialBoardMesh);
		boardGroup.addActor(cursor);

		boardGroup.addListener(new ClickListener() {
			@Override
			public final void clicked(InputEvent event, float x, float y)
			{
				if (!isFlagSet(model.getActiveMask())) {
					return;
				}
				// All touch focus on the stage is cancelled before a move starts, so no other
				// listener keeps tracking this touch.
				getStage().cancelTouchFocusExcept(null, null);
				// These are the midpoints of lines running between columns, at (i*64+64, j*64+96);
				// a click at (128, 96) gives i=1, j=0, distance 0 under the 24*24 limit, and
				// encodes (0, 0, false).
				for (int i = 1; i < columns; ++i) {
					for (int j = 0; j < rows; ++j) {
						float xx = x - (i * 64 + 64);
						float yy = y - (j * 64 + 32 + 64);
						if (xx * xx + yy * yy < 24 * 24) {
							int node = model.placer.encode(i - 1, j, false);
							if (BoardWidget.this.model.containsPending(node)) {
								start(node, true, false);
							}
						}
					}
				}
				// These are the midpoints of lines running between rows, at (i*64+96, j*64+64),
				// encoded as (i, j-1, true).
				for (int i = 0; i < columns; ++i) {
					for (int j = 1; j < rows; ++j) {
						float xx = x - (i * 64 + 32 + 64);
						float yy = y - (j * 64 + 64);
						if (xx * xx + yy * yy < 24 * 24) {
							int node = model.placer.encode(i, j - 1, true);
							if (BoardWidget.this.model.containsPending(node)) {
								start(node, true, false);
							}
						}
					}
				}
			}
		});

		// Counts drop the two margin cells, so a 512x448 mesh gives 6 columns and 5 rows; the
		// click listener above reads these fields only when a click arrives, after construction
		// has finished.
		rows = (int)initialBoardMesh.height / 64 - 2;
		columns = (int)initialBoardMesh.width / 64 - 2;

		boardGroup.setSize(initialBoardMesh.width, initialBoardMesh.height);
		boardGroup.setOrigin(Align.center);

		// Each array is indexed as y * columns + x, and a null entry means nothing is drawn for
		// that edge or cell.
		this.topBars = new Image[rows * columns];
		this.sideBars = new Image[rows * columns];
		this.highlights = new Image[rows * columns];

		// A click that no other listener handled clears the attachment, but only while the flag is
		// set for the active mask.
		this.addListener(new ClickListener() {
			@Override
			public final void clicked(InputEvent event, float x, float y)
			{
				if (isFlagSet(model.getActiveMask()) && !event.isHandled()) {
					attach(null);
				}
			}
		});
	}

	@Override
	public void dispose()
	{
		// The listener is removed before the base class is disposed, so a later change to the
		// cells cannot call back into this widget.
		this.model.cells.removeListener(this);
		super.dispose();
	}

	@Override
	public final void relayout()
	{
		// The 64-unit reduction leaves out the margin around the board; in portrait the sides are
		// swapped because layout turns the board 90 degrees.
		Rectangle bounds = new Rectangle(0, 0, boardGroup.getWidth() - 64, boardGroup.getHeight() - 64);
		if (getWidth() < getHeight()) {
			// Portrait mode means that the board flips 90 degrees!
			bounds.set(0, 0, boardGroup.getHeight() - 64, boardGroup.getWidth() - 64);
		}
		layout.setExtraSize(new Vector2(bounds.width, bounds.height));
		layout.setTargetRect(bounds);
		super.relayout();
		// onValueChanged ignores its argument and rebuilds everything, so -1 simply forces a full
		// pass.
		onValueChanged(-1); // Full update
	}

	@Override
	public final void onStateChanged()
	{
		super.onStateChanged();

		if (model.isFinished()) {
			previewImage.setDrawable(null);
		} else {
			// The active player is the lowest set bit of the mask; for example, mask 0b100 selects
			// player 2.
			int player = Integer.numberOfTrailingZeros(model.getActiveMask());
			previewImage.setDrawable(model.getConfig().getPlayer(player).getIcon());
			// Subtracting the board's own rotation keeps the preview icon at the angle
			// ActorFitUtils computes, whether or not the board is turned.
			previewImage.setRotation(ActorFitUtils.computeRotation(model) - boardGroup.getRotation());
		}
	}

	@Override
	public final void onValueChanged(int i)
	{
		int cols = model.rows();
		int rows = model.cols();

		for (int x = 0; x < cols; x++) {
			for (int y = 0; y < rows - 1; y++) {
				int ownerId = model.getHorizontalEdge(x, y);
				if (ownerId == -1) {
					// The slot is cleared at once while the old bar fades out over 0.4 s and then
					// removes itself, so a new owner gets a fresh bar.
					if (topBars[y * columns + x] != null) {
						topBars[y * columns + x].clearActions();
						topBars[y * columns + x].addAction(Actions.sequence(
								Actions.fadeOut(0.4f, Interpolation.fade),
								Actions.removeActor()));
						topBars[y * columns + x] = null;
					}
				} else {
					if (topBars[y * columns + x] != null) {
						topBars[y * columns + x].clearActions();
						// An existing bar only retints, keeping its place and the alpha it already
						// has.
						topBars[y * columns + x].addAction(Actions.color(fillColors[ownerId], 0.4f, Interpolation.pow2Out));
					} else {
						Image bar = new Image(cellDrawable);
						bar.setColor(fillColors[ownerId]);
						bar.setSize(64, 6);
						// The 6-unit bar lies along the top edge of its cell, at y*64+122.
						bar.setPosition(x * 64 + 64, y * 64 + 64 + 64 - 6);
						bar.addAction(Actions.fadeIn(0.4f, Interpolation.fade));
						// Alpha is set to zero after the fade-in action is added, but the action
						// does not run until the next act, so the bar starts invisible and fades
						// in.
						bar.getColor().a = 0f;
						topBars[y * columns + x] = bar;
						boardGroup.addActor(bar);
					}
				}
			}
		}

		for (int x = 0; x < cols - 1; x++) {
			for (int y = 0; y < rows; y++) {
				int ownerId = model.getMiddleEdge(x, y);
				if (ownerId == -1) {
					if (sideBars[y * columns + x] != null) {
						sideBars[y * columns + x].clearActions();
						sideBars[y * columns + x].addAction(Actions.sequence(
								Actions.fadeOut(0.4f, Interpolation.fade),
								Actions.removeActor()));
						sideBars[y * columns + x] = null;
					}
				} else {
					if (sideBars[y * columns + x] != null) {
						sideBars[y * columns + x].clearActions();
						sideBars[y * columns + x].addAction(Actions.color(fillColors[ownerId], 0.4f, Interpolation.pow2Out));
					} else {
						Image bar = new Image(cellDrawable);
						bar.setColor(fillColors[ownerId]);
						bar.setSize(6, 64);
						// The 6-unit bar lies along the right edge of its cell, at x*64+127.
						bar.setPosition(x * 64 + 64 + 64 - 1, y * 64 + 64);
						bar.addAction(Actions.fadeIn(0.4f, Interpolation.fade));
						bar.getColor().a = 0f;
						sideBars[y * columns + x] = bar;
						boardGroup.addActor(bar);
					}
				}
			}
		}

		for (int x = 0; x < cols; x++) {
			for (int y = 0; y < rows; y++) {
				int ownerId = model.getVerticalEdge(x, y);
				if (ownerId == -1) {
					if (highlights[y * columns + x] != null) {
						highlights[y * columns + x].clearActions();
						highlights[y * columns + x].addAction(Actions.sequence(
								Actions.fadeOut(0.4f, Interpolation.fade),
								Actions.removeActor()));
						highlights[y * columns + x] = null;
					}
				} else {
					if (highlights[y * columns + x] != null) {
						highlights[y * columns + x].clearActions();
					} else {
						Image bar = new Image(cellDrawable);
						bar.setSize(66, 66);
						// The 66x66 highlight reaches one or two units past the 64-unit cell on
						// each side.
						bar.setPosition(x * 64 + 64 - 1, y * 64 + 64 - 2);
						bar.setColor(borderColors[ownerId]);
						bar.getColor().a = 0f;
						highlights[y * columns + x] = bar;
						// The highlight is inserted right after the cursor in the child order, so
						// it draws above the cursor but below the bars added later.
						boardGroup.addActorAfter(cursor, bar);
					}
					// Both branches end here, so a new highlight fades from alpha 0 to its border
					// color and an existing one retints.
					highlights[y * columns + x].addAction(Actions.color(borderColors[ownerId], 0.4f, Interpolation.pow2Out));
				}
			}
		}
	}

	@Override
	public void layout()
	{
		super.layout();
		if (getWidth() > getHeight()) {
			boardGroup.setTransform(false);
			boardGroup.setRotation(0);
			// In landscape the board is not transformed and is shifted by half the margin.
			boardGroup.setPosition(-32, -32);
		} else {
			//Portrait mode: flip board
			float delta = (boardGroup.getHeight() - 64 - (boardGroup.getWidth() - 64)) * 0.5f;
			boardGroup.setTransform(true);
			boardGroup.setRotation(90);
			boardGroup.setPosition(delta - 32, -delta - 32);
		}
		// The preview rotation depends on the board rotation set just above, so it is recomputed
		// after every layout.
		onStateChanged();
	}

	@Override
	public final void computeBounds(Rectangle outBounds)
	{
		outBounds.setPosition(0, 0);
		if (getWidth() > getHeight()) {
			outBounds.setSize(boardGroup.getWidth() - 64, boardGroup.getHeight() - 64);
		} else {
			//Portrait mode: flip board
			outBounds.setSize(boardGroup.getHeight() - 64, boardGroup.getWidth() - 64);
		}
	}

	@Override
	public final void start(int node, boolean player, boolean autoroll)
	{
		super.start(node, player, autoroll);
		// The sound from textureSource plays after the base class has started the move.
		this.manager.playSound(textureSource);
	}

}
