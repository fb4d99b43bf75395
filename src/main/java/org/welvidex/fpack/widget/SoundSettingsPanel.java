/*
 * Provides a paged dialog closed by a done button, and a static builder for a music and sound
 * settings panel. buildSoundPanel reads the current SoundSettings to pick icons and slider
 * positions. It then wires each control to write its value back and save at once, and it needs no
 * dialog instance.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;

import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.util.SoundManager;
import org.welvidex.util.SoundSettings;

public final class SoundSettingsPanel extends PagedDialog {

    private Array<Object> items = new Array<Object>();

    public SoundSettingsPanel(final FPackGame2 game) {
        super(game.skin2,
                game.file,
                game.transition,
                game.bundle,
                game.gameData,
                WidgetFactory.createTitledIconButton(
                        game.file,
                        game.bundle,
                        "icon-ok", "done"), null);
        // Once shown it hides the game beneath, whose depth mask (a mahjong board's tiles) would
        // hide the tiles of the "Select mahjong" button.
        setModeTwo();
    }

    @Override
    protected final void flipPage(boolean forward) {
        super.flipPage(forward);

        for (int m = 0; m < items.size; m++) {
            items.get(m);
        }
    }

    /**
     * The skin comes from the asset manager; settings is both the source of the initial state and
     * the store every control writes to.
     */
    public static Table buildSoundPanel(final com.badlogic.gdx.assets.AssetManager assetManager, final SoundManager soundManager, final SoundSettings settings) {
        final Skin skin = GameAssets.skin.get(assetManager);
        final Table table = new Table(skin);
        table.defaults().left().pad(5);
        table.setBackground(skin.getDrawable("gray"));

        // Icons reflect the enabled flags at build time; the click handlers swap them afterwards.
        final Actor musicButton = WidgetFactory.createIconButton(assetManager, settings.isMusicEnabled() ? "icon-music" : "icon-no-music");
        final Actor soundButton = WidgetFactory.createIconButton(assetManager, settings.isSoundEnabled() ? "icon-sound" : "icon-no-sound");

        // Both sliders span 0 to 1 in steps of 0.01. Their values are set before listeners are
        // attached, so setting these initial values does not trigger a save.
        final Slider musicSlider = new Slider(0, 1, 0.01f, false, skin);
        final Slider soundSlider = new Slider(0, 1, 0.01f, false, skin);
        musicSlider.setValue(settings.getMusicVolume());
        soundSlider.setValue(settings.getSoundVolume());

        // Each row has four columns: flexible spacer, icon, slider, flexible spacer; the first
        // row's right spacer has a minimum width of 52, the others 2.
        table.add().expandX().minWidth(2);
        table.add(musicButton).pad(0).center();
        table.add(musicSlider).fill();
        table.add().expandX().minWidth(52);
        table.row();
        table.add().expandX().minWidth(2);
        table.add(soundButton).pad(0).center();
        table.add(soundSlider).fill();
        table.add().expandX().minWidth(2);

        musicButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Toggles and saves at once, then swaps the child named icon; createIconButton
                // must return a Group with an Image named icon, or the cast or lookup fails.
                final boolean b = !settings.isMusicEnabled();
                settings.setMusicEnabled(b);
                settings.save();

                Image icon = (Image) ((Group) musicButton).findActor("icon");
                icon.setDrawable(skin.getDrawable(b ? "icon-music" : "icon-no-music"));

                soundManager.playClick();
            }
        });

        soundButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Same toggle, save and icon swap as music, using the sound flag and its own icon
                // pair.
                final boolean b = !settings.isSoundEnabled();
                settings.setSoundEnabled(b);
                settings.save();

                Image icon = (Image) ((Group) soundButton).findActor("icon");
                icon.setDrawable(skin.getDrawable(b ? "icon-sound" : "icon-no-sound"));

                soundManager.playClick();
            }
        });

        musicSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                // Each change event, including every step while dragging, writes the volume and
                // saves.
                settings.setMusicVolume(musicSlider.getValue());
                settings.save();
            }
        });
        soundSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                settings.setSoundVolume(soundSlider.getValue());
                settings.save();
            }
        });

        return table;
    }

}
