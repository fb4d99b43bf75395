/*
 * Builds the shared string bundle and player pool, then registers one settings object per
 * recognized variant name. Players and per-game settings and history are kept in libGDX
 * Preferences: players under gameId, each game's settings under gameId.name and its history under
 * gameId.name.history. loadGame reads one game's settings and history; saveState writes the
 * players first and then every game. removePlayer strips a player from each game's history and
 * leaderboards before taking them out of the pool.
 */
package org.welvidex.backgammon.model;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.I18NBundle;

import java.util.UUID;

import org.welvidex.games.AcesUp;
import org.welvidex.games.AirHockeyGame;
import org.welvidex.games.Alquerque;
import org.welvidex.games.AnimalWar;
import org.welvidex.games.BaghBandiGame;
import org.welvidex.games.BackgammonGame;
import org.welvidex.games.BarbuGame;
import org.welvidex.games.Battleship;
import org.welvidex.games.CarromGame;
import org.welvidex.games.ChessGame;
import org.welvidex.games.ChineseCheckersBoard;
import org.welvidex.games.ConnectFourGame;
import org.welvidex.games.CrapetteGame;
import org.welvidex.games.CrazyEights;
import org.welvidex.games.Domino;
import org.welvidex.games.DraughtsGame;
import org.welvidex.games.FortyThieves;
import org.welvidex.games.FreeCell;
import org.welvidex.games.GolfAi;
import org.welvidex.games.GooseAi;
import org.welvidex.games.HorsesBoard;
import org.welvidex.games.KingPileGame;
import org.welvidex.games.KingsCornerGame;
import org.welvidex.games.Klondike;
import org.welvidex.games.LudoLogic;
import org.welvidex.games.Mahjong;
import org.welvidex.games.MastermindGame;
import org.welvidex.games.MemoryGame;
import org.welvidex.games.MexicanTrainGame;
import org.welvidex.games.Minesweeper;
import org.welvidex.games.NainJaune;
import org.welvidex.games.NeutronGame;
import org.welvidex.games.NineMensMorrisGame;
import org.welvidex.games.NordiqueCrapetteGame;
import org.welvidex.games.OhHellGame;
import org.welvidex.games.PachisiGame;
import org.welvidex.games.PasseTrappeGame;
import org.welvidex.games.PegSolitaireGame;
import org.welvidex.games.PicrossGame;
import org.welvidex.games.PokerSolitaire;
import org.welvidex.games.PyramidSolitaire;
import org.welvidex.games.ReversiGame;
import org.welvidex.games.Shisensho;
import org.welvidex.games.ShutTheBox;
import org.welvidex.games.SnakesAndLadders;
import org.welvidex.games.SpiderGame;
import org.welvidex.games.SquaresGame;
import org.welvidex.games.SudokuBoard;
import org.welvidex.games.TicTacToe;
import org.welvidex.games.TrouDuCul;
import org.welvidex.games.YahtzeeGame;
import org.welvidex.games.ZanzibarGame;
import org.welvidex.leaderboard.Leaderboard;

/**
 * Ties together:
 * <ul>
 *   <li>{@link I18NBundle}</li>
 *   <li>{@link PlayerRegistry} <em>(the shared player pool)</em></li>
 *   <li>{@link GamePack} <em>(the collection of games)</em></li>
 * </ul>
 * <p>This class loads and saves the players and each game's preferences and history.</p>
 *
 * @see PlayerRegistry
 * @see GamePack
 */
public final class GameSession {

    /**
     * Name of the players' preferences and prefix of every game's preference names.
     */
    private final String gameId;
    /**
     * Strings loaded once in the constructor and passed to the game settings that take them.
     */
    private final I18NBundle bundle;
    /**
     * Shared player pool, loaded before any game is built since each settings object receives it.
     */
    private final PlayerRegistry players;
    /**
     * Games in the order their names were matched in the constructor.
     */
    private final GamePack games;

    /**
     * @param gameId       Name of the preferences holding the players; game preferences use it as prefix
     * @param gameVariants Names of the games to include
     */
    public GameSession(String gameId, String... gameVariants) {
        this.gameId = gameId;
        // Strings come from the classpath base name org/welvidex/bgl/res/strings, read as UTF-8.
        this.bundle = I18NBundle.createBundle(
                new com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver().resolve("org/welvidex/bgl/res/strings"),
                "UTF-8"
        );

        // Players
        com.badlogic.gdx.Preferences fGame = com.badlogic.gdx.Gdx.app.getPreferences(gameId);
        // Players are read from the preferences named by gameId, the same ones saveState writes.
        players = new PlayerRegistry(bundle);
        players.loadPlayers(fGame);

        // Variants/Games
        games = new GamePack();
        // Each name is tested against every known name with separate ifs: a name matching none
        // adds nothing, and a name given twice adds its game twice. The pack follows the order of
        // gameVariants, e.g. ("klondike", "chess") puts klondike first.
        for (String variantId : gameVariants) {
            if (variantId.equals("aces.up")) {
                AcesUp.AcesUpProfile acesUp = new AcesUp.AcesUpProfile(players);
                games.addGame(acesUp);
            }
            if (variantId.equals("animal.war")) {
                // This settings type, like a few others below, also receives the bundle besides
                // the pool.
                AnimalWar.AnimalWarSettings warfare = new AnimalWar.AnimalWarSettings(players, bundle);
                games.addGame(warfare);
            }
            if (variantId.equals("battleship")) {
                Battleship.BattleshipInfo battleship = new Battleship.BattleshipInfo(players);
                games.addGame(battleship);
            }
            if (variantId.equals("chess")) {
                ChessGame.ChessLevels chess = new ChessGame.ChessLevels(players);
                games.addGame(chess);
            }
            if (variantId.equals("connect.four")) {
                ConnectFourGame.ConnectFourVariant connectFour = new ConnectFourGame.ConnectFourVariant(players);
                games.addGame(connectFour);
            }
            if (variantId.equals("crapette")) {
                CrapetteGame.CrapetteVariant crapette = new CrapetteGame.CrapetteVariant(players, bundle);
                games.addGame(crapette);
            }
            if (variantId.equals("draughts")) {
                DraughtsGame.DraughtsConfig draughts = new DraughtsGame.DraughtsConfig(players, bundle);
                games.addGame(draughts);
            }
            if (variantId.equals("freecell")) {
                FreeCell.FreeCellDef freecell = new FreeCell.FreeCellDef(players);
                games.addGame(freecell);
            }
            if (variantId.equals("horses")) {
                HorsesBoard.HorsesSettings horses = new HorsesBoard.HorsesSettings(players, bundle);
                games.addGame(horses);
            }
            if (variantId.equals("king.pile")) {
                KingPileGame.KingPileInfo kingpile = new KingPileGame.KingPileInfo(players);
                games.addGame(kingpile);
            }
            if (variantId.equals("klondike")) {
                Klondike.KlondikeSettings klondike = new Klondike.KlondikeSettings(players);
                games.addGame(klondike);
            }
            if (variantId.equals("forty.thieves")) {
                FortyThieves.FortyThievesDef fThieves = new FortyThieves.FortyThievesDef(players);
                games.addGame(fThieves);
            }
            if (variantId.equals("mahjong")) {
                Mahjong.MahjongSettings mahjong = new Mahjong.MahjongSettings(players);
                games.addGame(mahjong);
            }
            if (variantId.equals("shisensho")) {
                Shisensho.ShisenshoDef shisensho = new Shisensho.ShisenshoDef(players);
                games.addGame(shisensho);
            }
            if (variantId.equals("mastermind")) {
                MastermindGame.MastermindDef mastermind = new MastermindGame.MastermindDef(players);
                games.addGame(mastermind);
            }
            if (variantId.equals("memory")) {
                MemoryGame.MemoryDef memory = new MemoryGame.MemoryDef(players);
                games.addGame(memory);
            }
            if (variantId.equals("peg.solitaire")) {
                PegSolitaireGame.PegSolitaireInfo pegsol = new PegSolitaireGame.PegSolitaireInfo(players);
                games.addGame(pegsol);
            }
            if (variantId.equals("reversi")) {
                ReversiGame.GameInfo reversi = new ReversiGame.GameInfo(players);
                games.addGame(reversi);
            }
            if (variantId.equals("spider")) {
                SpiderGame.SpiderSettings spider = new SpiderGame.SpiderSettings(players);
                games.addGame(spider);
            }
            if (variantId.equals("squares")) {
                SquaresGame.SquaresSettings squares = new SquaresGame.SquaresSettings(players);
                games.addGame(squares);
            }
            if (variantId.equals("tictactoe")) {
                TicTacToe.TicTacToeProfile tictactoe = new TicTacToe.TicTacToeProfile(players);
                games.addGame(tictactoe);
            }
            if (variantId.equals("yahtzee")) {
                YahtzeeGame.GameInfo yahtzee = new YahtzeeGame.GameInfo(players);
                games.addGame(yahtzee);
            }
            if (variantId.equals("air.hockey")) {
                AirHockeyGame.AirHockeySetup airhckey = new AirHockeyGame.AirHockeySetup(players, bundle);
                games.addGame(airhckey);
            }
            if (variantId.equals("passe.trappe")) {
                PasseTrappeGame.PasseTrappeInfo passe = new PasseTrappeGame.PasseTrappeInfo(players);
                games.addGame(passe);
            }
            if (variantId.equals("sudoku")) {
                SudokuBoard.SudokuMode info = new SudokuBoard.SudokuMode(players);
                games.addGame(info);
            }
            if (variantId.equals("snakes.n.ladders")) {
                SnakesAndLadders.SnakesAndLaddersDef defs = new SnakesAndLadders.SnakesAndLaddersDef(players, bundle);
                games.addGame(defs);
            }
            if (variantId.equals("trou.du.cul")) {
                TrouDuCul.TrouDuCulProfile profile = new TrouDuCul.TrouDuCulProfile(players);
                games.addGame(profile);
            }
            if (variantId.equals("pyramid")) {
                PyramidSolitaire.PyramidSettings settings = new PyramidSolitaire.PyramidSettings(players);
                games.addGame(settings);
            }
            if (variantId.equals("poker.solitaire")) {
                PokerSolitaire.PokerSettings settings = new PokerSolitaire.PokerSettings(players);
                games.addGame(settings);
            }
            if (variantId.equals("golf")) {
                GolfAi.GolfDefinition settings = new GolfAi.GolfDefinition(players);
                games.addGame(settings);
            }
            if (variantId.equals("crapette.nordique")) {
                NordiqueCrapetteGame.Definition settings = new NordiqueCrapetteGame.Definition(players, bundle);
                games.addGame(settings);
            }
            if (variantId.equals("nine.mens.morris")) {
                NineMensMorrisGame.NineMensMorrisConfig settings = new NineMensMorrisGame.NineMensMorrisConfig(players);
                games.addGame(settings);
            }
            if (variantId.equals("game.of.goose")) {
                GooseAi.GooseDefinition settings = new GooseAi.GooseDefinition(players, bundle);
                games.addGame(settings);
            }
            if (variantId.equals("minesweeper")) {
                Minesweeper.MinesweeperInfo settings = new Minesweeper.MinesweeperInfo(players);
                games.addGame(settings);
            }
            if (variantId.equals("shut.the.box")) {
                ShutTheBox.ShutTheBoxDef settings = new ShutTheBox.ShutTheBoxDef(players);
                games.addGame(settings);
            }
            if (variantId.equals("oh.hell")) {
                OhHellGame.Settings settings = new OhHellGame.Settings(players);
                games.addGame(settings);
            }
            if (variantId.equals("domino")) {
                Domino.DominoRules settings = new Domino.DominoRules(players);
                games.addGame(settings);
            }
            if (variantId.equals("backgammon")) {
                BackgammonGame.BackgammonSettings backgammon = new BackgammonGame.BackgammonSettings(players);
                games.addGame(backgammon);
            }
            if (variantId.equals("pachisi")) {
                PachisiGame.PachisiInfo pachisi = new PachisiGame.PachisiInfo(players);
                games.addGame(pachisi);
            }
            if (variantId.equals("mexican.train")) {
                MexicanTrainGame.MexicanTrainRules mexicantrain = new MexicanTrainGame.MexicanTrainRules(players);
                games.addGame(mexicantrain);
            }
            if (variantId.equals("picross")) {
                PicrossGame.PicrossInfo picross = new PicrossGame.PicrossInfo(players);
                games.addGame(picross);
            }
            if (variantId.equals("chinese.checkers")) {
                ChineseCheckersBoard.Rules chinese = new ChineseCheckersBoard.Rules(players);
                games.addGame(chinese);
            }
            if (variantId.equals("zanzibar")) {
                ZanzibarGame.ZanzibarProfile zanzibar = new ZanzibarGame.ZanzibarProfile(players);
                games.addGame(zanzibar);
            }
            if (variantId.equals("neutron")) {
                NeutronGame.NeutronSetup neutron = new NeutronGame.NeutronSetup(players);
                games.addGame(neutron);
            }
            if (variantId.equals("bagh.bandi")) {
                BaghBandiGame.BaghBandiProfile baghBandi = new BaghBandiGame.BaghBandiProfile(players);
                games.addGame(baghBandi);
            }
            if (variantId.equals("nain.jaune")) {
                NainJaune.NainJauneInfo nainJaune = new NainJaune.NainJauneInfo(players);
                games.addGame(nainJaune);
            }
            if (variantId.equals("barbu")) {
                BarbuGame.BarbuProfile barbu = new BarbuGame.BarbuProfile(players);
                games.addGame(barbu);
            }
            if (variantId.equals("crazy.eights")) {
                CrazyEights.CrazyEightsProfile crazyEights = new CrazyEights.CrazyEightsProfile(players);
                games.addGame(crazyEights);
            }
            if (variantId.equals("carrom")) {
                CarromGame.CarromInfo carrom = new CarromGame.CarromInfo(players);
                games.addGame(carrom);
            }
            if (variantId.equals("kings.corner")) {
                KingsCornerGame.KingsCornerInfo kingsCorner = new KingsCornerGame.KingsCornerInfo(players);
                games.addGame(kingsCorner);
            }
            if (variantId.equals("alquerque")) {
                Alquerque.AlquerqueSettings alquerque = new Alquerque.AlquerqueSettings(players);
                games.addGame(alquerque);
            }
            if (variantId.equals("ludo")) {
                LudoLogic.LudoSetup ludo = new LudoLogic.LudoSetup(players, bundle);
                games.addGame(ludo);
            }
        }
    }

    /**
     * Loads the preferences and the history of the given game.
     */
    public final void loadGame(Preset<?> game) {
        // Settings come from preferences named gameId.name; with gameId "bgl" and a game named
        // "chess" that is bgl.chess, and its history below is bgl.chess.history.
        game.loadPrefs(com.badlogic.gdx.Gdx.app.getPreferences(gameId + "." + game.name));

        com.badlogic.gdx.Preferences fGame = com.badlogic.gdx.Gdx.app.getPreferences(gameId + "." + game.name + ".history");
        // The empty prefix matches the one saveState passes to save. The game's manager
        // must already be set, since it is not checked for null here.
        game.manager.load(fGame, "", players);
    }

    /**
     * Saves the players, then the preferences and the history of each game.
     */
    public final void saveState() {
        // Same preferences the constructor read the players from.
        com.badlogic.gdx.Preferences fPlayers = com.badlogic.gdx.Gdx.app.getPreferences(this.gameId);

        // Players
        String ids = "";
        // Writes one key group per kept player and builds the ids list along the way.
        for (PlayerProfile player : players.profiles) {
            // A player is kept if it is an avatar or active; an inactive non-avatar player is left
            // out of the list and none of its keys are written.
            if (!player.isAvatar() && !player.active) {
                continue;
            }
            // Ids are joined by semicolons with no leading separator, e.g. two kept players a and
            // b give "a;b"; with none kept the list is empty.
            ids = ids + (ids.isEmpty() ? "" : ";") + player.id;
            // Each field key starts with player.<id>., e.g. player.a.name.
            String prefix = "player." + player.id + ".";
            fPlayers.putString(prefix + "name", player.name);
            fPlayers.putBoolean(prefix + "online", player.active);
            fPlayers.putString(prefix + "icon", player.iconPath);
            fPlayers.putString(prefix + "type", player.type.name());
            fPlayers.putString(prefix + "pref.color.1", player.primaryColor.toString());
            fPlayers.putString(prefix + "pref.color.2", player.secondaryColor.toString());
        }
        // Written after the loop, so the list names exactly the players whose keys were just
        // written.
        fPlayers.putString("players", ids);
        // Players are flushed before any game is written.
        fPlayers.flush();

        // Each game
        for (int m = 0, mn = games.games.size; m < mn; m++) {
            // These names match the ones loadGame reads, so a saved game loads back from the same
            // two preferences.
            com.badlogic.gdx.Preferences fPrefs = com.badlogic.gdx.Gdx.app.getPreferences(gameId + "." + games.games.get(m).name);
            com.badlogic.gdx.Preferences fGame = com.badlogic.gdx.Gdx.app.getPreferences(gameId + "." + games.games.get(m).name + ".history");

            Preset game = games.games.get(m);
            // A game without settings writes none, though its settings preferences are still
            // flushed below; settings keys are prefixed with the game name and .prefs., e.g.
            // chess.prefs.
            if (game.prefs != null)
                game.prefs.exportWithPrefix(game.name + ".prefs.", fPrefs);

            // Every game's manager is written here, so each must be set before saveState.
            games.games.get(m).manager.save(fGame, "", players);

            // Both preferences are flushed per game, so games already flushed stay stored if a
            // later game throws.
            fPrefs.flush();
            fGame.flush();
        }

    }

    /**
     * Access the pool of games.
     */
    public final GamePack getGames() {
        return games;
    }

    /**
     * Find game by name
     */
    public final Preset<?> getGame(String name) {
        // Lookup is by the game's name, the same name used in its preference names.
        return games.findGameByName(name);
    }

    /**
     * Access the shared player pool.
     */
    public final PlayerRegistry getPlayers() {
        return players;
    }

    /**
     * Access a localizable resource bundle.
     */
    public final I18NBundle getBundle() {
        return bundle;
    }

    /**
     * Removes the given player from the history and leaderboards of every game, then from the
     * player pool. The guest player may not be removed from the pool.
     */
    public final void removePlayer(UUID playerId) {
        // Every game is visited; one without a manager skips the history step but still has its
        // leaderboards cleaned.
        for (int m = 0, mn = games.games.size; m < mn; m++) {
            Preset game = games.games.get(m);
            if (game.manager != null) {
                // Drops the player's entries from the game's history.
                game.manager.removePlayer(playerId);
                // Called only after the removal, to drop entries left without a kept player.
                game.manager.compact(players);
            }
            for (int s = 0, sn = game.tiles.size; s < sn; s++) {
                // Every tile is cast to Leaderboard, so a tile of any other type throws
                // ClassCastException.
                Leaderboard board = (Leaderboard) game.tiles.get(s);
                // indexOf with false compares by equals rather than identity and finds only the
                // first entry for the player.
                int index = board.playerIds.indexOf(playerId, false);
                if (index != -1) {
                    // playerIds and scores are parallel lists; removing the same index from both
                    // keeps each score with its player, e.g. ids [a, b, c] with scores [5, 7, 9]
                    // lose b and 7 together.
                    board.playerIds.removeIndex(index);
                    board.scores.removeIndex(index);
                    // Set only when an entry was removed, so untouched boards stay unmarked.
                    board.dirty = true;
                }
            }
        }
        // The guest check follows the loop, so the guest's history and leaderboard entries are
        // already gone when this throws; only the pool entry stays.
        if (PlayerRegistry.GUEST_ID.equals(playerId)) {
            throw new GdxRuntimeException("Guest player may not be removed");
        }
        // Removes the first profile with a matching id and stops; an id not in the pool leaves it
        // unchanged without error.
        for (int p = 0, pn = players.profiles.size; p < pn; p++) {
            if (players.profiles.get(p).id.equals(playerId)) {
                players.profiles.removeIndex(p);
                return;
            }
        }
    }
}
