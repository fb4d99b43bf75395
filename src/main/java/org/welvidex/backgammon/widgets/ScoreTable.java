/*
 * Popup showing a score grid: a title, a header row with one label per column key, then one row
 * per player with an icon, name, spacer and a blank label per column. Those labels are kept in a
 * flat array that setCellValue fills later by player row and column index. addCaption appends
 * extra lines below the grid. The grid and a buttons panel sit in a full-size table, and one click
 * listener is attached to both the panel and the popup.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Scaling;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.dpifont.SnappingLabel;

public final class ScoreTable extends Popup {
	private final Drawable separator;

	private final Label.LabelStyle labelStyle;
	private final Table table;
	private final SnappingLabel[] cells;
	private final int columnCount;

	public ScoreTable(GameSetup<?> gameSetup,
	                  Drawable background,
	                  Drawable tableBG,
	                  Drawable separator,
	                  Label.LabelStyle labelStyle,
	                  Actor buttonsPanel, com.badlogic.gdx.scenes.scene2d.utils.ClickListener changeListener,
	                  I18NBundle i18nBundle,
	                  String titleKey,
	                  String headerKey,
	                  String... columnKeys) {
		super(background);
		this.separator = separator;
		this.labelStyle = labelStyle;
		this.columnCount = columnKeys.length;
		this.table = new Table();
		this.table.setBackground(tableBG);
		this.table.defaults().pad(4);
		// One label per player and column, stored row by row.
		this.cells = new SnappingLabel[gameSetup.getPlayerCount() * columnCount];

		// Title
		Label label = new SnappingLabel(i18nBundle.get(titleKey), labelStyle);
		// Each player row holds icon, name and spacer before the value columns, so full-width rows
		// span columnCount + 3 cells.
		this.table.add(label).colspan(columnCount + 3).center().row();

		// Separator...
		this.table.add(new Image(separator)).colspan(columnCount + 3).minWidth(240).height(1).expandX().fill().row();

		// Header
		label = new SnappingLabel(i18nBundle.get(headerKey), labelStyle);
		// The header label spans the icon, name and spacer cells so the column titles line up over
		// the values.
		this.table.add(label).colspan(3).center();

		for (int i = 0; i < columnCount; i++) {
			label = new SnappingLabel(i18nBundle.get(columnKeys[i]), labelStyle);
			this.table.add(label);
		}
		this.table.row();

		for (int i = 0; i < gameSetup.getPlayerCount(); i++) {
			PlayerProfile profile = gameSetup.getPlayer(i);
			Image icon = new Image(profile.getIcon(), Scaling.fit);
			label = new SnappingLabel(profile.getName(), labelStyle);
			this.table.add(icon).size(32, 32);
			this.table.add(label);
			// The expanding empty cell pushes the value columns to the right edge of the table.
			this.table.add().expandX();
			for (int j = 0; j < columnCount; j++) {
				this.cells[i * columnCount + j] = new SnappingLabel("", labelStyle);
				this.table.add(this.cells[i * columnCount + j]).padLeft(10);
			}
			this.table.row();
		}
		this.table.setTouchable(Touchable.enabled);

		Table mainTable = new Table();
		// Both rows expand equally, so the grid sits at the bottom of the upper half and the
		// buttons are centred in the lower half.
		mainTable.add(this.table).expand(1, 1).bottom().row();
		mainTable.add(buttonsPanel).expand(1, 1).center().row();
		mainTable.setFillParent(true);
		this.addActor(mainTable);

		buttonsPanel.addListener(changeListener);
		this.addListener(changeListener);
	}

	public final void addCaption(String caption) {
		// Captions are added after the player rows, under a separator line of the same full width.
		table.add(new Image(separator)).colspan(columnCount + 3).height(1).expandX().fill().row();
		Label l = new SnappingLabel(caption, labelStyle);
		l.setAlignment(Align.center);
		table.add(l).colspan(columnCount + 3).center().row();
	}

	/**
	 * row must be below the player count and col below the number of column keys; format selects
	 * one of three renderings.
	 */
	public final void setCellValue(int row, int col, int value, int format) {

		String valueS;
		switch (format) {
			// plain number
			case 0:
				valueS = Integer.toString(value);
				break;
			// zero shown as "-"
			case 1:
				valueS = value == 0 ? "-" : Integer.toString(value);
				break;
			// signed, zero shown as "-"
			case 2:
				// For example, 5 shows as "+5", -3 as "-3" and 0 as "-".
				valueS = value == 0 ? "-" : ((value > 0 ? "+" : "") + Integer.toString(value));
				break;
			default:
				throw new GdxRuntimeException("Unsupported format " + format);
		}
		// Same flat index as in the constructor: with 3 columns, row 1 and col 2 address cell 5.
		this.cells[row * this.columnCount + col].setText(valueS);
	}
}
