/*
 * Holds the shared game context: services, stores, settings and fonts, built once from a base
 * ScreenConfig. The constructor stores the injected objects, gives every player profile the base
 * skin, gathers leaderboards and achievements from all presets into stores keyed by gameId, and
 * registers the fonts with a DPI font manager. Each frame, update rescales the fonts and draw
 * applies them to an actor; saveState persists settings, game state and leaderboards; dispose
 * releases whichever owned resources are non-null.
 */
package org.welvidex.fpack;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.backgammon.model.GameSession;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.widgets.DiceMaterials;
import org.welvidex.ebone.GenericPolygonBatch;
import org.welvidex.ebone.GenericPolygonBatchPool;
import org.welvidex.fpack.network.NetworkManager;
import org.welvidex.fpack.network.NotificationStack;
import org.welvidex.fpack.network.OnlineSession;
import org.welvidex.fpack.network.connection.ConnectionManager;
import org.welvidex.fpack.widget.RateDialog;
import org.welvidex.util.BoundsProvider;
import org.welvidex.util.PaddedBounds;
import org.welvidex.util.SoundSettings;
import org.welvidex.util.Toggleable;
import org.welvidex.util.achievements.Achievement;
import org.welvidex.util.achievements.AchievementStore;
import org.welvidex.dpifont.DPIBitmapFontManager;
import org.welvidex.dpifont.FontEntry;
import org.welvidex.dpifont.FontGeneratorFactory;
import org.welvidex.leaderboard.Leaderboard;
import org.welvidex.leaderboard.LeaderboardStore;
import org.welvidex.util2.ExceptionLogger;
import org.welvidex.gsm.screen.ScreenConfig;
import org.welvidex.leaderboard.signin.LeaderboardService;

public final class FPackGame2
        extends ScreenConfig
        implements Disposable {

    public final LeaderboardService ui;
    public final OnlineSession network;
    public final ConnectionManager session;
    public final NetworkManager playServices;
    public final LeaderboardStore leaderboards;
    public final AchievementStore achievements;

    public final boolean analyticsEnabled;
    public final com.badlogic.gdx.assets.loaders.FileHandleResolver sprites;
    public final PaddedBounds skin2;
    public final org.welvidex.util.AdNetwork store;
    /**
     * gameId names the preferences file used in saveState and prefixes the leaderboard store name.
     */
    public final String gameId, fontName;
    public final GenericPolygonBatchPool batchPool;
    public final GenericPolygonBatch batch;
    /**
     * This font manager is the object behind update, draw and part of dispose.
     */
    private final DPIBitmapFontManager stage;

    public final FPackConfig config;
    public final NotificationStack input;
    public final SoundSettings settings;
    public final ExceptionLogger sounds;

    public final GameSettings gameData;
    public final GameSession gameState;
    public final DiceMaterials music;
    public final BundleSink ads;
    public final Toggleable screen;

    public final org.welvidex.fpack.widget.RateDialog cache;

    public FPackGame2(final FPackGame game, final ScreenConfig base, final String gameId, final GameSession gameState,
                      final GameSettings gameData, final SoundSettings settings, final FontGeneratorFactory ffactory,
                      final LeaderboardService ui, final OnlineSession network, final ConnectionManager session, final FPackConfig config,
                      final String packageName, final String fontName, final DiceMaterials music,
                      final com.badlogic.gdx.assets.loaders.FileHandleResolver sprites, final ExceptionLogger sounds,
                      final BundleSink ads, final boolean analyticsEnabled,
                      final org.welvidex.util.AdNetwork store,
                      final BoundsProvider skin, final Toggleable screen, final GenericPolygonBatch batch) {

        super(base);

        this.gameId = gameId;
        this.ads = ads;
        this.gameData = gameData;
        this.gameState = gameState;
        this.settings = settings;
        this.config = config;

        this.ui = ui;
        this.network = network;
        this.session = session;
        // RateDialog gets this before the fields assigned after it, such as fontName and music,
        // have been set.
        this.cache = new RateDialog(this, packageName);
        this.fontName = fontName;
        this.music = music;
        this.sprites = sprites;
        this.sounds = sounds;
        this.analyticsEnabled = analyticsEnabled;
        this.store = store;

        this.skin2 = new PaddedBounds(skin);
        this.screen = screen;

        this.batch = batch;
        this.batchPool = new GenericPolygonBatchPool();

        this.input = new NotificationStack();
        // No NetworkManager exists without a connection session, so dispose and draw check it for
        // null.
        this.playServices = session == null ? null : new NetworkManager(game, this);

        //Give every player profile the base skin
        for (final PlayerProfile pp : gameState.getPlayers().getProfiles()) {
            pp.setSkin(base.skin);
        }

        //Leaderboard stores
        final Array<Leaderboard> lbus = new Array<>(Leaderboard.class);
        // Tiles from every preset go into one typed Array, so toArray yields a Leaderboard[].
        for (final Preset<?> g : gameState.getGames().games) {
            lbus.addAll(g.tiles);
        }

        // For gameId "bg" the store is named "bg.leaderboards"; it is loaded with the player ids
        // by name right away.
        leaderboards = new LeaderboardStore(gameId + ".leaderboards", lbus.toArray());
        leaderboards.load(gameState.getPlayers().idsByName);

        //Achievements
        final Array<Achievement> abos = new Array<>(Achievement.class);
        for (final Preset<?> g : gameState.getGames().games) {
            abos.addAll(g.markers);
        }
        // Achievements are gathered the same way from each preset's markers, but the store key is
        // gameId alone.
        achievements = new AchievementStore(gameId, abos.toArray());

        // charset with the ascii codes 32 to 127
        final StringBuilder asciiChars = new StringBuilder();
        // The inclusive range 32 to 127 adds 96 characters; the extra characters appended below
        // share one charset across the fonts.
        for (int i = 32; i <= 127; i++) {
            asciiChars.append(Character.toChars(i));
        }
        //append accented french and spanish chars
        asciiChars.append("\u00e9\u00e0\u00e8\u00e7\u00f3\u00ea\u00f4\u00f9\u00ee\u00ef\u00e1\u00e9\u00ed\u00f3\u00fa\u00fc\u00f1\u00bf\u00a1");

        final com.badlogic.gdx.files.FileHandle highResFile = com.badlogic.gdx.Gdx.files.internal("graphics/DroidSans.ttf");

        final com.badlogic.gdx.files.FileHandle titleFile = com.badlogic.gdx.Gdx.files.internal("graphics/BlackChancery.ttf");
        // The border colour is set on this spec before it is added to the manager.
        final FontEntry.FontSpec titleFont = new FontEntry.FontSpec("title-font", titleFile, 70, 8, asciiChars.toString(), 1f, 0, 0);
        titleFont.borderColor = new Color(1, 1, 1, 0.5f);

        stage = new DPIBitmapFontManager(ffactory, base.skin);
        stage.setMagFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Linear);
        stage.setMinFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Linear);

        stage.disableMipMap();
        stage.addFont(titleFont);
        // This size refers to title-font by name and is added after it.
        stage.addFont(new FontEntry.FontSpec("small-title-font", "title-font", 35, 8));
        stage.addFont(new FontEntry.FontSpec("normal", highResFile, 17, 0, asciiChars.toString(), 1f, 1f, 1f));
        stage.addFont(new FontEntry.FontSpec("tiny", highResFile, 15, 0, asciiChars.toString(), 1f, 0, 0));
        stage.addFont(new FontEntry.FontSpec("small", highResFile, asciiChars.toString()));

        // Called once all five fonts are registered.
        stage.resetSizeHint();
        stage.disableVerbose();
    }

    @Override
    public final void dispose() {
        // The inherited file, when present, is released first; the other resources follow in
        // order, each only if non-null.
        if (file != null)
            file.dispose();

        if (ui != null && ui instanceof Disposable)
            ((Disposable) ui).dispose();

        if (playServices != null)
            playServices.resetState();

        if (batch != null)
            batch.dispose();

        if (music != null)
            music.dispose();

        if (batchPool != null)
            batchPool.dispose();

        if (stage != null)
            stage.dispose();
    }

    public final void saveState() {
        com.badlogic.gdx.Gdx.app.log("FPack", "Persisting FPack settings, sound settings, game history and leaderboards");
        // Settings are written under the key "settings" in preferences named by gameId and flushed
        // before the other stores save.
        final com.badlogic.gdx.Preferences p = com.badlogic.gdx.Gdx.app.getPreferences(gameId);
        gameData.save("settings", p);
        p.flush();
        settings.save();
        gameState.saveState();
        leaderboards.save();
    }

    public final void update(final float dt) {
        // Fonts are rescaled every frame using the frame time dt.
        stage.rescaleFonts(dt);
    }

    public final void draw(final com.badlogic.gdx.scenes.scene2d.Actor batch) {
        // The batch parameter is an Actor and hides the batch field; fonts are applied to it
        // before the NetworkManager state is joined.
        stage.applyFont(batch);

        if (playServices != null) {
            playServices.state.join();
        }
    }
}
