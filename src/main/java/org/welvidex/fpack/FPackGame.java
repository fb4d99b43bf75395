/*
 * Boots the libGDX application for a pack of board, card and puzzle games. The constructor stores
 * the platform services it is given, builds a resolver that collapses "/../" path segments, and
 * fixes the list of 45 game ids. create() configures GL and input, queues shared assets and
 * rejects devices whose maximum texture size is below 1024. It then shows a LoadingScreen whose
 * tasks build, in turn, the game library, settings, skin, main game screen, per-game widget
 * factories, fonts and preloaded assets. The tasks pass results through the library,
 * settingsScreen and gameScreen fields, each published on the rendering thread by an earlier task,
 * so their order of addition matters. When loading ends, the game resumes an autosave or opens the
 * menu; pause, resume and dispose save state, pause the session and release screens.
 */
package org.welvidex.fpack;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.UBJsonReader;
import com.badlogic.gdx.utils.reflect.ClassReflection;

import java.nio.IntBuffer;

import org.welvidex.games.AcesUp;
import org.welvidex.games.CrapetteGame;
import org.welvidex.games.FortyThieves;
import org.welvidex.games.FreeCell;
import org.welvidex.games.GolfAi;
import org.welvidex.games.Klondike;
import org.welvidex.games.Minesweeper;
import org.welvidex.games.NordiqueCrapetteGame;
import org.welvidex.games.PokerSolitaire;
import org.welvidex.games.PyramidSolitaire;
import org.welvidex.games.Shisensho;
import org.welvidex.games.SudokuBoard;
import org.welvidex.backgammon.model.GameSession;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SaveData;
import org.welvidex.backgammon.widgets.DiceMaterials;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshLoader;
import org.welvidex.ebone.GenericPolygonBatch;
import org.welvidex.ebone.SpritePack;
import org.welvidex.ebone.SpritePackLoader;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.network.GameSetupSerializer;
import org.welvidex.fpack.network.NetworkKryoSetup;
import org.welvidex.fpack.network.OnlineSession;
import org.welvidex.fpack.network.connection.StateHolder;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.games.AirHockeyGame;
import org.welvidex.fpack.games.AlquerqueGame;
import org.welvidex.fpack.games.AnimalWarGame;
import org.welvidex.fpack.games.BackgammonGame;
import org.welvidex.fpack.games.BaghBandiGame;
import org.welvidex.fpack.games.BattleshipGame;
import org.welvidex.fpack.games.ChessFactory;
import org.welvidex.fpack.games.ChineseCheckersFactory;
import org.welvidex.fpack.games.ConnectFourFactory;
import org.welvidex.fpack.games.Crapette;
import org.welvidex.fpack.games.CrapetteFactory;
import org.welvidex.fpack.games.CrazyEights;
import org.welvidex.fpack.games.Domino;
import org.welvidex.fpack.games.Draughts;
import org.welvidex.fpack.games.FortyThievesGame;
import org.welvidex.fpack.games.FreecellGame;
import org.welvidex.fpack.games.GameOfGooseGame;
import org.welvidex.fpack.games.GolfGame;
import org.welvidex.fpack.games.HorsesGame;
import org.welvidex.fpack.games.KingPileGame;
import org.welvidex.fpack.games.KingsCornerGame;
import org.welvidex.fpack.games.KlondikeGame;
import org.welvidex.fpack.games.MahjongGame;
import org.welvidex.fpack.games.MastermindGame;
import org.welvidex.fpack.games.MemoryMode;
import org.welvidex.fpack.games.MexicanTrainGame;
import org.welvidex.fpack.games.MinesweeperGame;
import org.welvidex.fpack.games.NainJauneGame;
import org.welvidex.fpack.games.NeutronGame;
import org.welvidex.fpack.games.NineMensMorrisGame;
import org.welvidex.fpack.games.PasseTrappeGame;
import org.welvidex.fpack.games.PegSolitaireGame;
import org.welvidex.fpack.games.PokerSolitaireGame;
import org.welvidex.fpack.games.PyramidGame;
import org.welvidex.fpack.games.ReversiGame;
import org.welvidex.fpack.games.ShisenshoGame;
import org.welvidex.fpack.games.ShutTheBoxGame;
import org.welvidex.fpack.games.SnakesAndLaddersGame;
import org.welvidex.fpack.games.SpiderGame;
import org.welvidex.fpack.games.SquaresGameType;
import org.welvidex.fpack.games.SudokuGameType;
import org.welvidex.fpack.games.TicTacToeGameType;
import org.welvidex.fpack.games.YahtzeeGame;
import org.welvidex.fpack.games.ZanzibarGame;
import org.welvidex.fpack.widget.RateDialog;
import org.welvidex.util.AdNetwork;
import org.welvidex.util.Analytics;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.BoundsProvider;
import org.welvidex.util.ShaderLoader;
import org.welvidex.util.SoundManager;
import org.welvidex.util.SoundSettings;
import org.welvidex.util.Toggleable;
import org.welvidex.util2.DebugKeyListener;
import org.welvidex.util2.ExceptionLogger;
import org.welvidex.util2.FrameTimer;
import org.welvidex.dpifont.FontGeneratorFactory;
import org.welvidex.dpifont.FontSkinLoader;
import org.welvidex.dpifont.ScaledFont;
import org.welvidex.leaderboard.signin.AutoSignInLeaderboards;
import org.welvidex.leaderboard.signin.LeaderboardService;
import org.welvidex.gsm.screen.BoundedViewport;
import org.welvidex.gsm.screen.InvalidDeviceScreen;
import org.welvidex.gsm.screen.LoadingScreen;
import org.welvidex.gsm.screen.ScreenConfig;

/**
 * Entry point and lifecycle owner. It implements LoadingListener so the loading screen can call
 * onLoadingFinished once its tasks are done.
 */
public class FPackGame extends Game implements LoadingScreen.LoadingListener {
    /**
     * Main game screen
     */
    protected FPackGame2 gameScreen;

    /**
     * Configuration
     */
    protected final FPackConfig config;

    /**
     * Settings id (save game id)
     */
    String saveId;

    /**
     * Game library
     */
    GameSession library;

    /**
     * Settings.
     */
    GameSettings settingsScreen;


    /**
     * Minimum (640x480) and maximum (1280x720) world sizes handed to BoundedViewport in create().
     * ContextProvider passes the same four numbers to ScreenConfig.
     */
    private final float smallWidth = 640f;
    private final float smallHeight = 480f;
    private final float largeWidth = 1280f;
    private final float largeHeight = 720f;

    /**
     * The first frame of a newly set screen is rendered with a zero delta
     */
    private boolean firstResume = true;

    /**
     * When non-null, its getState() result is passed to the main game screen; otherwise null is
     * passed in its place.
     */
    final StateHolder profileSource;
    /**
     * Its serializer receives the game screen's session at the end of the "Game skins" task.
     */
    final NetworkKryoSetup networkState;
    protected final OnlineSession networkClient;
    /**
     * Wrapped in AutoSignInLeaderboards for the game screen when non-null; when null, the screen
     * gets null instead.
     */
    protected final LeaderboardService adService;
    /**
     * Receives the asset manager in create(), then the click sound, the stored music and sound
     * settings and the music track. It also listens for later changes to those settings.
     */
    protected final SoundManager inputManager;
    protected final String appId;
    protected final String appBuild;
    protected final BundleSink startupInfo;
    protected final boolean debugMode;
    /**
     * Told whether targeted ads are allowed, but only once the loaded settings say the privacy
     * choice has been processed.
     */
    final AdNetwork soundManager;
    final BoundsProvider analytics;
    final Toggleable platformInfo;

    /**
     * Enabled in onLoadingFinished only when the privacy choice has been processed.
     */
    protected final Analytics audioManager;

    protected final ExceptionLogger assetLookup;

    final FontGeneratorFactory themeProvider;

    /** Asset path resolver that collapses "/../" segments. */
    protected final com.badlogic.gdx.assets.loaders.FileHandleResolver fileResolver;

    /**
     * Only stores its arguments, builds the resolver and fills the id list. No GL, file or
     * preference work happens here; all of that waits for create().
     */
    public FPackGame(final SoundManager inputManager, String appId, String appBuild, FPackConfig config, Analytics audioManager, FontGeneratorFactory themeProvider,
              LeaderboardService adService, NetworkKryoSetup networkState, OnlineSession networkClient, StateHolder profileSource,
              final ExceptionLogger assetLookup, BundleSink startupInfo, final boolean debugMode, AdNetwork soundManager, final BoundsProvider analytics, final Toggleable platformInfo) {
        this.config = config;
        this.networkState = networkState;
        this.profileSource = profileSource;
        this.networkClient = networkClient;
        this.adService = adService;
        this.inputManager = inputManager;
        this.appId = appId;
        this.appBuild = appBuild;
        this.startupInfo = startupInfo;
        this.debugMode = debugMode;
        this.soundManager = soundManager;
        this.analytics = analytics;
        this.platformInfo = platformInfo;


        this.audioManager = audioManager;
        this.assetLookup = assetLookup;

        this.themeProvider = themeProvider;

        // Disk/bundle assets file resolver
        fileResolver = new com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver() {
            @Override
            public final com.badlogic.gdx.files.FileHandle resolve(final String fileName) {
                String fname = fileName;
                while (true) {
                    int pos = fname.indexOf("/../");
                    if (pos == -1) {
                        return super.resolve(fname);
                    }
                    // to starts on the last character of the directory name before "/../". from
                    // walks back until it reaches a slash or index 0.
                    int to = pos - 1;
                    int from = to;
                    while (from > 0 && fname.charAt(from) != '/') {
                        from--;
                    }

                    // Keeps the text before that slash and joins it to substring(pos + 3), which
                    // begins with the slash in front of the next segment. Only a slash found after
                    // index 0 counts here.
                    if (from > 0) {
                        String sub = fname.substring(0, from);
                        fname = sub + fname.substring(pos + 3);
                    } else {
                        // The fallback also covers a slash at index 0: "/a/../b" scans back to 0
                        // and becomes "b", without its leading slash.
                        fname = fname.substring(pos + 4);
                    }
                }
            }
        };

        // The 45 game ids, in four groups. This order drives icon queuing and GameSession
        // creation, and each of these ids also receives a widget factory in the "Game skins" task.
        Array<String> gTypes = new Array<>(new String[]{"chess", "reversi", "draughts", "alquerque", "chinese.checkers",
                "backgammon", "nine.mens.morris", "neutron", "bagh.bandi", "peg.solitaire", "mahjong", "shisensho",
                "sudoku", "minesweeper", "mastermind", "domino", "mexican.train"});

        gTypes.addAll(new String[]{"horses", "game.of.goose", "snakes.n.ladders", "memory", "connect.four", "battleship",
                "squares", "animal.war", "tictactoe", "yahtzee", "shut.the.box", "zanzibar"});
        gTypes.addAll(new String[]{"air.hockey", "passe.trappe", "nain.jaune", "crazy.eights", "kings.corner", "crapette", "crapette.nordique"});
        gTypes.addAll(new String[]{"klondike", "freecell", "spider", "forty.thieves", "king.pile", "aces.up", "pyramid", "poker.solitaire", "golf"});

        // toArray(String.class) yields a typed String[], stored in the final gameIds field
        // declared near the end of the class.
        gameIds = gTypes.toArray(String.class);
    }

    @Override
    public final void create() {
        // With pedantic off, libGDX's ShaderProgram ignores uniforms and attributes that a shader
        // does not declare instead of throwing.
        com.badlogic.gdx.graphics.glutils.ShaderProgram.pedantic = false;
        com.badlogic.gdx.Gdx.app.setLogLevel(com.badlogic.gdx.Application.LOG_INFO);
        // Catches the Android back key, so screens can handle it instead of the system closing the
        // activity.
        com.badlogic.gdx.Gdx.input.setCatchBackKey(true);
        // With continuous rendering off, frames are drawn only when input, events or
        // requestRendering ask for one. A screen that animates must therefore request its own
        // frames.
        com.badlogic.gdx.Gdx.graphics.setContinuousRendering(false);

        DebugKeyListener.instance.disableScreenshots();

        // A run can point the save id at another Preferences store through this property; the
        // override is logged.
        if (System.getProperty("fpack.pref") != null) {
            this.saveId = System.getProperty("fpack.pref");
            com.badlogic.gdx.Gdx.app.log("FPack", "Save id overriden from system property 'fpack.pref' to '" + this.saveId + "'");
        } else {
            this.saveId = "org.welvidex.fpack";
        }
        // Loads the "strings" bundle through the same resolver, reading its properties files as
        // ISO-8859-1. The bundle is later handed to ContextProvider for the screen configuration.
        I18NBundle bundle = I18NBundle.createBundle(fileResolver.resolve("strings"), "ISO-8859-1");

        // Asset loading
        final com.badlogic.gdx.assets.AssetManager assetManager = new com.badlogic.gdx.assets.AssetManager(fileResolver);
        // Registers custom loaders for ".spr" mesh data, ".tmx" tiled maps, sprite packs, shaders
        // and font skins, all on the same resolver. Each must be registered before an asset of its
        // type is queued.
        assetManager.setLoader(MeshData.class, ".spr", new MeshLoader(fileResolver));
        assetManager.setLoader(com.badlogic.gdx.maps.tiled.TiledMap.class, ".tmx", new com.badlogic.gdx.maps.tiled.AtlasTmxMapLoader(fileResolver));
        assetManager.setLoader(SpritePack.class, new SpritePackLoader(fileResolver));
        assetManager.setLoader(com.badlogic.gdx.graphics.glutils.ShaderProgram.class, new ShaderLoader(fileResolver));
        assetManager.setLoader(Skin.class, new FontSkinLoader(fileResolver));
        UBJsonReader jsonReader = new UBJsonReader();
        // Turns off the UBJSON reader's oldFormat flag before the reader is given to the ".g3db"
        // model loader.
        jsonReader.oldFormat = false;
        assetManager.setLoader(Model.class, ".g3db", new com.badlogic.gdx.graphics.g3d.loader.G3dModelLoader(jsonReader, fileResolver));
        // The sound manager gets the asset manager here, before the sound assets below are queued.
        inputManager.setAssetManager(assetManager);

        // These calls only queue assets. Loading happens later, when LoadAssetsTask runs on the
        // loading screen.
        GameAssets.uiAtlas.load(assetManager);
        GameAssets.cardsAtlas.load(assetManager);
        GameAssets.cardShader.load(assetManager);
        GameAssets.pressedShader.load(assetManager);
        GameAssets.grayscaleShader.load(assetManager);
        GameAssets.highlightShader.load(assetManager);
        GameAssets.fontDistanceShader.load(assetManager);

        GameAssets.clickSound.load(assetManager);
        GameAssets.undoSound.load(assetManager);
        GameAssets.redoSound.load(assetManager);
        GameAssets.success2Sound.load(assetManager);
        GameAssets.success1Sound.load(assetManager);

        // Queues one icon per game id, in gameIds order.
        for (final String asset : gameIds) {
            GameAssets.loadIconByName(asset).load(assetManager);
        }

        // Keeps the world between the small and large sizes. The same viewport serves the
        // invalid-device screen and the loading screen.
        BoundedViewport viewport = new BoundedViewport(smallWidth, smallHeight, largeWidth, largeHeight);

        {
            // BufferUtils gives the direct, native-ordered buffer that glGetIntegerv writes into;
            // only the first slot is read.
            IntBuffer buf = BufferUtils.newIntBuffer(16);
            // GL_MAX_TEXTURE_SIZE
            com.badlogic.gdx.Gdx.gl.glGetIntegerv(3379, buf);
            final int maxTexSize = buf.get(0);
            // A maximum texture size below 1024 rejects the device. Only InvalidDeviceScreen is
            // shown and no loading task is created, so library and gameScreen stay null.
            if (maxTexSize < 1024) {
                setScreen(new InvalidDeviceScreen(viewport));
                return;
            }
        }

        // Disposing the loading screen first disposes each Disposable actor on its stage, then
        // clear() detaches the rest. Detaching calls setStage(null) on the vignette widget below,
        // which frees that widget's shader.
        final LoadingScreen loadingScreen = new LoadingScreen(viewport, this) {
            @Override
            public final void dispose() {
                for (int i = 0; i < getStage().getRoot().getChildren().size; i++) {
                    com.badlogic.gdx.scenes.scene2d.Actor child = getStage().getRoot().getChildren().get(i);
                    if (child instanceof Disposable)
                        ((Disposable) child).dispose();
                }
                getStage().getRoot().clear();
                super.dispose();
            }
        };
        loadingScreen.disableLogging();
        loadingScreen.getStage().addListener(DebugKeyListener.instance);
        loadingScreen.setTheme(Color.BLACK, Color.WHITE);
        loadingScreen.setFadeColor(new Color(0, 0, 0, 0));

        // Builds the GameSession from the save id and gameIds, loads each game, then assigns
        // leaderboard and achievement ids. The session is published on the rendering thread only
        // at the end.
        loadingScreen.addTask(new LoadingScreen.ThreadTask("Game library", 524) {
            @Override
            public final void run() {
                final GameSession session = new GameSession(saveId, gameIds);
                this.progress = 0.1f;
                final int size = session.getGames().games.size;
                for (int gameIdx = 0; gameIdx < size; gameIdx++) {
                    session.loadGame(session.getGames().games.get(gameIdx));
                    // Progress climbs from 0.1 to 0.9 across the games. With 5 games, index 2
                    // gives 0.1 + 0.8*2/4 = 0.5 and index 4 gives 0.9; the final 1 is set only
                    // after the session is published.
                    this.progress = 0.1f + 0.80f * gameIdx / (size - 1);
                }

                // Each block casts a game's definition to its concrete type and gives each
                // leaderboard or achievement a service id; leaderboards also get a title key and a
                // description key. The id passed to getGame must name a game whose definition has
                // that type, or the cast throws.
                org.welvidex.games.YahtzeeGame.GameInfo yaht = (org.welvidex.games.YahtzeeGame.GameInfo) session.getGame("yahtzee");
                yaht.leaderboard.setName("CggI0cnAxk0QAhAD");
                yaht.leaderboard.setTitle("LB_YATZY");
                yaht.leaderboard.setDescription("grp.yatzy");
                yaht.luckyAchievement.setId("CggI0cnAxk0QAhAX");
                yaht.doubleAchievement.setId("CggI0cnAxk0QAhAU");
                yaht.tripleAchievement.setId("CggI0cnAxk0QAhAV");
                yaht.fullBoardAchievement.setId("CggI0cnAxk0QAhAW");
                yaht.masterAchievement.setId("CggI0cnAxk0QAhAR");

                org.welvidex.games.MastermindGame.MastermindDef mast = (org.welvidex.games.MastermindGame.MastermindDef) session.getGame("mastermind");
                mast.colors6Leaderboard.setName("CggI0cnAxk0QAhAN");
                mast.colors6Leaderboard.setTitle("LB_MASTERMIND_6");
                mast.colors6Leaderboard.setDescription("grp.mastermind.6");
                mast.colors8Leaderboard.setName("CggI0cnAxk0QAhAO");
                mast.colors8Leaderboard.setTitle("LB_MASTERMIND_8");
                mast.colors8Leaderboard.setDescription("grp.mastermind.8");

                org.welvidex.games.KingPileGame.KingPileInfo kprp = (org.welvidex.games.KingPileGame.KingPileInfo) session.getGame("king.pile");
                kprp.descriptor.setName("CggI0cnAxk0QAhAJ");
                kprp.descriptor.setTitle("LB_KINGPILE");
                kprp.descriptor.setDescription("grp.king.pile");

                AcesUp.AcesUpProfile acup = (AcesUp.AcesUpProfile) session.getGame("aces.up");
                acup.badge.setName("CggI0cnAxk0QAhAM");
                acup.badge.setTitle("LB_ACES_UP");
                acup.badge.setDescription("grp.aces.up");

                CrapetteGame.CrapetteVariant crap = (CrapetteGame.CrapetteVariant) session.getGame("crapette");
                crap.info.setName("CggI0cnAxk0QAhAL");
                crap.info.setTitle("LB_CRAPETTE");
                crap.info.setDescription("grp.crapette");

                FreeCell.FreeCellDef fcd = (FreeCell.FreeCellDef) session.getGame("freecell");
                fcd.descriptor.setName("CggI0cnAxk0QAhAF");
                fcd.descriptor.setTitle("LB_FREECELL");
                fcd.descriptor.setDescription("grp.freecell");


                Klondike.KlondikeSettings kh = (Klondike.KlondikeSettings) session.getGame("klondike");
                kh.drawOne.setName("CggI0cnAxk0QAhAE");
                kh.drawOne.setTitle("LB_KLONDIKE_DRAW_1");
                kh.drawOne.setDescription("grp.klondike.draw1");
                kh.drawThree.setName("CggI0cnAxk0QAhAC");
                kh.drawThree.setTitle("LB_KLONDIKE_DRAW_3");
                kh.drawThree.setDescription("grp.klondike.draw3");
                kh.thoughtfullDrawOne.setName("CggI0cnAxk0QAhAY");
                kh.thoughtfullDrawOne.setTitle("LB_KLONDIKE_THOUGHTFULL_DRAW_1");
                kh.thoughtfullDrawOne.setDescription("grp.klondike.thoughtfull.draw1");
                kh.thoughtfullDrawThree.setName("CggI0cnAxk0QAhAZ");
                kh.thoughtfullDrawThree.setTitle("LB_KLONDIKE_THOUGHTFULL_DRAW_3");
                kh.thoughtfullDrawThree.setDescription("grp.klondike.thoughtfull.draw3");

                org.welvidex.games.SpiderGame.SpiderSettings sd = (org.welvidex.games.SpiderGame.SpiderSettings) session.getGame("spider");
                sd.leaderboards[0].setName("CggI0cnAxk0QAhAG");
                sd.leaderboards[0].setTitle("LB_SPIDER_1_SUIT");
                sd.leaderboards[0].setDescription("grp.spider.1");
                sd.leaderboards[1].setName("CggI0cnAxk0QAhAH");
                sd.leaderboards[1].setTitle("LB_SPIDER_2_SUITS");
                sd.leaderboards[1].setDescription("grp.spider.2");
                sd.leaderboards[2].setName("CggI0cnAxk0QAhAI");
                sd.leaderboards[2].setTitle("LB_SPIDER_4_SUITS");
                sd.leaderboards[2].setDescription("grp.spider.4");

                org.welvidex.games.PasseTrappeGame.PasseTrappeInfo pt = (org.welvidex.games.PasseTrappeGame.PasseTrappeInfo) session.getGame("passe.trappe");
                pt.descriptor.setName("CggI0cnAxk0QAhAb");
                pt.descriptor.setTitle("LB_PASSE_TRAPPE");
                pt.descriptor.setDescription("grp.passe.trappe");

                SudokuBoard.SudokuMode sudoku = (SudokuBoard.SudokuMode) session.getGame("sudoku");
                sudoku.board3x3.setName("CggI0cnAxk0QAhAc");
                sudoku.board3x3.setTitle("LB_SUDOKU_3x3");
                sudoku.board3x3.setDescription("grp.sudoku.3x3");
                sudoku.board2x2.setName("CggI0cnAxk0QAhAd");
                sudoku.board2x2.setTitle("LB_SUDOKU_2x2");
                sudoku.board2x2.setDescription("grp.sudoku.2x2");

                // Pyramid
                PyramidSolitaire.PyramidSettings pss = (PyramidSolitaire.PyramidSettings) session.getGame("pyramid");
                pss.board.setName("CggI0cnAxk0QAhAe");
                pss.board.setTitle("LB_PYRAMID");
                pss.board.setDescription("grp.pyramid");
                pss.singleDrawBoard.setName("CggI0cnAxk0QAhAf");
                pss.singleDrawBoard.setTitle("LB_PYRAMID_SINGLE_DRAW");
                pss.singleDrawBoard.setDescription("grp.pyramid.single.draw");

                //Poker Solitaire
                PokerSolitaire.PokerSettings pos = (PokerSolitaire.PokerSettings) session.getGame("poker.solitaire");
                pos.classicBoard.setName("CggI0cnAxk0QAhAg");
                pos.classicBoard.setTitle("LB_POKER");
                pos.classicBoard.setDescription("grp.poker");
                pos.americanBoard.setName("CggI0cnAxk0QAhAh");
                pos.americanBoard.setTitle("LB_POKER_AMERICAN");
                pos.americanBoard.setDescription("grp.poker.american");
                pos.shuffleBoard.setName("CggI0cnAxk0QAhAi");
                pos.shuffleBoard.setTitle("LB_POKER_SHUFFLE");
                pos.shuffleBoard.setDescription("grp.poker.shuffle");
                pos.shuffleAmericanBoard.setName("CggI0cnAxk0QAhAj");
                pos.shuffleAmericanBoard.setTitle("LB_POKER_SHUFFLE_AMERICAN");
                pos.shuffleAmericanBoard.setDescription("grp.poker.shuffle.american");

                //Golf
                GolfAi.GolfDefinition gl = (GolfAi.GolfDefinition) session.getGame("golf");
                gl.golfBoard.setName("CggI0cnAxk0QAhAk");
                gl.golfBoard.setTitle("LB_GOLF");
                gl.golfBoard.setDescription("grp.golf");

                gl.queenBoard.setName("CggI0cnAxk0QAhAl");
                gl.queenBoard.setTitle("LB_GOLF_QUEEN");
                gl.queenBoard.setDescription("grp.golf.queen");

                gl.cornerBoard.setName("CggI0cnAxk0QAhAm");
                gl.cornerBoard.setTitle("LB_GOLF_TURNING_THE_CORNER");
                gl.cornerBoard.setDescription("grp.golf.turning");

                // Shisensho
                Shisensho.ShisenshoDef sho = (Shisensho.ShisenshoDef) session.getGame("shisensho");
                sho.leaderboard.setName("CggI0cnAxk0QAhAn");
                sho.leaderboard.setTitle("LB_SHISENSHO");
                sho.leaderboard.setDescription("grp.shisensho");

                //Crapette du Nord
                NordiqueCrapetteGame.Definition nk = (NordiqueCrapetteGame.Definition) session.getGame("crapette.nordique");
                nk.ai.setName("CggI0cnAxk0QAhAo");
                nk.ai.setTitle("LB_CRAPETTE_NORDIQUE");
                nk.ai.setDescription("grp.crapette.nordique");

                //Minesweeper
                Minesweeper.MinesweeperInfo ms = (Minesweeper.MinesweeperInfo) session.getGame("minesweeper");
                ms.beginnerBoard.setName("CggI0cnAxk0QAhAz");
                ms.beginnerBoard.setTitle("LB_MINESWEEPER_BEGINER");
                ms.beginnerBoard.setDescription("grp.minesweeper.beginer");
                ms.intermediateBoard.setName("CggI0cnAxk0QAhA0");
                ms.intermediateBoard.setTitle("LB_MINESWEEPER_INTERMEDIATE");
                ms.intermediateBoard.setDescription("grp.minesweeper.intermediate");
                ms.expertBoard.setName("CggI0cnAxk0QAhA1");
                ms.expertBoard.setTitle("LB_MINESWEEPER_EXPERT");
                ms.expertBoard.setDescription("grp.minesweeper.expert");

                // Only variants 0 and 8 of this game get leaderboard ids.
                FortyThieves.FortyThievesDef ft = (FortyThieves.FortyThievesDef) session.getGame("forty.thieves");
                ft.variants[0].setName("CggI0cnAxk0QAhA3");
                ft.variants[0].setTitle("LB_FORTY_THIEVES_STRICT");
                ft.variants[0].setDescription("grp.forty.thieves.strict");
                ft.variants[8].setName("CggI0cnAxk0QAhA4");
                ft.variants[8].setTitle("LB_FORTY_THIEVES_JOSEPHINE");
                ft.variants[8].setDescription("grp.forty.thieves.jospehine");

                // Publish the library on the rendering thread
                com.badlogic.gdx.Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public final void run() {
                        library = session;
                        progress = 1f;
                    }
                });
            }
        });
        // Reads library, so it must follow the "Game library" task. onStart builds the settings
        // from the "settings" entry of the save-id Preferences.
        loadingScreen.addTask(new LoadingScreen.ThreadTask("Settings", 100) {
            @Override
            public final void onStart() {
                // The second argument is true only when the configuration has sound enabled and
                // analytics disabled.
                settingsScreen = new GameSettings(library, config.soundEnabled && !config.analyticsEnabled);
                // Load settings
                final com.badlogic.gdx.Preferences pref = com.badlogic.gdx.Gdx.app.getPreferences(saveId);
                settingsScreen.load("settings", pref);
                if (!settingsScreen.privacyProcessed) {
                    new Object() {
                    };
                }
            }
        });
        // Reports completion on its first advance without doing any work.
        loadingScreen.addTask(new LoadingScreen.AbstractTask("Bullet", 0) {
            @Override
            public final float advance() {
                return 1.0f;
            }
        });

        // Loads every asset queued so far through the asset manager.
        loadingScreen.addTask(new LoadingScreen.LoadAssetsTask(assetManager));

        // Loads the skin from the UI atlas with the two named fonts, then adds derived drawables
        // and updates the player icons.
        loadingScreen.addTask(new LoadingScreen.LoadSkinTask(assetManager, GameAssets.skin, GameAssets.uiAtlas,
                "russo-14", "russo-32") {
            @Override
            public final float advance() {
                // Dynamic fonts
                getParameters().put("normal", new ScaledFont());
                getParameters().put("tiny", new ScaledFont());
                getParameters().put("small", new ScaledFont());
                getParameters().put("title-font", new ScaledFont());
                getParameters().put("small-title-font", new ScaledFont());
                super.advance();
                // Fetches the skin that super.advance() loaded, using this task's file.
                final Skin skin = GameAssets.skin.get(this.file);

                // Duplicate the existing "icon-play" drawable but flipped
                final com.badlogic.gdx.graphics.g2d.Sprite drawable = skin.getAtlas().createSprite("icon-play");
                drawable.flip(true, false);
                skin.add("icon-play-reverse", drawable, com.badlogic.gdx.graphics.g2d.Sprite.class);

                // Flipped copy of "icon-back", added below as "icon-forward"
                final com.badlogic.gdx.graphics.g2d.Sprite drawab2 = skin.getAtlas().createSprite("icon-back");
                drawab2.flip(true, false);

                // Dual drawables
                final com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable rv = (com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable) skin.newDrawable("player-boy");
                final com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable vr = (com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable) skin.newDrawable("player-girl");
                skin.add("player-guest", new DualDrawable(rv, vr), com.badlogic.gdx.scenes.scene2d.utils.Drawable.class);

                // Draws the two figures in the opposite places from DualDrawable. For width 90,
                // partW is 30: the boy covers x+30 to x+90 and the girl x to x+60, and the girl is
                // drawn second, so she overlaps on top.
                com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable drawable1 = new com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable() {
                    @Override
                    public final void draw(com.badlogic.gdx.graphics.g2d.Batch batch, float x, float y, float width, float height) {
                        float partW = width / 3f;
                        rv.draw(batch, x + partW, y, width - partW, height);
                        vr.draw(batch, x, y, width - partW, height);
                    }
                };
                drawable1.setMinHeight(rv.getMinHeight());
                // Same minimum size as DualDrawable: the boy's height, and 4/3 of a single
                // figure's width.
                drawable1.setMinWidth(rv.getMinWidth() * 1.33333f);
                skin.add("player-new", drawable1, com.badlogic.gdx.scenes.scene2d.utils.Drawable.class);

                skin.add("icon-forward", drawab2, com.badlogic.gdx.graphics.g2d.Sprite.class);

                // The "russo-14-2x" font is drawn at twice its size.
                final BitmapFont font = skin.get("russo-14-2x", BitmapFont.class);
                font.getData().setScale(2f, 2f);

                // Replace all "human" skins inside the library by "boy"
                for (final PlayerProfile player : library.getPlayers().getProfiles()) {
                    if ("skin/player-human".equals(player.getIconPath()))
                        player.setIconPath("skin/player-boy");
                    if (player.isGuest())
                        player.setIconPath("skin/player-guest");
                    player.setSkin(skin);
                }
                return 1.0f;
            }
        });

        // Builds the main game screen and publishes it into gameScreen; every task added after
        // this one reads gameScreen.
        loadingScreen.addTask(new ContextProvider(this, "Context", assetManager, bundle));

        // Gives each of the 45 game ids a widget factory built on gameScreen, so this task must
        // follow ContextProvider.
        loadingScreen.addTask(new LoadingScreen.AbstractTask("Game skins", 135) {
            @Override
            public final float advance() {
                library.getGame("chess").setData(new ChessFactory(gameScreen));
                library.getGame("reversi").setData(new ReversiGame(gameScreen));
                library.getGame("draughts").setData(new Draughts(gameScreen));
                library.getGame("peg.solitaire").setData(new PegSolitaireGame(gameScreen));
                library.getGame("mahjong").setData(new MahjongGame(gameScreen));
                library.getGame("mastermind").setData(new MastermindGame(gameScreen));

                library.getGame("horses").setData(new HorsesGame(gameScreen));
                library.getGame("memory").setData(new MemoryMode(gameScreen));
                library.getGame("connect.four").setData(new ConnectFourFactory(gameScreen));
                library.getGame("battleship").setData(new BattleshipGame(gameScreen));
                library.getGame("squares").setData(new SquaresGameType(gameScreen));
                library.getGame("animal.war").setData(new AnimalWarGame(gameScreen));
                library.getGame("tictactoe").setData(new TicTacToeGameType(gameScreen));
                library.getGame("yahtzee").setData(new YahtzeeGame(gameScreen));

                library.getGame("crapette").setData(new Crapette(gameScreen));
                library.getGame("klondike").setData(new KlondikeGame(gameScreen));
                library.getGame("freecell").setData(new FreecellGame(gameScreen));
                library.getGame("spider").setData(new SpiderGame(gameScreen));
                library.getGame("forty.thieves").setData(new FortyThievesGame(gameScreen));
                library.getGame("king.pile").setData(new KingPileGame(gameScreen));
                library.getGame("aces.up").setData(new org.welvidex.fpack.games.AcesUpGame(gameScreen));

                library.getGame("air.hockey").setData(new AirHockeyGame(gameScreen));
                library.getGame("passe.trappe").setData(new PasseTrappeGame(gameScreen));

                library.getGame("sudoku").setData(new SudokuGameType(gameScreen));
                library.getGame("snakes.n.ladders").setData(new SnakesAndLaddersGame(gameScreen));
                library.getGame("pyramid").setData(new PyramidGame(gameScreen));
                library.getGame("poker.solitaire").setData(new PokerSolitaireGame(gameScreen));
                library.getGame("golf").setData(new GolfGame(gameScreen));
                library.getGame("shisensho").setData(new ShisenshoGame(gameScreen));
                library.getGame("crapette.nordique").setData(new CrapetteFactory(gameScreen));
                library.getGame("nine.mens.morris").setData(new NineMensMorrisGame(gameScreen));
                library.getGame("game.of.goose").setData(new GameOfGooseGame(gameScreen));
                library.getGame("minesweeper").setData(new MinesweeperGame(gameScreen));
                library.getGame("domino").setData(new Domino(gameScreen));
                library.getGame("shut.the.box").setData(new ShutTheBoxGame(gameScreen));
                library.getGame("backgammon").setData(new BackgammonGame(gameScreen));
                library.getGame("mexican.train").setData(new MexicanTrainGame(gameScreen));
                library.getGame("chinese.checkers").setData(new ChineseCheckersFactory(gameScreen));
                library.getGame("zanzibar").setData(new ZanzibarGame(gameScreen));

                library.getGame("neutron").setData(new NeutronGame(gameScreen));
                library.getGame("bagh.bandi").setData(new BaghBandiGame(gameScreen));

                library.getGame("crazy.eights").setData(new CrazyEights(gameScreen));
                library.getGame("nain.jaune").setData(new NainJauneGame(gameScreen));
                library.getGame("kings.corner").setData(new KingsCornerGame(gameScreen));

                library.getGame("alquerque").setData(new AlquerqueGame(gameScreen));

                // Hands the network serializer the session held by the game screen.
                final GameSetupSerializer sz = networkState.serializer;
                final GameSession gm = gameScreen.gameState;
                sz.library = gm;
                return 1.0f;
            }
        });

        // Passes the ratio of world width to screen width: a 1280-unit world on a 2560-pixel
        // screen gives 0.5.
        loadingScreen.addTask(new LoadingScreen.AbstractTask("Font gen", 414) {
            @Override
            public final float advance() {
                final com.badlogic.gdx.scenes.scene2d.Stage stg = loadingScreen.getStage();
                gameScreen.update(stg.getViewport().getWorldWidth() / stg.getViewport().getScreenWidth());
                return 1.0f;
            }
        });

        // On the first advance it queues assets and reports 0. Each later advance loads one step
        // and returns the asset manager's progress, until that reaches 1.
        loadingScreen.addTask(new LoadingScreen.AbstractTask("Preload", 12) {
            boolean first = true;

            @Override
            public final float advance() {
                if (first) {
                    // With a resumable autosave, only that game's assets are queued; otherwise
                    // every game icon is queued again. onLoadingFinished repeats the same check
                    // and unloads the matching set.
                    GameWidgetFactory<?, ?> widgetFactory = loadAutosave();
                    if (widgetFactory == null) {
                        for (final String asset : gameIds) {
                            GameAssets.loadIconByName(asset).load(assetManager);
                        }
                    } else {
                        widgetFactory.getLoadingIndicator().loadAll(assetManager);
                    }
                    first = false;
                    return 0.0f;
                }
                assetManager.update();
                return assetManager.getProgress();
            }
        });


        // Full-screen background that draws the loading screen's texture through a vignette
        // shader, tinted by loading progress.
        final Widget fx = new Widget() {
            com.badlogic.gdx.graphics.glutils.ShaderProgram effectShader;

            @Override
            protected void setStage(com.badlogic.gdx.scenes.scene2d.Stage stage) {
                super.setStage(stage);
                // Removal from a stage, including the clear in the loading screen's dispose,
                // releases the shader; a later draw would compile it again.
                if (stage == null && effectShader != null) {
                    effectShader.dispose();
                    effectShader = null;
                }
            }

            @Override
            public final void draw(com.badlogic.gdx.graphics.g2d.Batch g, float parentAlpha) {
                final com.badlogic.gdx.graphics.glutils.ShaderProgram ps = g.getShader();
                // Compiled lazily in draw, on the rendering thread where the GL context exists.
                // The vertex shader maps clip-space y from -1..1 to -1..0, so the factor 1.5 -
                // |v_pos|² is 1.5 at the top centre and 1.5 - 2 = -0.5 at the bottom corners.
                if (effectShader == null) {
                    // Background vignette shader
                    effectShader = new com.badlogic.gdx.graphics.glutils.ShaderProgram(
                            "" +
                                    "attribute vec4 a_position;\n" +
                                    "attribute vec4 a_color;\n" +
                                    "uniform mat4 u_projTrans;\n" +
                                    "varying vec4 v_color;\n" +
                                    "varying vec2 v_pos;\n" +
                                    "void main()\n" +
                                    "{\n" +
                                    "   v_color = a_color;\n" +
                                    "   v_color.a = v_color.a * (255.0/254.0);\n" +
                                    "   gl_Position = u_projTrans * a_position;\n" +
                                    "   v_pos = (u_projTrans * a_position).xy;\n" +
                                    "   v_pos.y = v_pos.y * 0.5 - 0.5;\n" +
                                    "}\n" +
                                    "",


                            "" +
                                    "#ifdef GL_ES\n" +
                                    "#define LOWP lowp\n" +
                                    "precision mediump float;\n" +
                                    "#else\n" +
                                    "#define LOWP \n" +
                                    "#endif\n" +
                                    "varying LOWP vec4 v_color;\n" +
                                    "varying vec2 v_pos;\n" +
                                    "void main()\n" +
                                    "{\n" +
                                    "  float dim = 1.5 - dot(v_pos, v_pos);\n" +
                                    "  gl_FragColor = vec4(dim * v_color.rgb, v_color.a);\n" +
                                    "}"
                    );
                }
                // The batch's previous shader is kept in ps and restored after the draw, so the
                // actors drawn after this one use it again.
                g.setShader(effectShader);
                // fgx is a parabola in loading progress: 0 at progress 0, 1 at 0.75, and 1 -
                // 0.0625/0.5625 ≈ 0.89 at 1. The green and blue tints scale with it, and blue also
                // scales with parentAlpha.
                float scl = loadingScreen.getProgress() - 0.75f;
                float fgx = 1 - scl * scl / 0.5625f;
                g.setColor(0, 0.05f * fgx, parentAlpha * 0.3f * fgx, 1);
                // Stretches the texture over the whole world area.
                g.draw(loadingScreen.getTexture(), 0, 0, getStage().getViewport().getWorldWidth(), getStage().getViewport().getWorldHeight());
                g.setShader(ps);
            }
        };
        loadingScreen.getStage().addActor(fx);
        // Moves the widget behind the loading screen's other actors.
        fx.toBack();

        // setScreen also sets firstResume, so the loading screen's first frame gets delta 0.
        setScreen(loadingScreen);
    }

    /**
     * Nothing is saved while the loading screen shows, since the game screen may not exist yet.
     * Otherwise the session is paused when play services exist, and the state is saved.
     */
    @Override
    public final void pause() {
        com.badlogic.gdx.Gdx.app.log("FPack", "pause");
        super.pause();
        // ClassReflection is libGDX's reflection wrapper, which also runs on its web backend.
        if (ClassReflection.isInstance(LoadingScreen.class, getScreen()))
            return;
        if (gameScreen != null && gameScreen.playServices != null)
            gameScreen.session.setPaused(true);
        if (gameScreen != null) {
            gameScreen.saveState();
        }
    }

    /**
     * Unpauses the session under the same condition that pause uses, then clears FrameTimer's
     * rendered state.
     */
    @Override
    public final void resume() {
        com.badlogic.gdx.Gdx.app.log("FPack", "resume");
        super.resume();
        if (gameScreen != null && gameScreen.playServices != null)
            gameScreen.session.setPaused(false);
        FrameTimer.clearRendered();
    }

    /**
     * libGDX's Game.dispose only hides the current screen. So both the current screen and the game
     * screen are disposed here, and both references are cleared.
     */
    @Override
    public final void dispose() {
        com.badlogic.gdx.Gdx.app.log("FPack", "dispose");
        super.dispose();
        if (screen != null) {
            screen.dispose();
        }
        screen = null;
        if (gameScreen != null) {
            gameScreen.dispose();
        }
        gameScreen = null;
    }

    /**
     * Returns the widget factory of the game named by runningGame, but only when its Preferences,
     * named gameId + "." + game id, hold an "autosave" entry. That entry must also parse and yield
     * a GameSetup without a reserved player. Any failure, including an exception, returns null.
     * gameScreen must already be set.
     */
    @SuppressWarnings("rawtypes")
    final GameWidgetFactory<?, ?> loadAutosave() {
        final String lgid = gameScreen.gameData.runningGame;
        if (lgid != null) {
            // Try the autosave
            com.badlogic.gdx.Preferences p = com.badlogic.gdx.Gdx.app.getPreferences(gameScreen.gameId + "." + lgid);
            if (p.contains("autosave")) {
                Preset preset = gameScreen.gameState.getGame(lgid);
                if (preset == null) {
                    com.badlogic.gdx.Gdx.app.log("FPack", "Failed to find game def");
                    return null;
                }
                if (preset.data == null) {
                    com.badlogic.gdx.Gdx.app.log("FPack", "No skin defined for " + preset.name);
                    return null;
                }
                try {
                    SaveData sg = new Json().fromJson(SaveData.class, p.getString("autosave"));
                    GameSetup setup = GameSetup.load(sg.key, preset, library.getPlayers());
                    if (setup == null)
                        return null;
                    if (setup.hasReservedPlayer()) {
                        return null;
                    }
                } catch (Exception e) {
                    return null;
                }
                return (GameWidgetFactory<?, ?>) preset.data;
            }
        }
        return null;
    }

    /**
     * Enables analytics and passes on the targeted-ads choice only once the privacy choice has
     * been processed. It then opens the autosaved game or the menu; a GameScreen whose
     * restoreAutosave fails is disposed, and the menu is shown instead.
     */
    @Override
    public final void onLoadingFinished() {
        if (gameScreen.gameData.privacyProcessed) {
            audioManager.setEnabled(true);
            soundManager.setTargetedAds(gameScreen.gameData.targetedAds);
        }
        this.inputManager.setMusicTrack(GameAssets.musicTrack);
        // Repeats the Preload task's check on the same preferences, so the branch taken here
        // matches what that task queued.
        GameWidgetFactory<?, ?> widgetFactory = loadAutosave();
        // An autosave resumes; otherwise the menu is
        // shown.
        if (widgetFactory != null) {
            // Resume autosave
            GameScreen<?> p = new GameScreen(widgetFactory, gameScreen);
            if (p.restoreAutosave()) {
                setScreen(p);
            } else {
                com.badlogic.gdx.Gdx.app.log("FPack", "Failed to start from previous saved game. Defaulting to menu screen.");
                p.dispose();
                setScreen(new MenuScreen(gameScreen));
            }
        } else {
            setScreen(new MenuScreen(gameScreen));
        }
        // Releases what the Preload task queued: the factory's assets when there was an autosave,
        // otherwise every game icon.
        if (widgetFactory != null) {
            widgetFactory.getLoadingIndicator().unloadAll(gameScreen.file);
            return;
        }
        for (final String asset : gameIds) {
            GameAssets.loadIconByName(asset).unload(gameScreen.file);
        }
    }

    /**
     * The first frame after a screen change gets delta 0, so time spent loading or switching is
     * not fed to the new screen as one long step. Later frames get the real delta.
     */
    @Override
    public final void render() {
        if (screen != null) {
            if (firstResume) {
                firstResume = false;
                screen.render(0);
                return;
            }
            screen.render(com.badlogic.gdx.Gdx.graphics.getDeltaTime());
        }
    }

    /**
     * Filled once in the constructor with the 45 ids, and read by create(), the Preload task and
     * onLoadingFinished.
     */
    final String[] gameIds;

    /**
     * Draws the boy and girl figures side by side, each two thirds of the width, overlapping by
     * one third. For width 90, partW is 30: the boy covers x to x+60 and the girl x+30 to x+90,
     * drawn second so she sits on top. The minimum size is the boy's height and 4/3 of his width.
     */
    static final class DualDrawable extends com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable implements com.badlogic.gdx.scenes.scene2d.utils.TransformDrawable {
        private final com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable boyDrawable, girlDrawable;

        public DualDrawable(com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable boy, com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable girl) {
            this.boyDrawable = boy;
            this.girlDrawable = girl;
            setMinHeight(boy.getMinHeight());
            setMinWidth(boy.getMinWidth() * 1.33333f);
        }

        @Override
        public final void draw(com.badlogic.gdx.graphics.g2d.Batch g, float x, float y, float width, float height) {
            float partW = width / 3f;
            boyDrawable.draw(g, x, y, width - partW, height);
            girlDrawable.draw(g, x + partW, y, width - partW, height);
        }

        @Override
        public final void draw(com.badlogic.gdx.graphics.g2d.Batch g, float x, float y, float originX, float originY, float width, float height,
                          float scaleX,
                          float scaleY, float rotation) {
            float partW = width / 3f;
            boyDrawable.draw(g, x, y, originX, originY, width - partW, height, scaleX, scaleY, rotation);
            // The girl's originX is shifted back by partW, so both figures rotate and scale about
            // the same point of the combined area.
            girlDrawable.draw(g, x + partW, y, originX - partW, originY, width - partW, height, scaleX, scaleY, rotation);
        }
    }

    /**
     * Setting the current screen again does nothing, so its hide and show are not re-run and no
     * extra zero-delta frame is forced.
     */
    @Override
    public final void setScreen(com.badlogic.gdx.Screen screen) {
        if (this.screen != screen) {
            firstResume = true;
            super.setScreen(screen);
        }
    }
}

/**
 * Loading task that works in two steps. onStart prepares settings, sound settings, dice materials
 * and a polygon batch; run builds the FPackGame2 main screen and publishes it into
 * FPackGame.gameScreen on the rendering thread. It also counts this launch for the rating prompt.
 */
final class ContextProvider extends LoadingScreen.ThreadTask {

    ContextProvider(FPackGame main, String name, final com.badlogic.gdx.assets.AssetManager assetManager, final I18NBundle bundle) {
        super(name, 323);
        this.files = main;
        this.assetManager = assetManager;
        this.bundle = bundle;
    }

    final FPackGame files;
    final com.badlogic.gdx.assets.AssetManager assetManager;
    final I18NBundle bundle;
    FPackGame2 screen;
    private SoundSettings gameConfig;
    private DiceMaterials tileSets;
    private GenericPolygonBatch batch;

    @Override
    public final void onStart() {
        // Replaces the settings made by the "Settings" task with a new instance, loaded from the
        // same "settings" entry.
        files.settingsScreen = new GameSettings(files.library, files.config.soundEnabled && !files.config.analyticsEnabled);
        final com.badlogic.gdx.Preferences pref = com.badlogic.gdx.Gdx.app.getPreferences(files.saveId);
        files.settingsScreen.load("settings", pref);

        // Sound settings are stored under the save id. Their values are copied into the sound
        // manager, and the listener keeps it in step with later changes.
        gameConfig = new SoundSettings(files.saveId);
        gameConfig.load();
        files.inputManager.setMusicEnabled(gameConfig.isMusicEnabled());
        files.inputManager.setMusicVolume(gameConfig.getMusicVolume());
        files.inputManager.setSoundEnabled(gameConfig.isSoundEnabled());
        files.inputManager.setSoundVolume(gameConfig.getSoundVolume());
        files.inputManager.setClickSound(GameAssets.clickSound);
        gameConfig.addListener(files.inputManager);

        // Model and texture slots; only slot 1 is filled
        AssetDescriptor[] tileModels = new AssetDescriptor[6];
        tileModels[1] = GameAssets.dice6Model;
        AssetDescriptor[] tileTextures = new AssetDescriptor[6];
        tileTextures[1] = GameAssets.diceTexture;

        // The dice materials receive the asset manager and these sparse six-slot arrays.
        tileSets = new DiceMaterials(assetManager, tileModels, tileTextures);

        // Vertex layout: position, packed color, texture coordinates
        final com.badlogic.gdx.graphics.VertexAttributes vd = new com.badlogic.gdx.graphics.VertexAttributes(
                new com.badlogic.gdx.graphics.VertexAttribute(1, 3, "a_position"),
                new com.badlogic.gdx.graphics.VertexAttribute(4, 4, "a_color"),
                new com.badlogic.gdx.graphics.VertexAttribute(16, 2, "a_texCoord0"));

        batch = new GenericPolygonBatch(vd, 3545, null);
        batch.setDefault(2, 10f);
    }


    @Override
    public final void run() {
        // Nouvel écran de jeu
        if (com.badlogic.gdx.Gdx.app.getType() == com.badlogic.gdx.Application.ApplicationType.Desktop && System.getProperty("fpack.pref") != null) {
            System.getProperty("fpack.pref");
        }

        // Reads the skin loaded by the skin task, so that task must already be done. The world
        // bounds match FPackGame's viewport fields.
        final ScreenConfig config = new ScreenConfig("FPack", files, assetManager, files.inputManager, bundle, GameAssets.skin.get(assetManager), files.audioManager, null, 640f, 480f, 1280f, 720f);
        // Game screen
        FPackGame2 e = new FPackGame2(files, config, files.saveId,
                files.library, files.settingsScreen, gameConfig,
                files.themeProvider, files.adService == null ? null : new AutoSignInLeaderboards(files.adService), files.networkClient,
                files.profileSource != null ? files.profileSource.getState() : null, files.config,
                files.appBuild, files.appId, tileSets, files.fileResolver, files.assetLookup,
                files.startupInfo, files.debugMode, files.soundManager, files.analytics, files.platformInfo, batch);
        // The new screen is only stored in this task's field here; other code sees it after the
        // posted runnable runs.
        screen = e;

        // gameScreen is set on the rendering thread, and progress reaches 1 only afterwards, so
        // the tasks that follow find it set.
        com.badlogic.gdx.Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                files.gameScreen = screen;

                RateDialog ratingsCache = screen.cache;
                // The launch counter and the rating time are kept in the Preferences named by the
                // game id.
                com.badlogic.gdx.Preferences rate = com.badlogic.gdx.Gdx.app.getPreferences(ratingsCache.game.gameId);
                // The counter defaults to -1, so the first launch stores 0 and each later launch
                // adds 1.
                rate.putInteger("rate.launch", rate.getInteger("rate.launch", -1) + 1);
                // Written only once. With firstDelayDays at 3, the earliest rating time is now
                // plus 3 × 86,400,000 = 259,200,000 ms, and later launches keep that value.
                if (!rate.contains("rate.after"))
                    // days to milliseconds
                    rate.putLong("rate.after", TimeUtils.millis() + ratingsCache.firstDelayDays * 86400000L);
                // Writes both values to storage before the task reports completion.
                rate.flush();
                progress = 1;
            }
        });
    }
}
