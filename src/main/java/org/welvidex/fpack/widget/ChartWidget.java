/*
 * Draws a chart of parallel xs/ys arrays as textured quads, one at a time, through a single
 * 20-float vertex array whose UV slots are filled once in the constructor. draw maps data to
 * screen with a scale and an offset built from rangeMin/rangeMax on x and valueMin/valueMax on y.
 * Callers set those through updateRange, updateValueRange, resetRange or setRange before drawing.
 * Depending on stepMode and filled, the data becomes bars, a thin band along the polyline, or an
 * area down to the widget's bottom edge. Guides are extra line quads drawn beneath or above the
 * data, sharing the widget's vertex array and scratch colour.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.utils.Array;

public final class ChartWidget extends Widget {

	/**
	 * Straight one-pixel line in data coordinates; as an inner class it writes into the enclosing
	 * widget's vertex array and uses its texture region, so it is drawn from that widget's draw
	 * pass.
	 */
	final class Guide {

		/**
		 * Maps both endpoints with screen = (value - o) * s, the same transform draw uses for the
		 * data, and fades the guide colour by the parent alpha. Kind 0 thickens the quad one pixel
		 * upward, kind 1 one pixel to the right, and any other kind draws nothing.
		 */
		public final void drawGuide(Batch b, float ox, float oy, float sx, float sy, float ap) {
			tmpColor.set(color);
			tmpColor.a *= ap;
			final float col = tmpColor.toFloatBits();
			if (kind == 0) {
				vertices[0] = (x - ox) * sx;
				vertices[1] = (y - oy) * sy;
				vertices[2] = col;

				vertices[5] = (x - ox) * sx;
				vertices[6] = (y - oy) * sy + 1;
				vertices[7] = col;

				vertices[10] = (x2 - ox) * sx;
				vertices[11] = (y2 - oy) * sy + 1;
				vertices[12] = col;

				vertices[15] = (x2 - ox) * sx;
				vertices[16] = (y2 - oy) * sy;
				vertices[17] = col;

				b.draw(region.getTexture(), vertices, 0, 20);
			} else if (kind == 1) {
				vertices[0] = (x - ox) * sx;
				vertices[1] = (y - oy) * sy;
				vertices[2] = col;

				vertices[5] = (x - ox) * sx + 1;
				vertices[6] = (y - oy) * sy;
				vertices[7] = col;

				vertices[10] = (x2 - ox) * sx + 1;
				vertices[11] = (y2 - oy) * sy;
				vertices[12] = col;

				vertices[15] = (x2 - ox) * sx;
				vertices[16] = (y2 - oy) * sy;
				vertices[17] = col;

				b.draw(region.getTexture(), vertices, 0, 20);
			}

		}

		/**
		 * 0 for a line thickened vertically, 1 for one thickened horizontally; see drawGuide.
		 */
		int kind;

		/**
		 * True draws the guide after the data; false draws it first, so the data covers it.
		 */
		boolean drawOnTop;

		float x;

		float y;

		float x2;

		float y2;

		com.badlogic.gdx.graphics.Color color;

	}

	/**
	 * Draws one bar per sample in evenly spaced slots, ignoring the xs values.
	 */
	boolean stepMode;

	/**
	 * Used outside step mode: when set, draws a lineWidth-thick band along the polyline; when
	 * clear, fills the area from the bottom edge up to the polyline.
	 */
	boolean filled;

	/**
	 * Data x mapped to the widget's left edge; rangeMax maps to the right edge.
	 */
	float rangeMin;

	float rangeMax;

	/**
	 * Data y mapped to the bottom edge; also the 0 end of the colour ramp in draw.
	 */
	float valueMin;

	float valueMax;

	/**
	 * Thickness in pixels of the band drawn when filled is set; unused otherwise.
	 */
	float lineWidth = 1;

	/**
	 * When non-null, every quad uses this colour; when null, each sample is coloured from its
	 * value by the ramp in draw.
	 */
	com.badlogic.gdx.graphics.Color colorMap;

	private Array<Guide> guides = new Array<Guide>();

	/**
	 * Four vertices of five floats each: x, y, packed colour, u, v. Slots 3-4, 8-9, 13-14 and
	 * 18-19 hold UVs written once in the constructor, and every draw overwrites only positions and
	 * colours.
	 */
	private final float[] vertices = new float[20];

	private com.badlogic.gdx.graphics.g2d.TextureRegion region;

	private float[] xs, ys;

	/**
	 * Scratch colours shared by every instance and reused each frame instead of allocating.
	 */
	private static final com.badlogic.gdx.graphics.Color tmpColor = new com.badlogic.gdx.graphics.Color();

	private static final com.badlogic.gdx.graphics.Color tmpColor2 = new com.badlogic.gdx.graphics.Color();

	/**
	 * The arrays are kept by reference, not copied, so later changes to them show on the next
	 * draw; the region's corner UVs go into the fixed UV slots.
	 */
	public ChartWidget(com.badlogic.gdx.graphics.g2d.TextureRegion region, float[] Xs, float[] Ys) {
		this.region = region;
		final float x0 = region.getU();
		final float x1 = region.getU2();
		final float y0 = region.getV();
		final float y1 = region.getV2();
		vertices[3] = x0;
		vertices[4] = y0;
		vertices[8] = x1;
		vertices[9] = y0;
		vertices[13] = x1;
		vertices[14] = y1;
		vertices[18] = x0;
		vertices[19] = y1;
		xs = Xs;
		ys = Ys;
	}

	/**
	 * Takes the first and last xs as the x range, which assumes xs is sorted ascending; an empty
	 * xs throws an index exception.
	 */
	public final void updateRange() {
		rangeMin = xs[0];
		rangeMax = xs[xs.length - 1];
	}

	/**
	 * Scans every ys value for the extremes; with an empty ys the range is left at Float.MAX_VALUE
	 * and -Float.MAX_VALUE.
	 */
	public final void updateValueRange() {
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for (int i = 0; i < ys.length; ++i) {
			if (ys[i] < min)
				min = ys[i];
			if (ys[i] > max)
				max = ys[i];
		}
		valueMin = min;
		valueMax = max;
	}

	/**
	 * Sets the x range to 1..6 regardless of the data.
	 */
	public final void resetRange() {
		rangeMin = 1;
		rangeMax = 6;
	}

	/**
	 * Sets the value (y) range, not rangeMin/rangeMax.
	 */
	public final void setRange(float min, float max) {
		valueMin = min;
		valueMax = max;
	}

	/**
	 * Adds a kind 0 guide from (x, y) to (x2, y2) in data coordinates.
	 */
	public final void addGuide(float x, float y, float x2, float y2, com.badlogic.gdx.graphics.Color color, boolean top) {
		final Guide guide = new Guide();
		guide.kind = 0;
		guide.drawOnTop = top;
		guide.color = color;
		guide.x = x;
		guide.y = y;
		guide.x2 = x2;
		guide.y2 = y2;
		guides.add(guide);
	}

	/**
	 * The int 1 widens to float and selects the six-argument overload, so the guide starts at x =
	 * 1 with the passed x as its start y, and it is drawn beneath the data.
	 */
	public final void addGuide(float x, float x2, float y2, com.badlogic.gdx.graphics.Color color) {
		addGuide(1, x, x2, y2, color, false);
	}

	/**
	 * Adds a kind 1 guide at x = 1 from value 0 up to min, drawn beneath the data because
	 * drawOnTop keeps its default false.
	 */
	public final void addGuide(float min, com.badlogic.gdx.graphics.Color color) {
		final Guide guide = new Guide();
		guide.kind = 1;
		guide.color = color;
		guide.x = 1;
		guide.y = 0;
		guide.x2 = 1;
		guide.y2 = min;
		guides.add(guide);
	}

	@Override
	public final void draw(Batch batch, float parentAlpha) {
		// Pixels per data unit: width 200 and range 1..6 give sx 40.
		float sx = getWidth() / (rangeMax - rangeMin);
		float sy = getHeight() / (valueMax - valueMin);
		// Offsets chosen so (rangeMin - ox) * sx equals getX(): with getX() 10 and sx 40, ox is
		// 0.75 and x = 1 lands at pixel 10. The y axis works the same way.
		float ox = rangeMin - getX() / sx;
		float oy = valueMin - getY() / sy;

		for (Guide guide : guides)
			if (!guide.drawOnTop)
				guide.drawGuide(batch, ox, oy, sx, sy, parentAlpha);

		float col = 0, col2 = 0;
		if (stepMode) {

			// Step mode maps sample index i to getX() + i * sx, spreading n slots of width xStep
			// over the widget: width 300 and 3 samples give xStep 100, sx 100, and bars starting
			// 0, 100 and 200 pixels from the left edge. These sx and ox values stay in effect for
			// the on-top guides drawn at the end.
			final float xStep = getWidth() / xs.length;
			sx = (getWidth() - xStep) / (xs.length - 1 - 0);
			ox = 0 - getX() / sx;
			// Leaves a 10% margin on each side of every bar, so a 100-pixel slot gets an 80-pixel
			// bar.
			final float xGap = xStep * .1f;

			// A fixed colour only needs packing once, outside the loop.
			if (colorMap != null) {
				tmpColor.set(colorMap);
				tmpColor.a *= parentAlpha;
				col = tmpColor.toFloatBits();
			}
			for (int i = 0; i < xs.length; ++i) {
				if (colorMap == null) {
					// Colour ramp from the value's position px within the value range: red peaks
					// at px 0, blue at 0.5 and green at 1, each channel floored at 0.1 before the
					// square root, so px 0 gives roughly (1, 0.32, 0.32).
					final float px = (ys[i] - valueMin) / (valueMax - valueMin);
					final float g = 2 * px;
					col = tmpColor.set((float) Math.sqrt(MathUtils.clamp(1 - g, 0.1f, 1)), (float) Math.sqrt(MathUtils.clamp(g - 1, 0.1f, 1)), (float) Math.sqrt(MathUtils.clamp(1 - Math.abs(px - 0.5f) * 2, 0.1f, 1)), parentAlpha)
							.toFloatBits();
				}
				// Bar quad from the widget's bottom edge up to the sample's mapped value.
				vertices[0] = (i - ox) * sx + xGap;
				vertices[1] = getY();
				vertices[2] = col;

				vertices[5] = (i - ox) * sx + xStep - xGap;
				vertices[6] = getY();
				vertices[7] = col;

				vertices[10] = (i - ox) * sx + xStep - xGap;
				vertices[11] = (ys[i] - oy) * sy;
				vertices[12] = col;

				vertices[15] = (i - ox) * sx + xGap;
				vertices[16] = (ys[i] - oy) * sy;
				vertices[17] = col;

				batch.draw(region.getTexture(), vertices, 0, 20);

			}

		} else {

			if (filled) {
				col2 = 0;
				if (colorMap != null) {
					tmpColor.set(colorMap);
					tmpColor.a *= parentAlpha;
					col = tmpColor.toFloatBits();
					col2 = col;
				}

				// One quad per pair of neighbouring samples, so fewer than two samples draw
				// nothing; each end takes the colour of its own value, so the band shades along
				// the segment.
				for (int i = 0; i < xs.length - 1; ++i) {
					if (colorMap == null) {
						final float px = (ys[i] - valueMin) / (valueMax - valueMin);
						final float g = 2 * px;
						col = tmpColor.set((float) Math.sqrt(MathUtils.clamp(1 - g, 0.1f, 1)), (float) Math.sqrt(MathUtils.clamp(g - 1, 0.1f, 1)), (float) Math.sqrt(MathUtils.clamp(1 - Math.abs(px - 0.5f) * 2, 0.1f, 1)), parentAlpha)
								.toFloatBits();

						final float px2 = (ys[i + 1] - valueMin) / (valueMax - valueMin);
						final float g2 = 2 * px2;
						col2 = tmpColor2.set((float) Math.sqrt(MathUtils.clamp(1 - g2, 0.1f, 1)), (float) Math.sqrt(MathUtils.clamp(g2 - 1, 0.1f, 1)), (float) Math.sqrt(MathUtils.clamp(1 - Math.abs(px2 - 0.5f) * 2, 0.1f, 1)), parentAlpha)
								.toFloatBits();
					}

					// Vertices sit lineWidth/2 below and above each mapped point, giving a band
					// lineWidth pixels tall.
					vertices[0] = (xs[i] - ox) * sx;
					vertices[1] = (ys[i] - oy) * sy - lineWidth * 0.5f;
					vertices[2] = col;

					vertices[5] = (xs[i + 1] - ox) * sx;
					vertices[6] = (ys[i + 1] - oy) * sy - lineWidth * 0.5f;
					vertices[7] = col2;

					vertices[10] = (xs[i + 1] - ox) * sx;
					vertices[11] = (ys[i + 1] - oy) * sy + lineWidth * 0.5f;
					vertices[12] = col2;

					vertices[15] = (xs[i] - ox) * sx;
					vertices[16] = (ys[i] - oy) * sy + lineWidth * 0.5f;
					vertices[17] = col;

					batch.draw(region.getTexture(), vertices, 0, 20);
				}
			} else {
				// colour of the base line, fixed for the whole chart
				float bottomCol;
				col2 = 0;
				if (colorMap != null) {
					tmpColor.set(colorMap);
					tmpColor.a *= parentAlpha;
					col = tmpColor.toFloatBits();
					col2 = col;
					bottomCol = col;
				} else {
					final float g = 0;
					// Same ramp evaluated at px 0, the colour of valueMin, which is the value the
					// bottom edge represents.
					bottomCol = tmpColor.set((float) Math.sqrt(MathUtils.clamp(1 - g, 0.1f, 1)), (float) Math.sqrt(MathUtils.clamp(g - 1, 0.1f, 1)), (float) Math.sqrt(MathUtils.clamp(1 - Math.abs(0 - 0.5f) * 2, 0.1f, 1)), parentAlpha).toFloatBits();
				}

				// Each segment becomes a quad from the bottom edge to the two mapped points, with
				// colour grading from bottomCol up to the samples' own colours.
				for (int i = 0; i < xs.length - 1; ++i) {
					if (colorMap == null) {
						final float px = (ys[i] - valueMin) / (valueMax - valueMin);
						final float g = 2 * px;
						col = tmpColor.set((float) Math.sqrt(MathUtils.clamp(1 - g, 0.1f, 1)), (float) Math.sqrt(MathUtils.clamp(g - 1, 0.1f, 1)), (float) Math.sqrt(MathUtils.clamp(1 - Math.abs(px - 0.5f) * 2, 0.1f, 1)), parentAlpha)
								.toFloatBits();

						final float px2 = (ys[i + 1] - valueMin) / (valueMax - valueMin);
						final float g2 = 2 * px2;
						col2 = tmpColor2.set((float) Math.sqrt(MathUtils.clamp(1 - g2, 0.1f, 1)), (float) Math.sqrt(MathUtils.clamp(g2 - 1, 0.1f, 1)), (float) Math.sqrt(MathUtils.clamp(1 - Math.abs(px2 - 0.5f) * 2, 0.1f, 1)), parentAlpha)
								.toFloatBits();
					}
					vertices[0] = (xs[i] - ox) * sx;
					vertices[1] = getY();
					vertices[2] = bottomCol;

					vertices[5] = (xs[i + 1] - ox) * sx;
					vertices[6] = getY();
					vertices[7] = bottomCol;

					vertices[10] = (xs[i + 1] - ox) * sx;
					vertices[11] = (ys[i + 1] - oy) * sy;
					vertices[12] = col2;

					vertices[15] = (xs[i] - ox) * sx;
					vertices[16] = (ys[i] - oy) * sy;
					vertices[17] = col;

					batch.draw(region.getTexture(), vertices, 0, 20);

				}
			}

		}

		// On-top guides come last so they cover the data.
		for (Guide guide : guides)
			if (guide.drawOnTop)
				guide.drawGuide(batch, ox, oy, sx, sy, parentAlpha);

	}

}
