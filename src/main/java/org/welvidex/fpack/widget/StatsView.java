/*
 * Shows statistics in a paged dialog. It holds a per-game table of time, plays and wins for one
 * player or all, leaderboard pages, and a dice page with a spinning die and a face-frequency
 * chart. Static helpers draw Elo history and win-rate charts into tables that callers supply.
 * buildPlayerStats gathers one Row per game, sorts them and hands them to buildStatsTable. Each
 * asset the instance loads with loadBlocking is recorded in disposables2, and dispose unloads them
 * after the base class is disposed.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;

import java.util.Comparator;
import java.util.UUID;

import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.widgets.CurlActor;
import org.welvidex.backgammon.widgets.DiceSkin;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.dpifont.SnappingLabel;
import org.welvidex.leaderboard.Leaderboard;
import org.welvidex.leaderboard.signin.LeaderboardService;

public final class StatsView extends PagedDialog {

    public final FPackGame2        context;
    /**
     * Asset descriptors loaded by this view, unloaded in dispose. Every rebuild of the player
     * table appends its game icons again.
     */
    public final Array<AssetDescriptor<?>> disposables2 = new Array<AssetDescriptor<?>>();

    public StatsView(FPackGame2 context) {
        super(context.skin2, context.file, context.transition, context.bundle, context.gameData, WidgetFactory.createTitledIconButton(context.file, context.bundle, "icon-ok", "done"), null);
        this.context = context;
    }

    @Override
    public final void dispose() {
        super.dispose();
        // Each recorded descriptor is unloaded through the same file context it was loaded with.
        for(AssetDescriptor<?> ad : this.disposables2) {
            ad.unload(context.file);
        }
    }

    @Override
    protected final void flipPage(boolean forward) {
        // "Done" closes the dialog, as in the base class.
        super.flipPage(forward);
    }

    public final void buildPlayerStats(Table table, PlayerProfile selectedPlayer, Image icon) {
        // Clearing the table first makes a rebuild replace the previous rows instead of adding
        // below them.
        table.reset();
        Array<Row> statsRows = new Array<Row>();
        int tTimeSpent = 0;
        int tPlayCount = 0;
        int tWinCount = 0;
        for(Preset preset : context.gameState.getGames().games) {
            Row row = new Row();
            AssetDescriptor<com.badlogic.gdx.graphics.Texture> iconAsset = GameAssets.loadIconFor(preset);
            // The load blocks so that get on the next lines returns a ready texture.
            iconAsset.loadBlocking(context.file);
            StatsView.this.disposables2.add(iconAsset);
            row.icon = new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(new com.badlogic.gdx.graphics.g2d.TextureRegion(iconAsset.get(context.file)));
            row.name = context.gameState.getBundle().get(preset.name);
            // A null player selects the totals across all players. Otherwise each figure is
            // filtered by the player's id.
            row.timeSpent = selectedPlayer == null ?
                        preset.getManager().getTotalScore() :
                        preset.getManager().getScoreFor(selectedPlayer.getId());
            row.playCount = selectedPlayer == null ?
                        preset.getManager().countGames() :
                        preset.getManager().countGamesWith(selectedPlayer.getId());
            // The totals case counts wins through countActiveWins with the player list, not
            // through a plain win count.
            row.winCount = selectedPlayer == null ?
                        preset.getManager().countActiveWins(context.gameState.getPlayers()) :
                        preset.getManager().countWins(selectedPlayer.getId());
            statsRows.add(row);
            tTimeSpent += row.timeSpent;
            tPlayCount += row.playCount;
            tWinCount += row.winCount;
        }
        // Rows are ordered by Row.compareTo before they are laid out, and the column sums are
        // unaffected by the order.
        statsRows.sort();
        buildStatsTable(table, statsRows, icon, "game.name", tTimeSpent, tPlayCount, tWinCount);
    }

    /**
     * Sorts descending by time spent, then by play count, then by win count, and finally by name
     * in reverse order. Rows with times 120 and 90 put 120 first. Equal times with 5 and 3 plays
     * put 5 first.
     */
    public static final class Row implements Comparable {
        public Drawable icon;
        public String name;
        public float  timeSpent;
        public int    playCount;
        public int    winCount;

        @Override
        public final int compareTo(Object other) {
            Row o = (Row) other;
            if(timeSpent < o.timeSpent) {
                return 1;
            }
            if(timeSpent > o.timeSpent) {
                return -1;
            }
            if(playCount != o.playCount) return o.playCount - playCount;
            if(winCount != o.winCount) return o.winCount - winCount;
            return o.name.compareTo(name);
        }
    }

    /**
     * Lays out six columns: icon, name, total time, average time, play count and win count. There
     * is a header row that carries the caller's icon, one row per game, a yellow totals row, and a
     * note spanning all six columns. It only appends, so callers clear the table first, as
     * buildPlayerStats does.
     */
    public final void buildStatsTable(Table table, Array<Row> statsRows, Image icon, String columnTitle, float tTimeSpent, int tPlayCount, int tWinCount) {
        table.add(icon).padLeft(0).size(32).left();
        ((Label) table.add(new SnappingLabel(context.bundle.get(columnTitle), table.getSkin().get("default-15", Label.LabelStyle.class))).pad(5).getActor()).setAlignment(Align.center);
        ((Label) table.add(new SnappingLabel(context.bundle.get("time.spent"), table.getSkin().get("default-15", Label.LabelStyle.class))).pad(5).getActor()).setAlignment(Align.center);
        ((Label) table.add(new SnappingLabel(context.bundle.get("time.average"), table.getSkin().get("default-15", Label.LabelStyle.class))).pad(5).getActor()).setAlignment(Align.center);
        ((Label) table.add(new SnappingLabel(context.bundle.get("play.count"), table.getSkin().get("default-15", Label.LabelStyle.class))).pad(5).getActor()).setAlignment(Align.center);
        ((Label) table.add(new SnappingLabel(context.bundle.get("win.count"), table.getSkin().get("default-15", Label.LabelStyle.class))).pad(5).getActor()).setAlignment(Align.center);
        table.row();
        for(Row row : statsRows) {
            SnappingLabel label4;
            Image image = new Image(row.icon, Scaling.fit);
            table.add(image).size(24);
            table.add(new SnappingLabel(row.name, table.getSkin().get("default-15", Label.LabelStyle.class))).left();
            label4 = new SnappingLabel(formatTotalTime(row.timeSpent, row.playCount), table.getSkin().get("default-15", Label.LabelStyle.class));
            table.add(label4).center();
            label4 = new SnappingLabel(formatAverageTime(row.timeSpent, row.playCount), table.getSkin().get("default-15", Label.LabelStyle.class));
            table.add(label4).center();
            // A game never played shows "-" for both counts, even though its win count is a
            // number.
            label4 = new SnappingLabel(row.playCount == 0 ? "-" : context.bundle.format("format", row.playCount), table.getSkin().get("default-15", Label.LabelStyle.class));
            table.add(label4).center();
            label4 = new SnappingLabel(row.playCount == 0 ? "-" : context.bundle.format("format", row.winCount), table.getSkin().get("default-15", Label.LabelStyle.class));
            table.add(label4).center();
            table.row();
        }
        SnappingLabel label5;
        // An empty cell keeps the totals label under the name column.
        table.add();
        label5 = new SnappingLabel(context.bundle.get("stats.total"), table.getSkin().get("default-15-yellow", Label.LabelStyle.class));
        table.add(label5).left();
        label5 = new SnappingLabel(formatTotalTime(tTimeSpent, tPlayCount), table.getSkin().get("default-15-yellow", Label.LabelStyle.class));
        table.add(label5).center();
        label5 = new SnappingLabel(formatAverageTime(tTimeSpent, tPlayCount), table.getSkin().get("default-15-yellow", Label.LabelStyle.class));
        table.add(label5).center();
        label5 = new SnappingLabel(tPlayCount == 0 ? "-" : context.bundle.format("format", tPlayCount), table.getSkin().get("default-15-yellow", Label.LabelStyle.class));
        table.add(label5).center();
        label5 = new SnappingLabel(tPlayCount == 0 ? "-" : context.bundle.format("format", tWinCount), table.getSkin().get("default-15-yellow", Label.LabelStyle.class));
        table.add(label5).center();
        table.row();
        Label info = new SnappingLabel(context.bundle.get("stats.ongoing.note"), table.getSkin().get("small-11", Label.LabelStyle.class));
        // The colspan of 6 matches the six columns above, so the note spans the whole table.
        table.add(info).colspan(6).center();
    }

    /**
     * Adds a leaderboard page keyed by leaderboard.toString(). The online part is enabled only
     * when the service exists, reports this board as available, and is either logged in or
     * available. A board with no ids and nothing online adds no page at all.
     */
    public final void populateLeaderboard(final Leaderboard leaderboard) {
        final LeaderboardService s = context.ui;
        final boolean enabled = s != null && s.isLeaderboardAvailable(leaderboard) && (s.isLoggedIn() || s.isAvailable());

        if(leaderboard.getPlayerIds().size == 0 && !enabled) {
            return;
        }
        addPage(leaderboard.toString(), true);

        Label label2 = getLabel(leaderboard.toString());
        label2.setText(context.bundle.get("stats.leaderboard") + context.gameState.getBundle().get(leaderboard.key));
        Table table2 = getPageContent(leaderboard.toString());
        table2.defaults().pad(2);
        boolean atLeastOne = false;
        Array<UUID> playerIds = leaderboard.getPlayerIds();
        // Players sharing a score share a rank
        for(int i = 0, lastScore = -1, rank = 0, score, size = playerIds.size; i < size; i++) {
            UUID playerId = playerIds.get(i);
            PlayerProfile profile = context.gameState.getPlayers().findProfile(playerId);
            if(profile != null) {
                score = leaderboard.scoreOf(playerId);
                if(score != lastScore) {
                    rank++;
                    // %2d pads the rank to two characters so one-digit and two-digit ranks line
                    // up.
                    table2.add(new SnappingLabel(String.format("%2d", rank), table2.getSkin())).center().left().padRight(8);
                    lastScore = score;
                } else {
                    // A tied score gets an empty cell so the icon stays in the second column.
                    table2.add();
                }
                Image image = new Image(profile.getIcon(context.skin), Scaling.fit);
                table2.add(image).size(32);
                table2.add(new SnappingLabel(profile.getName(), table2.getSkin())).expandX().left();
                table2.add(new SnappingLabel(leaderboard.formatScore(score), table2.getSkin()));
                table2.row();
                atLeastOne = true;
            }
        }
        if(enabled) {
            // The separator and the button row span 4 columns: rank, icon, name and score.
            table2.add(new Image(context.skin.getDrawable("white"))).colspan(4).fill().height(1).expandX().row();
            Table gctable = new Table();
            gctable.add(WidgetFactory.createIconButton(context.file, "winner-cup"));
            SnappingLabel gctext = new SnappingLabel(context.bundle.get("gplus.open.leaderboard"), context.skin);
            gctable.add(gctext).padLeft(5).expand().fill().row();
            gctable.addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    context.transition.playClick();
                    // Cancelling and stopping the event keeps the click from reaching other
                    // listeners once the online board opens.
                    event.cancel();
                    event.stop();
                    context.ui.showLeaderboard(leaderboard);
                }
            });
            table2.add(gctable).colspan(4).expandX().center().pad(5);
        } else if(!atLeastOne) {
            //Remove this empty page
            hide(getPage(leaderboard.toString()));
        }
    }

    /**
     * Builds the dice page only when at least one roll has been recorded. Its assets are loaded
     * blocking and recorded in disposables2 for dispose.
     */
    public final void isFirstPage() {
        // Add dice page
        if(context.gameData.getDiceRollCount() != 0) {
            GameAssets.dice6Model.loadBlocking(context.file);
            GameAssets.diceTexture.loadBlocking(context.file);
            disposables2.add(GameAssets.dice6Model);
            disposables2.add(GameAssets.diceTexture);
            getLabel("stats.dice.1").setText(context.bundle.get("stats.dice.title.1"));
            Table table2 = getPageContent("stats.dice.1");
            DiceSkin ds = context.music.skins[context.gameData.diceFace[1]];
            CurlActor ca = ds.createSkinShader();
            // MathUtils.random(int) includes both ends, so the starting axis is one of 0 to sides
            // − 1.
            ca.setAxis(MathUtils.random(ds.sides - 1));
            ca.initCamera();
            // The action returns false and so never finishes. It turns the die by 90 degrees per
            // second of delta for as long as the actor lives.
            ca.addAction(new Action() {
                @Override
                public boolean act(float delta) {
                    ((CurlActor) getActor()).rotate(90 * delta);
                    return false;
                }
            });
            table2.add(ca).pad(10, 10, 0, 10);
            ChartWidget chart = new ChartWidget(context.skin.getRegion("white"),
                        new float[] {1, 2, 3, 4, 5, 6}, new float[] {
                            context.gameData.getDiceRatio(1),
                            context.gameData.getDiceRatio(2),
                            context.gameData.getDiceRatio(3),
                            context.gameData.getDiceRatio(4),
                            context.gameData.getDiceRatio(5),
                            context.gameData.getDiceRatio(6)
                        });
            chart.stepMode = true;
            chart.resetRange();
            chart.updateValueRange();
            // The upper bound is at least 1.1 / sides, so the guide at 1 / sides stays inside the
            // chart even when every ratio is lower. For six sides that floor is about 0.183.
            chart.setRange(0,Math.max(1.1f / ds.sides, chart.valueMax));
            // The white guide marks the 1 / sides frequency that each face is compared against.
            // The gray guides mark zero and the highest value.
            chart.addGuide(1 / (float) ds.sides, ds.sides, 1 / (float) ds.sides, Color.WHITE);
            chart.addGuide(0f, ds.sides, 0, Color.GRAY);
            chart.addGuide(chart.valueMax, Color.GRAY);
            Stack stack = new Stack();
            stack.add(chart);
            Table table3 = new Table(context.skin);
            for(int i = 1; i <= 6; i++) {
                Label label = new SnappingLabel(Integer.toString(i), context.skin);
                label.setAlignment(Align.center);
                table3.add(label).expand().fill();
            }
            table2.add(stack).prefHeight(100).pad(10, 10, 0, 10).expand().fill().row();
            // Empty cells fill the column taken by the die, so the face numbers and the roll total
            // line up under the chart.
            table2.add();
            table2.add(table3).pad(0, 10, 0, 10).center().fill().row();
            table2.add();
            table2.add(new SnappingLabel(context.bundle.format("stats.dice.total", context.gameData.getDiceRollCount()), table2.getSkin())).center().expand();
        }
    }

    /**
     * Returns "-" when nothing was played. Otherwise it truncates the seconds and splits them into
     * hours, minutes and seconds. 3725 gives 01:02:05. Hours are not wrapped, so 360000 seconds
     * shows as 100:00:00.
     */
    private static String formatTotalTime(float myLong, int playCount) {
        if(playCount <= 0) return "-";
        long nLong = (long) myLong;
        long hour = (nLong / 3600);
        long min = (nLong - (hour * 3600)) / 60;
        long sec = nLong - (hour * 3600) - (min * 60);
        return String.format("%02d:%02d:%02d", hour, min, sec);
    }

    /**
     * Divides the total by the play count and truncates to whole seconds before formatting. 7200
     * over 3 plays gives 2400, shown as 00:40:00.
     */
    private static String formatAverageTime(float myLong, int playCount) {
        if(playCount <= 0) return "-";
        int nLong = (int) (myLong / playCount);
        int hour = (nLong / 3600);
        int min = (nLong - (hour * 3600)) / 60;
        int sec = nLong - (hour * 3600) - (min * 60);
        return String.format("%02d:%02d:%02d", hour, min, sec);
    }

    /**
     * Draws one filled Elo line per player with games and a non-guest profile, all stacked in one
     * shared value range, with a legend sorted by the latest rating. It returns false and adds
     * only a no-data label when nothing can be charted. playerColor is indexed by rating index,
     * not by legend position.
     */
    public static boolean populateEloChart(final FPackGame2 context, Table table, final Preset<?> preset) {
        final Color[] colorSet = new Color[] {
                new Color(1f, 0f, 0f, 0.8f),
                new Color(0f, 1f, 1f, 0.8f),
                new Color(0f, 1f, 0f, 0.8f),
                new Color(1f, 1f, 0f, 0.8f),
                new Color(1f, 0f, 1f, 0.8f),
                new Color(0f, 0f, 1f, 0.8f),
                new Color(1f, 1f, 1f, 0.8f),
                new Color(0.5f, 0f, 0f, 0.8f),
                new Color(0f, 0f, 0.5f, 0.8f),
                new Color(0f, 0.5f, 0f, 0.8f),
                new Color(0.5f, 0.5f, 0f, 0.8f),
                new Color(0f, 0.5f, 0.5f, 0.8f),
                new Color(0.5f, 0f, 0.5f, 0.8f),
                new Color(0.5f, 0.5f, 0.5f, 0.8f),
                new Color(1f, 0f, 0f, 0.8f),
                new Color(0f, 0f, 1f, 0.8f),
                new Color(0f, 1f, 0f, 0.8f),
                new Color(1f, 1f, 0f, 0.8f),
                new Color(0f, 1f, 1f, 0.8f),
                new Color(1f, 0f, 1f, 0.8f),
                new Color(0.5f, 0f, 0f, 0.8f),
                new Color(0f, 0f, 0.5f, 0.8f),
                new Color(0f, 0.5f, 0f, 0.8f),
                new Color(0.5f, 0.5f, 0f, 0.8f),
                new Color(0f, 0.5f, 0.5f, 0.8f),
                new Color(0.5f, 0f, 0.5f, 0.8f)
        };
        final Array<PlayerProfile> players = new Array<PlayerProfile>();
        Table table2 = new Table(context.skin);
        final float[][] elo_histo = preset.getManager().computeRatings();
        final Color[] playerColor = new Color[elo_histo.length];
        Stack stack = new Stack();
        float valMin = Float.MAX_VALUE;
        float valMax = -Float.MAX_VALUE;
        int count = 0;
        for(int i = 0; i < elo_histo.length; i++) {
            UUID playerId = preset.getManager().getPlayer(i);
            if(preset.getManager().countGamesWith(playerId) == 0) continue;
            PlayerProfile profile = context.gameState.getPlayers().findProfile(playerId);
            if(profile == null || profile.isGuest()) continue;
            float[] elo_set;
            // Only the last 256 values are charted
            if(elo_histo[i].length > 256) {
                elo_set = new float[256];
                for(int k = 0; k < elo_set.length; k++) {
                    // For a history of length 300 this copies indices 44 to 299.
                    elo_set[k] = elo_histo[i][elo_histo[i].length - 256 + k];
                }
            } else {
                elo_set = elo_histo[i];
            }
            float[] range = new float[elo_set.length];
            for(int k = 0; k < range.length; k++) {
                range[k] = k;
            }
            // Colors follow the palette in the order players are kept, not by rating index.
            Color color = colorSet[count++];
            ChartWidget chart = new ChartWidget(context.skin.getRegion("white"), range, elo_set);
            chart.filled = true;
            chart.lineWidth = 3;
            chart.updateRange();
            chart.updateValueRange();
            // Tracks the lowest and highest values across every kept series so all charts can
            // share one vertical range.
            if(chart.valueMin < valMin) valMin = chart.valueMin;
            if(chart.valueMax > valMax) valMax = chart.valueMax;
            chart.colorMap = color;
            stack.add(chart);
            players.add(profile);
            playerColor[i] = color;
        }
        // A flat range is widened by 5 each way. All values at 1500 give 1495 to 1505.
        if(valMin == valMax) {
            valMin -= 5;
            valMax += 5;
        }
        // The top bound is one above the highest value. It is also the upper limit for the guides.
        final float yrange = valMax + 1;
        for(int i = 0; i < stack.getChildren().size; i++) {
            ChartWidget cw = (ChartWidget) stack.getChildren().get(i);
            cw.setRange(valMin, yrange);
        }
        // Sort by latest ELO, highest first
        players.sort(new Comparator<PlayerProfile>() {
            @Override
            public int compare(PlayerProfile p1, PlayerProfile p2) {
                int idx1 = preset.getManager().findPlayer(p1.getId()) - 1;
                int idx2 = preset.getManager().findPlayer(p2.getId()) - 1;
                if(idx1 < 0 || idx2 < 0) return 0;
                float st1 = elo_histo[idx1][elo_histo[idx1].length - 1];
                float st2 = elo_histo[idx2][elo_histo[idx2].length - 1];
                if(st1 < st2) return 1;
                else if(st1 > st2) return -1;
                return 0;
            }
        });
        for(int i = 0; i < players.size; i++) {
            PlayerProfile p = players.get(i);
            final int idx = preset.getManager().findPlayer(p.getId()) - 1;

            final Image image = new Image(context.skin.getDrawable("white"));
            image.setColor(playerColor[idx]);
            table2.add(image).prefWidth(30).prefHeight(10).center().pad(5);
            Label label = new SnappingLabel(p.getName(), context.skin);
            table2.add(label).center().left();
            label = new SnappingLabel(Integer.toString((int) elo_histo[idx][elo_histo[idx].length - 1]), context.skin);
            table2.add(label).padLeft(10).right().left().row();
        }
        // The legend table is filled before this check, but in the no-data case it is never added
        // to the given table.
        if(stack.getChildren().size == 0 || elo_histo[0].length < 2) {
            Label label = new SnappingLabel(context.bundle.get("stats.elo.nodata"), context.skin);
            label.setAlignment(Align.center);
            table.add(label).expand().fill();
            return false;
        } else {
            Color cguide = new Color(1, 1, 1, 0.6f);
            Color sguide = new Color(1, 1, 1, 0.1f);
            ChartWidget chart = (ChartWidget) stack.getChildren().first();
            // ELO scale
            final int step = (int) ((yrange - valMin) / 20);
            final int step2 = Math.max(1, step * 5 / 5);
            int elo0 = 1500;
            // The walk down starts at 1500 so that guides stay aligned to 1500 whatever the range
            // is. With the numbers above it stops at 1400.
            while(elo0 > valMin) {
                elo0 -= step2;
            }
            int elo = elo0;
            while(elo < yrange) {
                if(elo >= valMin) {
                    // Every fifth guide counted from 1500 is drawn stronger
                    boolean strong = elo == (elo - 1500) / (step2 * 5) * (step2 * 5) + 1500;
                    // Guides are added only to the first chart in the stack, and they span that
                    // chart's x range.
                    chart.addGuide(chart.rangeMin, elo, chart.rangeMax, elo, strong ? cguide : sguide, true);
                }
                elo += step2;
            }
            table.add(stack).minWidth(100).prefHeight(100).pad(10).expand().fill();
            table.add(table2).pad(10).expandY().center();
            return true;
        }
    }

    /**
     * Charts three running placement rates over the games of one player or of all players. Beside
     * them is a legend of each series' share, and a no-data label appears when there are no games.
     */
    public static void populateWinRate(final FPackGame2 context, final Table table, final Preset<?> preset, PlayerProfile player) {
        int arraySize = player == null ? preset.getManager().countGames() : preset.getManager().countGamesWith(player.getId());
        if(arraySize <= 0) {
            Label label = new SnappingLabel(context.bundle.get("stats.win.rate.nodata"), context.skin);
            label.setAlignment(Align.center);
            table.add(label).prefHeight(100).pad(10).expand().fill();
            return;
        }
        // A single result is drawn as a two-point line
        final int rangeSize = arraySize == 1 ? 2 : arraySize;
        final int[] results = new int[arraySize];
        final Stack stack = new Stack();
        // The stack and legend are placed in the table before they are filled.
        table.add(stack).minWidth(100).prefHeight(100).pad(10).expand().fill();
        final Table table2 = new Table(context.skin);
        table.add(table2).pad(10).expandY().center();
        final float[] wins = new float[3];
        Color[] wr_color = {new Color(0.0f, 1.0f, 0.5f, 1.0f), new Color(1, 1, 1, 1), new Color(1.0f, 0.5f, 0.5f, 1.0f)};
        float sum = 0f;
        for(int wi = 0; wi < wr_color.length; wi++) {
            if(player == null) {
                // results holds one entry per game for placement wi and is refilled for each of
                // the three series.
                preset.getManager().countPlacements(wi, results);
            } else {
                preset.getManager().countPlacementsFor(wi, results, player.getId());
            }
            float y[] = new float[rangeSize];
            float x[] = new float[rangeSize];
            int wcount = 0;
            for(int i = 0; i < results.length; i++) {
                wcount += results[i];
                x[i] = i;
                // y is the running mean. Results 1, 0, 1 give 1, 0.5 and about 0.667.
                y[i] = wcount / (float) (i + 1);
            }
            if(rangeSize != arraySize) {
                // With one game only x[0] and y[0] are filled, so the second point copies them.
                x[1] = x[0];
                y[1] = y[0];
            }
            ChartWidget chart = new ChartWidget(context.skin.getRegion("white"), x, y);
            chart.updateRange();
            // The vertical range is fixed from 0 to 1 because every point is a fraction of games.
            chart.setRange(0f, 1f);
            chart.colorMap = wr_color[wi];
            stack.add(chart);
            // Each share is this series' final value minus the previous series' final value.
            // Finals of 0.4, 0.7 and 1.0 show 40%, 30% and 30%.
            wins[wi] = y[y.length - 1] - sum;
            sum = y[y.length - 1];
        }
        for(int wi = wins.length - 1; wi >= 0; wi--) {
            // Shares under 0.1% are left out, and the legend lists the series from last to first.
            if(wins[wi] < 0.001f) continue;
            final Image image = new Image(context.skin.getDrawable("white"));
            image.setColor(wr_color[wi]);
            table2.add(image).prefWidth(30).prefHeight(10).center().pad(5);
            Label label = new SnappingLabel(context.bundle.format("format.percent", Math.round(wins[wi] * 100)), context.skin);
            table2.add(label).center().right();
            Label letter = new SnappingLabel(context.bundle.get("stats.win.ratio.legend." + wi), context.skin);
            table2.add(letter).padLeft(10).center().left().row();
        }
        // Reverse the draw order so the first series ends up on top
        stack.getChildren().reverse();
    }
}
