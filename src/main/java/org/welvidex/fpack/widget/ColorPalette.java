/*
 * Shows one tinted swatch per GameSetup.palette entry and marks the chosen one with a frame image
 * that slides over it. Children are the swatches in palette order followed by the frame, so child
 * index i is palette index i and the last child is the indicator. layout flows the swatches into
 * wrapping rows and records the height they used, which getPrefHeight reports after forcing a
 * layout.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import org.welvidex.backgammon.model.GameSetup;

public final class ColorPalette extends WidgetGroup {

	private int selected = 0;

	private float prefHeight;

	private final int swatchSize = 48;

	/**
	 * Each swatch stores its palette index as user object for the click handler; the frame is 56
	 * pixels, 4 larger than a swatch on each side.
	 */
	public ColorPalette(Skin skin, TextureRegionDrawable swatch) {
		for (int i = 0; i < GameSetup.palette.length; ++i) {
			final Image img = new Image(swatch.tint(GameSetup.palette[i]));
			img.setUserObject(i);
			img.addListener(new ClickListener() {
				@Override
				public final void clicked(InputEvent event, float x, float y) {
					setSelected(((Integer) img.getUserObject()).intValue());
				}
			});
			addActor(img);
		}
		Image img = new Image(skin.getDrawable("ui-frame"));
		img.setSize(56, 56);
		addActor(img);
	}

	public final com.badlogic.gdx.graphics.Color getSelectedColor() {
		return GameSetup.palette[selected];
	}

	/**
	 * Selects the first palette entry equal to color; with no match the selection stays as it was.
	 */
	public final void setSelectedColor(com.badlogic.gdx.graphics.Color color) {
		for (int i = 0; i < GameSetup.palette.length; ++i)
			if (GameSetup.palette[i].equals(color)) {
				setSelected(i);
				break;
			}
	}

	@Override
	public final float getPrefHeight() {
		// Forces layout first because prefHeight is only known once the swatches are placed.
		validate();
		return prefHeight;
	}

	@Override
	public final void layout() {
		final float spacing = 4;
		final float padX = 5;
		final float w = getWidth();
		float h = getHeight();

		final float prefHeight = this.prefHeight;
		// Excludes the last child, the indicator.
		final int n = getChildren().size - 1;
		float x = 0;
		for (int i = 0; i < n; i++) {
			Actor child = getChildren().get(i);
			child.setSize(swatchSize, swatchSize);
			child.setPosition(padX + x, h - spacing - swatchSize);
			x += spacing + swatchSize;

			// Wraps when the next swatch would cross the right edge: at width 220 swatches start
			// at 5, 57, 109 and 161, and a fifth would end at 265, so rows hold four.
			if (padX + x + spacing + swatchSize > w) {
				x = 0;
				h -= spacing + swatchSize;
			}
		}

		// Counts the unfinished last row.
		if (x != 0)
			h -= spacing + swatchSize;
		this.prefHeight = getHeight() - h;
		// Asks the parent to lay out again only when the measured height changed.
		if (this.prefHeight != prefHeight)
			invalidateHierarchy();
		
		setSelected(selected);
		Actor indicator = getChildren().get(getChildren().size - 1);
		Actor active = getChildren().get(selected);
		// setSelected starts a slide, but during layout the indicator is snapped straight onto the
		// swatch instead.
		indicator.clearActions();
		indicator.setPosition(active.getX() - 4, active.getY() - 4);

	}

	/**
	 * i must be a swatch index; the indicator slides there over 0.25 seconds, offset by 4 pixels
	 * so the frame surrounds the swatch.
	 */
	public final void setSelected(int i) {
		selected = i;
		Actor indicator = getChildren().get(getChildren().size - 1);
		Actor active = getChildren().get(i);
		indicator.clearActions();
		indicator.addAction(Actions.moveTo(active.getX() - 4, active.getY() - 4, .25f, Interpolation.pow2Out));

	}

}
