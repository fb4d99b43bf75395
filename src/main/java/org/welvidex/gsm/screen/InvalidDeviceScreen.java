/*
 * Shows a static screen: the top half of a classpath image, split into two side-by-side images,
 * above a red, centred, wrapped message read from a classpath string bundle under the key
 * invalid.device. The screen owns its stage, texture and font and frees them in dispose. render
 * advances and draws the stage each frame over a clear color taken from the stage root.
 */
package org.welvidex.gsm.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.Viewport;

public final class InvalidDeviceScreen extends ScreenAdapter {
	private final Stage stage;
	private final Texture texture;
	private final BitmapFont font;

	public InvalidDeviceScreen (Viewport viewport) {
		stage = new Stage(viewport);
		Table table = new Table();
		table.setFillParent(true);
		texture = new Texture(Gdx.files.classpath("org/welvidex/gsm/res/loading.png"));
		Texture.TextureFilter linear = Texture.TextureFilter.Linear;
		texture.setFilter(linear, linear);
		// UV fractions: this region is the image's top-left quarter, and the next one is the
		// top-right quarter, drawn black.
		TextureRegion region = new TextureRegion(texture, 0, 0, 0.5f, 0.5f);
		Image leftImage = new Image(new TextureRegionDrawable(region), Scaling.fit);
		leftImage.setAlign(Align.topRight);

		region = new TextureRegion(texture, 0.5f, 0, 1, 0.5f);
		Image rightImage = new Image(new TextureRegionDrawable(region), Scaling.fit);
		rightImage.setColor(Color.BLACK);
		rightImage.setAlign(Align.topLeft);

		Table innerTable = new Table();
		// Padding is dropped on the facing sides so the two halves meet with no gap.
		innerTable.add(leftImage).pad(20).padRight(0);
		innerTable.add(rightImage).pad(20).padLeft(0);

		I18NBundle bundle =
			I18NBundle.createBundle(Gdx.files.classpath("org/welvidex/gsm/res/strings"), "UTF-8");

		font = new BitmapFont();
		Label label = new Label(bundle.get("invalid.device"),
			new Label.LabelStyle(font, Color.RED));
		label.setAlignment(Align.center);
		label.setWrap(true);

		table.add(innerTable).row();
		// fill gives the label the row's full width, which its wrapping needs to break lines.
		table.add(label).expandX().center().pad(20).fill().row();
		stage.addActor(table);
	}

	@Override
	public final void dispose () {
		super.dispose();
		// The stage, texture and font are owned by this screen and are disposed with it.
		stage.dispose();
		texture.dispose();
		font.dispose();
	}

	@Override
	public final void render (float delta) {
		super.render(delta);
		stage.act();
		// The clear color follows the root actor's color, so changing that color recolors the
		// background.
		Gdx.gl.glClearColor(stage.getRoot().getColor().r, stage.getRoot().getColor().g, stage.getRoot().getColor().b,
			1f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		stage.draw();
	}
}
