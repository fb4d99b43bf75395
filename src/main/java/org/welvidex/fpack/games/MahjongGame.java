/*
 * Builds the scene2d user interface for the Mahjong game on top of GameWidgetFactory: option
 * labels, the setup for the next match, settings panels, a preview panel, a layout-chooser
 * carousel, the in-game tile count and the HighlightBoard screen. The chooser in createPlayerList
 * and the BoardTable preview both draw layouts with TileWidget, which sorts a layout's slots and
 * paints one tile image per slot in half-tile grid units. The chosen layout index and the
 * highlight flag live in the MahjongSettings preferences. createSetup moves the setup's layout
 * option to the next value after a match whose result is 1. The chooser and the preview each load
 * the mahjong atlas and unload it again in their dispose methods.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Scaling;

import java.util.Comparator;
import java.util.UUID;

import org.welvidex.games.Mahjong;
import org.welvidex.games.Mahjong.MahjongLayout;
import org.welvidex.games.Mahjong.MahjongSettings;
import org.welvidex.games.Mahjong.MahjongSlot;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.board.view.HighlightBoard;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.MahjongTileSprites;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.CarouselPane;
import org.welvidex.fpack.widget.GameFooter;
import org.welvidex.fpack.widget.LockedOverlayListener;
import org.welvidex.fpack.widget.MahjongTileButton;
import org.welvidex.fpack.widget.PlayerPanel;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.StatusUpdater;
import org.welvidex.util.AssetGroup;
import org.welvidex.dpifont.SnappingLabel;
import org.welvidex.leaderboard.Leaderboard;

public final class MahjongGame extends GameWidgetFactory
{

    public MahjongGame (FPackGame2 context)
    {
        // Passes the game key and two asset groups to the factory; the second one adds the swoosh
        // and error sounds that createScreen hands to HighlightBoard.
        super (context, "mahjong", //
               new AssetGroup (GameAssets.mahjongAtlas), //
               new AssetGroup (GameAssets.mahjongAtlas, GameAssets.swooshSound, GameAssets.errorSound));
        // Applies the HighlightBoard defaults taken from the stored state of the game named
        // mahjong.
        HighlightBoard.setDefaults (context.gameState.getGame ("mahjong"));
    }

    @Override
    public final String getOptionLabel (GameSetup setup, int option)
    {
        // For one player the label depends on whether the option bit is set in the open seat mask:
        // a set bit reads as playing the layout, a clear bit as retrying it. With more players the
        // factory's label is used.
        if (setup.getPlayerCount () == 1) {
            if ((setup.getOpenSeatMask () & option) != 0) {
                return context.bundle.get ("options.play.layout");
            } else {
                return context.bundle.get ("options.retry.layout");
            }
        } else {
            return super.getOptionLabel (setup, option);
        }
    }

    @Override
    public final GameSetup createSetup (Match g)
    {
        GameSetup<MahjongSettings> setup = super.createSetup (g);
        // After a match with result 1 the layout option steps to the value after the current one
        // in the option's value list. Example: values {3, 5, 8} and layout 5 give 8. Layout 8 is
        // last and the loop stops one short of it, so it stays 8. A layout not in the list is also
        // left unchanged.
        if (g.getResult () == 1) {
            int currentLayout = setup.getOptions ().getInteger ("layout");
            final Preset.IntSetOption layoutOpt = (Preset.IntSetOption)setup.game.findOption ("layout");
            for (int i = 0; i < layoutOpt.size () - 1; ++i) {
                if (layoutOpt.values[i] == currentLayout) {
                    setup.getOptions ().putInteger ("layout", layoutOpt.values[i + 1]);
                    break;
                }
            }
        }
        return setup;
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel (BorderHost table)
    {
        SoundSettingsPanel p = super.buildSettingsPanel (table);
        // Adds the tile-style button and a toggle bound to the highlight preference. The toggle
        // reads true when no value was ever stored, the same default as the toggle in the chooser.
        p.getPageContent ("ui.settings").add (new MahjongTileButton (context)).left ().row ();
        p.getPageContent ("ui.settings").add (
            new SettingToggle (context.transition, context.skin, context.bundle, "mahjong.highlight.movable",
                               new SettingToggle.BooleanSetting () {
                                   public boolean getValue ()
                                   {
                                       return ((MahjongSettings)game).getPrefs ().getBoolean ("highlight", true);
                                   }

                                   public void setValue (boolean value)
                                   {
                                       ((MahjongSettings)game).getPrefs ().putBoolean ("highlight", value);
                                   }
                               })).center ().row ();
        return p;
    }

    @Override
    public final Actor createExtraPanel (GameSetup game)
    {
        // Shows a small preview of the setup's layout; BoardTable loads the atlas itself and
        // releases it in dispose.
        return new BoardTable (context.file, game);
    }

    @Override
    public final PlayerSelectPanel createPlayerList (boolean small, PlayerSelectPanel.SelectionListener adapter)
    {
        // Blocks until the atlas is loaded, because the region lookup and the TileWidgets below
        // need it at once. The panel's dispose override unloads it again to balance this load.
        GameAssets.mahjongAtlas.loadBlocking (context.file);

        // Region index 1 of mahjong-tile is the one image that each TileWidget draws for every
        // slot.
        final AtlasRegion backgroundRegion = GameAssets.mahjongAtlas.get (context.file).findRegion ("mahjong-tile",
                                                                                                      1);
        final PlayerSelectPanel<MahjongSettings> panel = new PlayerSelectPanel<MahjongSettings> (context,
                                                                                                 (MahjongSettings)game,
                                                                                                 small, adapter) {
            @Override
            public final void dispose ()
            {
                super.dispose ();
                GameAssets.mahjongAtlas.unload (MahjongGame.this.context.file);
            }
        };

        panel.getLabel ("game.settings").setText (context.bundle.get ("mahjong.choose.layout"));
        Table table = panel.getPageContent ("game.settings");

        // The position of a layout in this list is its lid, the index shown as the level number
        // and stored as the layout preference.
        Array<MahjongLayout> layouts = MahjongSettings.loadLayouts ();

        @SuppressWarnings("unchecked")
        final CarouselPane carousel = new CarouselPane () {
            @Override
            public final void updateItemEffect (Actor actor, float d)
            {
                // d is the item's offset from the carousel focus. Beyond one unit the item sits at
                // alpha 0.25 and scale 0.75; within one unit pow2 eases between that and full
                // size. Example: d = 0.5 gives x = 0.5, alpha 0.625 and scale 0.875; d = 0 gives
                // alpha 1 and scale 1, and d = 1 meets the outer values.
                float ad = Math.abs (d);
                if (ad > 1.f) {
                    actor.getColor ().a = 0.25f;
                    actor.setScale (0.75f);
                } else {
                    float x = Interpolation.pow2.apply (ad);
                    actor.getColor ().a = (1.f - x) * 0.75f + 0.25f;
                    actor.setScale (1.f - x * 0.25f);
                }
            }

            @Override
            public final void onFocusChanged ()
            {
                super.onFocusChanged ();

                // With no focused item, no lock is touched and no preference is written.
                if (getCurrent () == null) {
                    return;
                }

                // The index stored by setUserObject below. From index 30 on, with
                // config.limited set, the preference is not written. The lock image is added
                // only once, found again by its name.
                int levelIdx = (Integer)getCurrent ().getUserObject ();
                if (context.config.limited && levelIdx >= 30) {
                    if (((Table)panel.actionButton).findActor ("lock") == null) {

                        // The lock starts fully transparent and fades in over half a second; its
                        // listener opens the locked overlay when it is tapped.
                        Image lock = new Image (context.skin.getDrawable ("lock"), Scaling.fit);
                        lock.setName ("lock");
                        lock.getColor ().a = 0.0f;
                        lock.addAction (Actions.alpha (1.f, 0.5f, null));
                        ((Table)panel.actionButton).addActor (lock);

                        lock.addListener (new LockedOverlayListener (context.transition, context.skin, context.bundle,
                                                                     context.fontName, context.listener));
                    }
                } else {
                    // On an unlocked item any lock left over from a locked item fades out and is
                    // removed. Disabling touch first keeps the fading image from catching taps on
                    // the button. Only this branch writes the layout preference, so a locked
                    // layout is never saved as the choice.
                    if (((Table)panel.actionButton).findActor ("lock") != null) {

                        Actor lock = ((Table)panel.actionButton).findActor ("lock");
                        lock.setTouchable (Touchable.disabled);
                        lock.addAction (Actions.sequence (Actions.alpha (0.f, 0.5f, null), Actions.removeActor ()));
                    }

                    ((MahjongSettings)game).putPrefValue ("layout", levelIdx);
                }
            }
        };

        ((Table)carousel.getActor ()).add ().minWidth (carousel.getFirstCenterOffset ()).expand ();

        // plidx walks the current layout's leaderboard ids and is reset to 0 at the end of each
        // pass, so every layout's list starts from its first entry.
        int plidx = 0;
        for (int lid = 0; lid < layouts.size; ++lid) {
            // Each layout becomes one Stack of layered actors: tile picture, level title, player
            // list, an optional lock and difficulty stars.
            final Stack lvl = new Stack ();

            MahjongLayout layout = layouts.get (lid);
            lvl.add (new TileWidget (layout, backgroundRegion));

            // Titles count from 1, while lid counts from 0.
            Label levelN = new SnappingLabel (context.bundle.format ("mahjong.level", lid + 1), context.skin);
            // Alignment 2 is libGDX's Align.top, which puts the title at the top of the stack.
            levelN.setAlignment (2);
            lvl.add (levelN);

            Table playerListTable = new Table ();
            playerListTable.padTop (24);

            Leaderboard ldb = ((MahjongSettings)game).findEntry (layout.id);
            Array<UUID> players = ldb.getPlayerIds ();

            int eCount = 0;
            // Lists at most ten players whose profiles exist; ids without a profile are skipped
            // and do not count toward the ten. Example: with 12 ids and the third one missing,
            // rows show ids 1, 2 and 4 to 11.
            for (; plidx < players.size && eCount < 10; ++plidx) {
                PlayerProfile player = context.gameState.getPlayers ().findProfile (players.get (plidx));
                if (player != null) {
                    eCount++;
                    Table row = new Table (context.skin);
                    row.setBackground (context.skin.getDrawable ("dark-gray"));
                    row.add (new Image (player.getIcon (context.skin), Scaling.fit)).size (16.f);
                    row.add (new SnappingLabel (player.getName (), context.skin.get ("default-15", Label.LabelStyle.class))) //
                        .padLeft (2).expand ().left ();
                    row.add (new SnappingLabel (ldb.formatScore (ldb.scoreOf (player.getId ())),
                                                context.skin.get ("default-15", Label.LabelStyle.class))).right ();
                    row.row ();
                    playerListTable.add (row).top ().left ().fill (true, false).expand (true, false).row ();
                    // An empty 2-pixel row separates consecutive player rows.
                    playerListTable.add ().height (2).expand (true, false).row ();
                }
            }

            // A final expanding cell takes the leftover height, so the rows stay at the top.
            playerListTable.add ().expand ().row ();
            lvl.add (playerListTable);
            // Same rule as onFocusChanged: from index 30 on, with the limited config, a lock at
            // scale 0.3 covers the item and opens the locked overlay when tapped.
            if (context.config.limited && lid >= 30) {

                Image lockRectangle = new Image (context.skin.getDrawable ("lock"), Scaling.fit);
                lockRectangle.setScale (0.3f);
                lvl.add (lockRectangle);

                lockRectangle.addListener (new LockedOverlayListener (context.transition, context.skin,
                                                                      context.bundle, context.fontName,
                                                                      context.listener));
            }
            // Stars are placed right to left along the bottom edge, 16 pixels apart. Example: at
            // width 100, star 0 sits at x 84 and star 1 at x 68.
            WidgetGroup stars = new WidgetGroup () {
                @Override
                public void layout ()
                {
                    super.layout ();

                    for (int i = 0; i < getChildren ().size; ++i) {
                        Actor star = (Actor)getChildren ().get (i);
                        star.setPosition (getWidth () - 16 * (i + 1), 0.f);
                    }
                }
            };

            // One star per difficulty point, each turning clockwise once every two seconds around
            // its origin.
            for (int i = 0; i < layout.getDifficulty (); ++i) {
                Image star = new Image (context.skin.getDrawable ("star"), Scaling.fit);
                star.setOrigin (7.5f, 7.5f);
                star.addAction (Actions.forever (Actions.rotateBy (-360.f, 2.f, null)));
                star.setSize (16.f, 16.f);
                stars.addActor (star);
            }
            lvl.add (stars);

            // Transform has to be on for the carousel's setScale to change how the stack and its
            // children are drawn.
            lvl.setTransform (true);
            lvl.pack ();

            // onFocusChanged reads this index back as levelIdx.
            lvl.setUserObject (Integer.valueOf (lid));
            lvl.addListener (new ClickListener () {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    context.transition.playClick ();
                    // A click on an item that is not focused moves the carousel to it; a click on
                    // the focused item only plays the click sound.
                    if (carousel.getCurrent () != event.getListenerActor()) {
                        carousel.setTarget (event.getListenerActor());
                    }
                }
            });

            ((Table)carousel.getActor ()).add (lvl).fill ();
            // The item whose index matches the saved layout becomes the initial carousel target.
            if (((MahjongSettings)game).getPrefIndex ("layout") == lid) {
                carousel.setTarget (lvl);
            }

            plidx = 0;
        }

        ((Table)carousel.getActor ()).add ().minWidth (carousel.getLastCenterOffset ()).expand ();

        table.add (carousel).expand ().fill ().row ();

        table.add (new SettingToggle (context.transition, context.skin, context.bundle, "mahjong.highlight.movable",
                                      new SettingToggle.BooleanSetting () {
                                          public boolean getValue ()
                                          {
                                              return ((MahjongSettings)game).getPrefs ().getBoolean ("highlight", true);
                                          }

                                          public void setValue (boolean value)
                                          {
                                              ((MahjongSettings)game).getPrefs ().putBoolean ("highlight", value);
                                          }
                                      })).center ().row ();

        return panel;
    }

    @Override
    public final Match createGame (GameSetup g, int[] initialState)
    {
        Mahjong mahjong = new Mahjong (g);
        // A non-null initialState restores a saved game into the new model.
        if (initialState != null) {
            mahjong.loadState (initialState, false, true, true);
        }
        return mahjong;
    }

    @Override
    public final BorderHost createGameActor (Match match)
    {
        Mahjong game = (Mahjong)match;
        final BorderHost<MahjongSettings, Mahjong> actor = super.createGameActor (game);

        // With more than one player the status goes into row 0 of a PlayerPanel header, whatever
        // row is passed in. While tiles remain, the text is prefixed with the remaining count.
        if (game.getConfig ().getPlayerCount () > 1) {
            final PlayerPanel header = new PlayerPanel (context, actor);
            actor.addListener2 (new StatusUpdater (actor, header, false) {
                @Override
                public final void writeEntry (PlayerPanel prim, int row, String text)
                {
                    int tiles = ((Mahjong)actor.getModel ()).countTiles ();
                    if (tiles > 0) {
                        prim.setRowText (0, context.bundle.format ("mahjong.remaining", tiles) + " - " + text);
                    } else {
                        prim.setRowText (0, text);
                    }
                }
            });

        } else {

            // With one player, footer slot 2 becomes a label for the remaining tile count; other
            // slots keep the factory's widgets. The footer is created only for its effect on
            // actor, and the reference is not kept.
            new GameFooter (context, actor, false) {
                @Override
                public final Actor createFooterActor (Skin skin, int index)
                {
                    if (index == 2) {
                        return new SnappingLabel ("", skin);
                    }
                    return super.createFooterActor (skin, index);
                }

                @Override
                public final void updateFooterActor (int index, Actor widget)
                {
                    if (index == 2) {
                        int tiles = ((Mahjong)actor.getModel ()).countTiles ();
                        // At zero tiles the label is cleared.
                        if (tiles > 0) {
                            ((SnappingLabel)widget).setText (context.bundle.format ("mahjong.remaining", tiles));
                        } else {
                            ((SnappingLabel)widget).setText ("");
                        }
                        return;
                    }
                    super.updateFooterActor (index, widget);
                }
            };
        }

        return actor;
    }

    @Override
    public final BorderHost createScreen (Match match)
    {
        Mahjong game = (Mahjong)match;

        // The board draws tiles with MahjongTileSprites built from the mahjong and UI atlases
        // taken from context.file, and it plays the swoosh and error sounds.
        return new HighlightBoard (game, context.transition, //
                                   new MahjongTileSprites (context.batchPool, context.gameData, //
                                                           GameAssets.mahjongAtlas.get (context.file), //
                                                           GameAssets.uiAtlas.get (context.file)), //
                                   GameAssets.swooshSound, GameAssets.errorSound);
    }

    /**
     * Preview panel: a 128-by-128 TileWidget for the setup's layout, holding a load of the mahjong
     * atlas for as long as the table lives.
     */
    static final class BoardTable extends Table implements Disposable
    {
        private final com.badlogic.gdx.assets.AssetManager assets;

        BoardTable (com.badlogic.gdx.assets.AssetManager assets, GameSetup<MahjongSettings> game)
        {
            this.assets = assets;

            GameAssets.mahjongAtlas.load (assets);

            // The layout option is used as an index into loadLayouts, the same numbering the
            // chooser stores.
            MahjongLayout layout = (MahjongLayout)MahjongSettings.loadLayouts ().get (game.getOptions ().getInteger ("layout"));
            AtlasRegion backgroundRegion = GameAssets.mahjongAtlas.get (assets).findRegion ("mahjong-tile", 1);

            add (new TileWidget (layout, backgroundRegion)).size (128.f);
        }

        @Override
        public final void dispose ()
        {
            GameAssets.mahjongAtlas.unload (assets);
        }
    }

    /**
     * Draws a layout as a flat picture of tile backgrounds. Slot column and row are in half-tile
     * units, and each layer shifts its tiles right and up by dxy, so stacked tiles show depth.
     */
    static final class TileWidget extends Widget
    {
        private final MahjongLayout column;
        private final AtlasRegion backgroundRegion;
        private final float tileW, tileH, dxy;

        public TileWidget (MahjongLayout column, AtlasRegion backgroundRegion)
        {
            this.column = column;
            // Sorts the given layout's own slot array in place, and the layout keeps that order
            // afterwards. Lower layers come first so that upper tiles are painted over them;
            // within a layer a larger column minus row comes first. Example: in one layer, a slot
            // at column 4, row 0 (value 4) is drawn before one at column 0, row 0 (value 0).
            this.column.slots.sort (new Comparator<MahjongSlot>() {
                public int compare (MahjongSlot o1, MahjongSlot o2)
                {
                    if (o1.layer > o2.layer) {
                        return 1;
                    } else if (o1.layer < o2.layer) {
                        return -1;
                    }

                    int d1 = o1.column - o1.row;
                    int d2 = o2.column - o2.row;
                    if (d1 > d2) {
                        return -1;
                    } else if (d1 < d2) {
                        return 1;
                    }
                    return 0;
                }
            });

            this.backgroundRegion = backgroundRegion;
            // Tiles are drawn at a tenth of the region's pixel size, and dxy is a twelfth of the
            // tile height. Example: a 60-by-80 region gives 6-by-8 tiles and a layer offset of
            // about 0.67.
            tileW = backgroundRegion.getRegionWidth() * 0.1f;
            tileH = backgroundRegion.getRegionHeight() * 0.1f;
            dxy = tileH / 12f; // depth lateral offset
        }

        public float getPrefWidth ()
        {
            // Half a tile width per grid unit. Example: maxX - minX = 30 with tileW 6 gives 90.
            return (column.maxX - column.minX) * 0.5f * tileW;
        }

        public float getPrefHeight ()
        {
            // Adds 4 half-units, two tile heights, to the row span, plus 7 layer offsets of room
            // for depth.
            return (column.maxY - column.minY + 2 + 2) * 0.5f * tileH + 7 * dxy;
        }

        public void draw (Batch batch, float parentAlpha)
        {
            super.draw (batch, parentAlpha);

            float x = getX (), y = getY ();

            // Centers the preferred-size picture in the actual bounds. The extra tileH cancels the
            // -2 row shift below, so a slot in row maxY starts at the bottom of the centered box.
            float cx = x + (getWidth () - getPrefWidth ()) * 0.5f;
            float cy = y + (getHeight () - getPrefHeight ()) * 0.5f + tileH;

            // Multiplying by parentAlpha lets the carousel's fade reach the tiles.
            batch.setColor (getColor ().r, getColor ().g, getColor ().b, getColor ().a * parentAlpha);

            for (int i = 0, size = column.slots.size; i < size; ++i) {
                MahjongSlot tile = column.slots.get (i);
                // Rows are flipped because y grows upward, so larger rows sit lower. Example: with
                // tileW 6, tileH 8 and dxy 0.67, a slot at column minX + 2, row maxY - 2, layer 1
                // is drawn at (cx + 6.67, cy + 0.67).
                float tx = cx + 0.5f * tileW * (tile.column - column.minX) + tile.layer * dxy;
                float ty = cy + 0.5f * tileH * (column.maxY - tile.row - 2) + tile.layer * dxy;

                batch.draw (backgroundRegion, tx, ty, tileW, tileH);
            }
        }
    }

}
