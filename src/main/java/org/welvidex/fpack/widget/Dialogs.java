/*
 * Builds two overlays from the game's skin: a dark popup holding a spinner, and a titled panel
 * with a wrapped message and an OK button.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.dpifont.SnappingLabel;
import org.welvidex.fpack.FPackGame2;

public final class Dialogs {

	/**
	 * The spinner fills the popup's bounds, but Scaling.none keeps its image at its own 64-pixel
	 * size.
	 */
	public static Popup createBackground(FPackGame2 app) {
		Popup popup = new Popup(app.skin.getDrawable("dark-gray"));
		Image spinner = WidgetFactory.createSpinner(app.file, 64);
		spinner.setFillParent(true);
		spinner.setScaling(Scaling.none);
		popup.addActor(spinner);
		return popup;
	}

	/**
	 * The message wraps within a width of at least 360 pixels; pressing OK plays a click, fades
	 * the panel out and then calls onOk when one was given.
	 */
	public static FramedPanel createDialog(FPackGame2 app, String titleKey, String messageKey, Runnable onOk) {
		FramedPanel panel = new FramedPanel(app.skin, titleKey, app.skin.getDrawable("dark-gray"), app.skin2);

		Label textLabel = new SnappingLabel(messageKey, app.skin);
		textLabel.setAlignment(Align.center);
		textLabel.setWrap(true);
		panel.content.add(textLabel).minWidth(360).pad(4).center().row();

		Actor close = WidgetFactory.createTitledIconButton(app.file, app.bundle, "icon-ok", "ok");
		close.addListener(new ClickListener() {
			@Override
			public final void clicked(InputEvent event, float x, float y) {
				app.transition.playClick();
				panel.fadeOutAndRemove();
				if (onOk != null)
					onOk.run();
			}
		});
		panel.content.add(close).center();
		return panel;
	}

}
