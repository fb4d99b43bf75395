/*
 * Draws a Sudoku grid as scene2d actors and turns taps into moves on a SudokuBoard model. The
 * constructor builds a number pad of digit buttons plus three extra buttons, a candidate pad, the
 * box backgrounds and grid lines, a highlight layer and one CellGroup per cell. Click listeners
 * route through selectCell, enterValue, placeValue and showHint, which look up a move id from the
 * model and hand it to start when the model holds it as pending. The model calls back through
 * onValueChanged, which redraws the affected cell and dims the buttons of completed digits.
 * selectedCell and which pad is visible together decide what a tap means.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.games.SudokuBoard;
import org.welvidex.backgammon.widgets.BaseGroup;
import org.welvidex.backgammon.widgets.FlowGroup;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public class SudokuBoardView extends BaseGroup<SudokuBoard.SudokuMode, SudokuBoard> implements IntValueArray.ValueListener {

	/**
	 * Supplies the actor for a digit and the shader used by every ShaderGroup; style 0 is used for
	 * pad buttons and fixed digits, 1 for entered values and the hint animation, 2 for small
	 * candidate marks.
	 */
	public interface TileSource {

		Actor createCellActor(int value, int style);

		ShaderProgram getBoardShader();
	}

	private final TileSource source;
	private final com.badlogic.gdx.scenes.scene2d.utils.Drawable drawable;
	private final float cellSize;
	/**
	 * The first index sets a cell's horizontal position and the second its vertical one; CellGroup
	 * stores them as row and col.
	 */
	private final CellGroup cells[][];
	private final WidgetGroup gridGroup;
	private final float scale;
	/**
	 * Holds only the gridSize digit actors, not the three extra buttons, so onValueChanged can
	 * grey out digits that are complete.
	 */
	private final Actor[] digitButtons;
	private final ShaderGroup numberPad;
	/**
	 * Read by sizeChanged, relayout and computeBounds to put the number pad left or right of the
	 * grid in landscape.
	 */
	protected boolean padOnLeft;
	private final Actor hintButton;
	private final Actor clearButton;
	private final ShaderGroup candidatePad;
	private final Group highlightGroup;
	/**
	 * True only while highlightValue has drawn the green row, column and box overlays; selectCell
	 * reads the old value to cycle the highlight.
	 */
	private boolean highlighted = false;
	/**
	 * The cell currently in note mode, or null; fixed cells are never stored here.
	 */
	private CellGroup selectedCell;

	protected SudokuBoardView(SudokuBoard model, SoundManager manager, Actor hintButton,
							  Actor clearButton, TileSource source,
							  com.badlogic.gdx.scenes.scene2d.utils.Drawable drawable,
							  AssetDescriptor<com.badlogic.gdx.audio.Sound> shaderDescriptor) {
		super(model, manager, shaderDescriptor);

		this.source = source;
		this.drawable = drawable;
		this.cellSize = model.getGridSize() * 64 + (model.getBoxSize() - 1) * 6f + 2f;

		// dispose removes this listener again.
		model.cells.addListener(this);

		gridGroup = new WidgetGroup();
		gridGroup.setFillParent(true);
		addActor(gridGroup);
		layout.addActor(gridGroup, 0);

		final FlowGroup flow = new FlowGroup();
		flow.setFillParent(true);
		flow.setSpacing(8);
		flow.enableCentering();

		// With scale 1.5, tileScaledSize is 64*1.5 - 8 = 88 and tileSize 88/1.5 ≈ 58.7, so the
		// tile drawn inside the scaled group fills the 88-unit button.
		this.scale = model.getBoxSize() == 2 ? 1f : 1.5f;
		final float tileScaledSize = 64 * scale - 8;
		float tileSize = tileScaledSize / scale;

		digitButtons = new Actor[model.getGridSize()];
		for (int i = 0; i < model.getGridSize() + 3; i++) {
			// the three extra buttons carry the values 0, -1 and -2
			int value = i >= model.getGridSize() ? model.getGridSize() - i : i + 1;

			Group dButton = new Group();
			// The value travels as the user object and the listener reads it back from the
			// listener actor.
			dButton.setUserObject(value);
			dButton.setSize(tileScaledSize, tileScaledSize);
			dButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Cancelling keeps the board-wide listener added at the end of the constructor
					// from clearing the selection for the same tap.
					event.cancel();
					manager.playClick();
					int value = (Integer) event.getListenerActor().getUserObject();
					// -2 opens the candidate pad, -1 asks for a hint, 0 clears the selected cell
					// and a positive value is placed as a digit.
					if (value == -2) {
						enterValue(-1); // open the candidate pad
						return;
					}
					if (value == -1) {
						showHint();
						return;
					}
					if (value == 0) {
						placeValue(0);
						return;
					}
					if (value > 0) {
						placeValue(value);
					}
				}
			});
			flow.addActor(dButton);

			final Group dButtonScaled = new Group();
			// Transform must be on for setScale to affect the children, which are laid out at
			// tileSize and scaled up to tileScaledSize.
			dButtonScaled.setTransform(true);
			dButtonScaled.setScale(scale);

			dButton.addActor(dButtonScaled);

			Actor button = source.createCellActor(value, 0);
			button.setSize(tileSize, tileSize);
			dButtonScaled.addActor(button);

			// Four 2-unit black strips frame the tile on its left, bottom, right and top edges.
			Image tickLeft = new Image(drawable);
			tickLeft.setColor(Color.BLACK);
			tickLeft.setBounds(0, 0, 2, tileSize);
			dButtonScaled.addActor(tickLeft);

			Image tickBottom = new Image(drawable);
			tickBottom.setColor(Color.BLACK);
			tickBottom.setBounds(0, 0, tileSize, 2);
			dButtonScaled.addActor(tickBottom);

			Image tickRight = new Image(drawable);
			tickRight.setColor(Color.BLACK);
			tickRight.setBounds(tileSize - 2, 0, 2, tileSize);
			dButtonScaled.addActor(tickRight);

			Image tickTop = new Image(drawable);
			tickTop.setColor(Color.BLACK);
			tickTop.setBounds(0, tileSize - 2, tileSize, 2);
			dButtonScaled.addActor(tickTop);

			if (i < model.getGridSize())
				digitButtons[i] = button;
		}

		numberPad = new ShaderGroup();
		numberPad.setSize(192 * scale, cellSize);
		// Starts 24 units left of the grid; sizeChanged moves it once the view has a size.
		numberPad.setPosition(-numberPad.getWidth() - 24, 0);
		numberPad.addActor(flow);
		padOnLeft = true;
		gridGroup.addActor(numberPad);

		this.hintButton = hintButton;
		this.clearButton = clearButton;

		// Both buttons start hidden; enterValue and showNumberPad fade them in and out only when
		// the box size is above 2.
		hintButton.setTouchable(Touchable.disabled);
		hintButton.setWidth(128 * scale);
		hintButton.setVisible(false);

		clearButton.setWidth(128 * scale);
		clearButton.setHeight(64);
		clearButton.setVisible(false);


		gridGroup.addActor(clearButton);

		gridGroup.addActor(hintButton);

		clearButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				event.cancel();
				manager.playClick();
				// Acts only on a selected empty cell, and penalizeError runs once per such click
				// before any move starts.
				if (selectedCell != null && model.getValue(selectedCell.row, selectedCell.col) == 0) {
					int mute;
					model.penalizeError();
					int row = selectedCell.row, col = selectedCell.col;
					// colt has a bit set for each digit that is in exactly one of the cell state
					// and the candidate mask; bit i stands for digit i+1, whose candidate-removal
					// move is started if it is pending.
					int colt = model.getCellState(row, col) ^ model.getCandidateMask(row, col);
					for (int i = 0; i < model.getGridSize(); i++) {
						if ((colt & (1 << i)) == 0)
							continue;
						mute = model.candidateRemover.getIndexed(row, col, i + 1);
						if (model.containsPending(mute)) {
							start(mute, true, false);
						}
					}
				}
			}
		});

		candidatePad = new ShaderGroup();
		candidatePad.setSize(160 * scale, 160 * scale);
		candidatePad.setVisible(false);

		// From here on in the constructor cellSize is this local pad-cell width, not the field;
		// with scale 1.5 and box 3 it is 240/3 = 80.
		float cellSize = candidatePad.getWidth() / model.getBoxSize();

		for (int i = 0; i < model.getBoxSize(); i++) {
			for (int j = 0; j < model.getBoxSize(); j++) {
				// Digits run left to right and then top to bottom, since j = 0 is placed at the
				// top row; for box 3 the top row holds 1, 2, 3 and the bottom row 7, 8, 9.
				Actor bw = source.createCellActor(model.getBoxSize() * j + i + 1, 0);
				bw.setUserObject(model.getBoxSize() * j + i + 1);
				bw.setBounds(i * cellSize + 2, (model.getBoxSize() - j - 1) * cellSize + 2, cellSize, cellSize);
				candidatePad.addActor(bw);
				bw.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						manager.playClick();
						event.cancel();
						enterValue((Integer) event.getListenerActor().getUserObject());
					}
				});
			}
		}

		// boxSize+1 vertical and horizontal lines frame the pad cells.
		for (int i = 0; i <= model.getBoxSize(); i++) {
			Image bw = new Image(drawable);
			bw.setColor(0, 0, 0, 1);
			bw.setSize(2, candidatePad.getWidth() + 2);
			bw.setPosition(i * cellSize + 0, 0);
			candidatePad.addActor(bw);
			bw = new Image(drawable);
			bw.setColor(0, 0, 0, 1);
			bw.setSize(candidatePad.getWidth(), 2);
			bw.setPosition(0, i * cellSize + 0);
			candidatePad.addActor(bw);
		}

		gridGroup.addActor(candidatePad);

		for (int i = 0; i < model.getBoxSize(); i++) {
			for (int j = 0; j < model.getBoxSize(); j++) {
				// Boxes are 64*boxSize wide plus 6 for the gap, so for box 3 they start 198 units
				// apart.
				float cx = i * (64 * model.getBoxSize() + 4 + 2);
				float cy = j * (64 * model.getBoxSize() + 4 + 2);

				Image tile = new Image(drawable);
				tile.setColor(0.75f, 0.75f, 0.75f, 0.75f);
				tile.setSize(64 * model.getBoxSize(), 64 * model.getBoxSize());
				tile.setPosition(cx, cy);
				gridGroup.addActor(tile);

				for (int ii = 0; ii <= model.getBoxSize(); ii++) {
					Image ch = new Image(drawable);
					ch.setColor(0, 0, 0, 1);
					ch.setSize(2, 64 * model.getBoxSize() + 2);
					ch.setPosition(cx + ii * 64, cy);
					gridGroup.addActor(ch);

					Image cv = new Image(drawable);
					cv.setColor(0, 0, 0, 1);
					cv.setSize(64 * model.getBoxSize() + 2, 2);
					cv.setPosition(cx, cy + ii * 64);
					gridGroup.addActor(cv);
				}
			}
		}

		// Added after the backgrounds and before the cell layer, so highlight tiles draw between
		// them.
		highlightGroup = new Group();
		gridGroup.addActor(highlightGroup);

		// create a grid based on grid size
		cells = new CellGroup[model.getGridSize()][model.getGridSize()];
		// The cells sit in a ShaderGroup so they are drawn with the board shader.
		ShaderGroup cellGroup = new ShaderGroup();
		gridGroup.addActor(cellGroup);
		float dx = 0;
		for (int i = 0; i < model.getGridSize(); i++) {
			float dy = 0;
			for (int j = 0; j < model.getGridSize(); j++) {
				final CellGroup cell = new CellGroup(i, j);
				cell.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						event.cancel();
						manager.playClick();
						selectCell((CellGroup) event.getListenerActor());
					}
				});
				cell.setSize(62, 62);
				// dx and dy add 6 after every boxSize cells; for box 3, i = 3 lands at 3*64 + 6 +
				// 2 = 200, just inside the second box at 198.
				cell.setPosition(i * 64 + dx + 2, j * 64 + dy + 2);
				cellGroup.addActor(cell);
				cells[i][j] = cell;
				if ((j + 1) % model.getBoxSize() == 0) dy += 6;
			}
			if ((i + 1) % model.getBoxSize() == 0) dx += 6;
		}

		// Any click that no child listener cancelled lands on empty space and clears the
		// selection.
		addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (event.isCancelled()) return;
				manager.playClick();
				selectCell(null);
			}
		});
	}

	@Override
	public void dispose() {
		super.dispose();
		model.cells.removeListener(this);
	}

	/**
	 * Gets a tap's meaning from the candidate pad, the current selection and the cell (null means
	 * empty space). With the candidate pad open, tapping the same cell, empty space, a fixed cell
	 * or a filled cell goes back to the number pad. Tapping the selected cell again highlights its
	 * value if it is filled, or opens the candidate pad if it is empty. Otherwise the old
	 * selection leaves note mode; a fixed cell only highlights its value and any other cell
	 * becomes selected in note mode.
	 */
	private void selectCell(CellGroup cell) {
		// Read before highlightValue(-1) resets the flags; tapping a fixed 5 three times gives
		// borders only, then borders with overlays, then borders only again.
		boolean highlightClicked = cell != null && cells[cell.row][cell.col].highlighted;
		boolean prevHighligt = highlighted;
		highlightValue(-1, false);
		if (candidatePad.isVisible()) {
			if (cell == selectedCell || cell == null || model.isFixed(cell.row, cell.col) || model.getValue(cell.row, cell.col) != 0) {
				showNumberPad();
				return;
			}
		}
		if (cell != null && cell == selectedCell) {
			if (model.isFixed(cell.row, cell.col) || model.getValue(cell.row, cell.col) != 0) {
				highlightValue(model.getValue(cell.row, cell.col), highlightClicked && !prevHighligt);
				return;
			}
			// open the candidate pad
			if (!candidatePad.isVisible()) {
				enterValue(-1);
			}
			return;
		}
		if (selectedCell != null) {
			selectedCell.setNoteMode(false);
			selectedCell = null;
		}
		if (cell != null) {
			if (model.isFixed(cell.row, cell.col)) {
				highlightValue(model.getValue(cell.row, cell.col), highlightClicked && !prevHighligt);
				return;
			}
			selectedCell = cell;
			selectedCell.setNoteMode(true);
		}
	}

	/**
	 * Rebuilds its children from the model on every refresh; row and col index both cells and the
	 * model.
	 */
	final class CellGroup extends WidgetGroup {

		final int row, col;
		boolean highlighted;
		private boolean showNotes;

		CellGroup(int x, int y) {
			this.row = x;
			this.col = y;
		}

		/**
		 * Empty cells show their candidate bits as small style-2 tiles, boxSize per row from the
		 * top left, so bit 4 in a 9x9 grid gives digit 5 at xx = 1, yy = 1, the centre. Fixed
		 * cells show a full style-0 tile, entered values a style-1 tile. Green borders mark
		 * highlighted or note-mode cells as the code checks per case.
		 */
		public void refresh() {
			clearChildren();
			int v = model.getValue(row, col);
			if (v == 0) {
				if (showNotes)
					drawBorders();

				int cellState = model.getCellState(row, col);
				float cellSize = getWidth() / model.getBoxSize();
				for (int i = 0; i < model.getGridSize(); i++) {
					if ((cellState & (1 << i)) == 0) continue;
					Actor bw = source.createCellActor(i + 1, 2);
					bw.setSize(cellSize, cellSize);
					int xx = i % model.getBoxSize(), yy = i / model.getBoxSize();
					bw.setPosition(xx * cellSize, getHeight() - (yy + 1) * cellSize);
					addActor(bw);
				}
				return;
			}
			if (model.isFixed(row, col)) {
				Actor bw = source.createCellActor(v, 0);
				bw.setSize(getWidth(), getHeight());
				addActor(bw);
				if (highlighted)
					drawBorders();
				return;
			}

			Actor sw = source.createCellActor(v, 1);
			sw.setSize(getWidth(), getHeight());
			addActor(sw);
			if (highlighted || showNotes)
				drawBorders();
		}

		/**
		 * Four 6-unit green strips along the inner edges; they are added after the value tile, so
		 * they draw on top of it.
		 */
		private void drawBorders() {
			Color color = Color.GREEN;
			Image tick = new Image(drawable);
			tick.setColor(color);
			tick.setBounds(0, 0, getWidth(), 6);
			addActor(tick);

			tick = new Image(drawable);
			tick.setColor(color);
			tick.setBounds(0, getHeight() - 6, getWidth(), 6);
			addActor(tick);

			tick = new Image(drawable);
			tick.setColor(color);
			tick.setBounds(0, 0, 6, getHeight());
			addActor(tick);

			tick = new Image(drawable);
			tick.setColor(color);
			tick.setBounds(getWidth() - 6, 0, 6, getHeight());
			addActor(tick);
		}

		/**
		 * Each child turns red over 0.5 s and back to white over 0.5 s; clearActions restarts any
		 * flash already running.
		 */
		public void flashChildren() {
			for (Actor bw : getChildren()) {
				bw.clearActions();
				bw.addAction(Actions.sequence(
						Actions.color(Color.RED, 0.5f, Interpolation.pow2Out),
						Actions.color(Color.WHITE, 0.5f, Interpolation.pow2Out)
				));
			}
		}

		public void setNoteMode(boolean noteMode) {
			showNotes = noteMode;
			refresh();
		}

		public void setHighlighted(boolean highlighted) {
			this.highlighted = highlighted;
			refresh();
		}
	}

	/**
	 * Gives a green border to every cell whose value equals the argument, then, only when
	 * highlight is true, tints the boxes, columns and rows holding that value.
	 */
	private void highlightValue(int value, boolean highlight) {
		highlightGroup.clearChildren();
		for (int i = 0; i < model.getGridSize(); i++) {
			for (int j = 0; j < model.getGridSize(); j++) {
				cells[i][j].setHighlighted(model.getValue(i, j) == value);
			}
		}
		highlighted = false;
		if (!highlight)
			return;

		highlighted = true;

		// For box 3, a match at (4, 7) sets cols bit 4, rows bit 7 and regios bit 4/3 + 7/3*3 = 7.
		int rows = 0, cols = 0, regios = 0;
		for (int i = 0; i < model.getGridSize(); i++) {
			for (int j = 0; j < model.getGridSize(); j++) {
				if (model.getValue(i, j) == value) {
					cols |= 1 << i;
					rows |= 1 << j;
					regios |= 1 << (i / model.getBoxSize() + j / model.getBoxSize() * model.getBoxSize());
				}
			}
		}

		// Box width without its outer lines; 190 for box 3.
		float cellSize = 64 * model.getBoxSize() - 2;
		for (int i = 0; i < model.getBoxSize(); i++) {
			for (int j = 0; j < model.getBoxSize(); j++) {
				float cx = i * (64 * model.getBoxSize() + 4 + 2) + 2;
				float cy = j * (64 * model.getBoxSize() + 4 + 2) + 2;

				// A box that holds the value is tinted whole; otherwise only the column and row
				// strips of other matches that cross it are tinted, using bit i*boxSize+xx for the
				// column within the box.
				if ((regios & (1 << (i + j * model.getBoxSize()))) != 0) {
					// highlight the regio, as the value is fixed in this box
					Image tile = new Image(drawable);
					tile.setColor(0, 1, 0, 0.25f);
					tile.setBounds(cx, cy, cellSize, cellSize);
					highlightGroup.addActor(tile);
					continue;
				}

				for (int xx = 0; xx < model.getBoxSize(); xx++) {
					if ((cols & (1 << (i * model.getBoxSize() + xx))) != 0) {
						// highlight the column
						Image tile = new Image(drawable);
						tile.setColor(0, 1, 0, 0.25f);
						tile.setBounds(cx + xx * 64, cy, 64, cellSize);
						highlightGroup.addActor(tile);
					}
					if ((rows & (1 << (j * model.getBoxSize() + xx))) != 0) {
						// highlight the row
						Image tile = new Image(drawable);
						tile.setColor(0, 1, 0, 0.25f);
						tile.setBounds(cx, cy + xx * 64, cellSize, 64);
						highlightGroup.addActor(tile);
					}
				}
			}
		}
	}

	/**
	 * Needs a selected empty cell. -1 swaps the number pad for the candidate pad; any other value
	 * starts the candidateRemover move for that digit if the model holds it as pending.
	 */
	private void enterValue(int value) {
		if (selectedCell == null || model.getValue(selectedCell.row, selectedCell.col) != 0)
			return;

		if (value == -1) {
			// activate pad
			if (model.getBoxSize() > 2)
				fadeIn(clearButton);

			if (model.getBoxSize() > 2)
				fadeIn(hintButton);

			fadeIn(candidatePad);
			fadeOut(numberPad);
			return;
		}

		int mute = model.candidateRemover.getIndexed(selectedCell.row, selectedCell.col, value);
		if (model.containsPending(mute))
			start(mute, true, false);
	}

	private void showNumberPad() {
		if (model.getBoxSize() > 2)
			fadeOut(clearButton);

		if (model.getBoxSize() > 2)
			fadeOut(hintButton);

		fadeOut(candidatePad);
		fadeIn(numberPad);
	}

	/**
	 * A hidden actor is made transparent before being shown, so it fades from zero; the 0.125 s
	 * delay lets the other pad's 0.25 s fade-out get under way first.
	 */
	private static void fadeIn(Actor button) {
		if (!button.isVisible()) {
			button.getColor().a = 0f;
			button.setVisible(true);
		}
		button.clearActions();
		button.addAction(Actions.delay(0.125f, Actions.alpha(1, 0.25f, null)));
	}

	/**
	 * Hidden actors are left alone; otherwise alpha goes to 0 and the actor is then hidden.
	 */
	private static void fadeOut(Actor button) {
		if (!button.isVisible()) return;
		button.clearActions();
		button.addAction(Actions.sequence(Actions.alpha(0, 0.25f, null), Actions.visible(false)));
	}

	/**
	 * Shuffling the cell indices makes the choice of wrong cell random.
	 */
	private void showHint() {
		int size = model.getGridSize();
		int count = size * size;
		IntArray indices = new IntArray(count);
		for (int i = 0; i < count; i++)
			indices.add(i);

		indices.shuffle();

		// a wrong entry is corrected first
		for (int i = 0; i < indices.size; i++) {
			int cell = indices.get(i);
			// With size 9, index 23 gives x = 5 and y = 2.
			int x = cell % size;
			int y = cell / size;
			if (model.isWrong(x, y)) {
				int mute = model.valueSetter.getIndexed(x, y, model.getSolution(x, y));
				if (model.containsPending(mute)) {
					// In both branches model.onFinish runs before the move is started.
					model.onFinish();
					start(mute, true, false);
					cells[x][y].flashChildren();
				}
				// Returns after the first wrong cell even when its move is not pending, so
				// findHint is not consulted that time.
				return;
			}
		}

		// A negative result means no hint was found.
		int hint = model.findHint();

		if (hint >= 0) {
			int x = hint % size;
			int y = hint / size;
			if (candidatePad.isVisible())
				showNumberPad();

			// Clearing first keeps the next call from taking the same-cell branch of selectCell,
			// which would open the candidate pad.
			selectCell(null); // clear selection

			selectCell(cells[x][y]);  // make hint cell the selection

			int mute = model.valueSetter.getIndexed(x, y, model.getSolution(x, y));
			if (model.containsPending(mute)) {
				model.onFinish();
				start(mute, true, false);

				// add some fancy animation
				CellGroup cell = cells[x][y];
				int solution = model.getSolution(cell.row, cell.col);
				// A green copy of the solution fades in over 0.4 s, holds 0.4 s, blinks four times
				// at 0.1 s each and then removes itself.
				Actor bw = source.createCellActor(solution, 1);
				bw.setSize(cell.getWidth(), cell.getHeight());
				bw.setColor(0, 1, 0, 0);
				com.badlogic.gdx.scenes.scene2d.actions.AlphaAction action1 = Actions.fadeIn(0.4f, Interpolation.pow2Out);
				com.badlogic.gdx.scenes.scene2d.actions.DelayAction action2 = Actions.delay(0.4f);
				com.badlogic.gdx.scenes.scene2d.actions.SequenceAction action3 = Actions.sequence(
						Actions.delay(0.05f),
						Actions.visible(true),
						Actions.delay(0.05f),
						Actions.visible(false));
				com.badlogic.gdx.scenes.scene2d.actions.RepeatAction action4 = Actions.action(com.badlogic.gdx.scenes.scene2d.actions.RepeatAction.class);
				action4.setCount(4);
				action4.setAction(action3);
				bw.addAction(Actions.sequence(action1, action2, action4, Actions.removeActor()));
				cell.addActor(bw);
			}
		}
	}

	/**
	 * Value 0 first starts a removal move for each candidate bit of an empty cell. When the value
	 * differs from the cell's, a pending value move is started; if the move is not pending,
	 * clashing cells in the row, column and box are flashed with red strips. When the value
	 * already matches, including 0 on an empty cell, selectCell runs again on the same cell.
	 */
	private void placeValue(int value) {
		int mute;
		if (selectedCell != null) {
			if (value == 0 && model.getValue(selectedCell.row, selectedCell.col) == 0 && selectedCell != null) {
				int cellState = model.getCellState(selectedCell.row, selectedCell.col);
				for (int i = 0; i < model.getGridSize(); i++) {
					if ((cellState & (1 << i)) == 0) continue;
					mute = model.candidateRemover.getIndexed(selectedCell.row, selectedCell.col, i + 1);
					if (model.containsPending(mute)) {
						start(mute, true, false);
					}
				}
			}
			if (model.getValue(selectedCell.row, selectedCell.col) != value) {
				mute = model.valueSetter.getIndexed(selectedCell.row, selectedCell.col, value);
				if (model.containsPending(mute)) {
					start(mute, true, false);
					return;
				}
				int x = selectedCell.row, y = selectedCell.col;
				int boxSize = model.getBoxSize();
				int size = model.getGridSize();

				// Rounds down to the box's first index; with box 3, index 5 becomes 3.
				x = x / boxSize * boxSize;
				y = y / boxSize * boxSize;

				boolean flashX, flashY, flashRegio;
				flashX = flashY = flashRegio = false;

				for (int i = 0; i < size; i++) {
					// check row and column
					if (model.getValue(selectedCell.row, i) == value && (i < y || i >= y + boxSize)) {
						cells[selectedCell.row][i].flashChildren();
						flashX = true;
					}
					if (model.getValue(i, selectedCell.col) == value && (i < x || i >= x + boxSize)) {
						cells[i][selectedCell.col].flashChildren();
						flashY = true;
					}
					// check regio
					if (model.getValue(x + i % boxSize, y + i / boxSize) == value) {
						cells[x + i % boxSize][y + i / boxSize].flashChildren();
						flashRegio = true;
					}
				}

				x /= boxSize;
				y /= boxSize;
				// Per box 64*boxSize + 4 plus a 2-unit gap, so box 1 of a 3x3 grid starts at 198 +
				// 2 = 200.
				float cellStackSize = boxSize * 64 + 4;
				float boxStackSize = cellStackSize + 2;

				float px = x * boxStackSize + 2;
				float py = y * boxStackSize + 2;

				if (flashRegio) {
					Image alert = new Image(drawable);
					alert.setColor(1, 0, 0, 0);
					alert.setSize(64 * boxSize - 2, 64 * boxSize - 2);
					alert.setPosition(px, py);
					alert.addAction(Actions.sequence(
							Actions.alpha(0.25f, 0.5f, null),
							Actions.alpha(0f, 0.5f, null),
							Actions.removeActor()
					));
					gridGroup.addActor(alert);
				}

				// Horizontal strip across the whole grid at the selected cell's second index;
				// cellSize here is the field again.
				if (flashY) {
					Image alert = new Image(drawable);
					alert.setColor(1, 0, 0, 0);
					alert.setSize(cellSize - 4, 64 - 2);
					alert.setPosition(2, py + selectedCell.col % boxSize * 64);
					alert.addAction(Actions.sequence(
							Actions.alpha(0.25f, 0.5f, null),
							Actions.alpha(0f, 0.5f, null),
							Actions.removeActor()
					));
					gridGroup.addActor(alert);
				}

				if (flashX) {
					Image alert = new Image(drawable);
					alert.setColor(1, 0, 0, 0);
					alert.setSize(64 - 2, cellSize - 4);
					alert.setPosition(px + selectedCell.row % boxSize * 64, 2);
					alert.addAction(Actions.sequence(
							Actions.alpha(0.25f, 0.5f, null),
							Actions.alpha(0f, 0.5f, null),
							Actions.removeActor()
					));
					gridGroup.addActor(alert);
				}
			} else
				selectCell(cells[selectedCell.row][selectedCell.col]);
		}
	}

	/**
	 * -1 redraws every cell by recursing with each index; each call also recolours all digit
	 * buttons, setting r, g and b to 0.5 for a complete digit and 1 otherwise.
	 */
	@Override
	public final void onValueChanged(int moveId) {
		if (moveId == -1) {
			for (int x = 0; x < model.getGridSize(); x++) {
				for (int y = 0; y < model.getGridSize(); y++) {
					onValueChanged(model.indexOf(x, y));
				}
			}
			return;
		}

		if (moveId >= model.getGridSize() * model.getGridSize()) {
			// order number changed
			return;
		}

		int x = model.rowOf(moveId);
		int y = model.colOf(moveId);

		cells[x][y].refresh();

		for (int i = 0; i < model.getGridSize(); i++) {
			digitButtons[i].setOrigin(Align.center);
			float val = model.isDigitComplete(i + 1) ? 0.5f : 1f;
			digitButtons[i].getColor().g = val;
			digitButtons[i].getColor().r = val;
			digitButtons[i].getColor().b = val;
		}
	}

	@Override
	public void sizeChanged() {

		// In landscape the pad sits beside the grid with the hint button at its top, the candidate
		// pad below it and the clear button below that; in portrait the pad sits below, with hint
		// and clear left of centre and the candidate pad right of it. Box size 2 centres the
		// candidate pad instead.
		if (getWidth() > getHeight()) {
			numberPad.setSize(160 * scale, cellSize);
			float px;
			if (padOnLeft)
				px = -numberPad.getWidth() - 24;
			else
				px = cellSize + 24;
			numberPad.setPosition(px, 0);
			hintButton.setPosition(numberPad.getWidth() / 2 + px, cellSize - hintButton.getHeight() - 24, Align.bottom);
			candidatePad.setPosition(px, hintButton.getY() - 24, Align.topLeft);
			clearButton.setPosition(numberPad.getWidth() / 2 + px, candidatePad.getY() - 48, Align.top);

			if (model.getBoxSize() == 2)
				candidatePad.setPosition(px, cellSize * 0.5f, Align.left);
		} else {
			numberPad.setSize(cellSize, 160 * scale);
			numberPad.setPosition(0, -numberPad.getHeight() - 24);
			hintButton.setPosition(cellSize / 2 - 12, -numberPad.getHeight() * 0.25f - 24, Align.right);
			clearButton.setPosition(cellSize / 2 - 12, -numberPad.getHeight() * 0.75f - 24, Align.right);
			candidatePad.setPosition(cellSize / 2 + 12, -numberPad.getHeight() / 2 - 24, Align.left);

			if (model.getBoxSize() == 2)
				candidatePad.setPosition(cellSize * 0.5f, -24, Align.top);
		}
		super.sizeChanged();
	}

	@Override
	public final void relayout() {

		// With the pad on the left, box 3 and pad width 240, rect.x becomes -264 and width 590 +
		// 264 = 854; computeBounds repeats this rule and must stay in step.
		Rectangle rect = new Rectangle(0, 0, cellSize, cellSize);
		if (getWidth() > getHeight()) {
			if (padOnLeft) {
				rect.x = -numberPad.getWidth() - 24;
				rect.width += -rect.x;
			} else rect.width += numberPad.getWidth() + 24;
		} else {
			rect.y = -numberPad.getHeight() - 24;
			rect.height += -rect.y;
		}

		layout.setExtraSize(new Vector2(rect.width, rect.height));
		layout.setTargetRect(rect);
		super.relayout();
		// Runs after super.relayout so every cell is redrawn at the new layout.
		onValueChanged(-1);
	}

	@Override
	public final void computeBounds(Rectangle rect) {
		rect.set(0, 0, cellSize, cellSize);
		if (getWidth() > getHeight()) {
			if (padOnLeft) {
				rect.x = -numberPad.getWidth() - 24;
				rect.width += -rect.x;
			} else rect.width += numberPad.getWidth() + 24;
		} else {
			rect.y = -numberPad.getHeight() - 24;
			rect.height += -rect.y;
		}
	}

	/**
	 * Draws its children with the board shader and restores the batch's previous shader
	 * afterwards; the swap is skipped when that shader is already active.
	 */
	final class ShaderGroup extends WidgetGroup {
		@Override
		public final void draw(Batch batch, float parentAlpha) {
			ShaderProgram bs = source.getBoardShader();
			ShaderProgram current = batch.getShader();
			if (current == bs) {
				super.draw(batch, parentAlpha);
				return;
			}
			batch.setShader(bs);
			super.draw(batch, parentAlpha);
			batch.setShader(current);
		}
	}

}
