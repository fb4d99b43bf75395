package org.welvidex.fpack.widget;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Array;

import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.fpack.GameAssets;

/**
 * Race bar shown over a race game (more players than one board holds, each playing a board of
 * his own): one lane per player with the empty track, the filled part up to the player's
 * progress and his avatar at its end, a crown on the leader, and a tick or a cross once the
 * player has finished or left. The progress comes from the source each frame; without a source
 * every lane stays empty.
 */
public class RaceProgress extends Widget {

    /** Where the race stands, per player index of the race setup. */
    public interface Source {
        /** 0 at the start, 1 at the finish. */
        float getProgress(int player);

        boolean isFinished(int player);

        boolean hasLeft(int player);
    }

    private static final float LANE = 16f, GAP = 2f;

    private final Source source;
    private final TextureRegion empty, full;
    private final Drawable separator, finished, left, crown;
    private final Array<PlayerProfile> players;
    private final Skin skin;

    public RaceProgress(AssetManager assets, Source source, TextureAtlas atlas, String emptyRegion, String fullRegion,
                        Drawable separator, Drawable finished, Drawable left, Drawable crown, Array<PlayerProfile> players) {
        this.source = source;
        this.empty = atlas.findRegion(emptyRegion);
        this.full = atlas.findRegion(fullRegion);
        this.separator = separator;
        this.finished = finished;
        this.left = left;
        this.crown = crown;
        this.players = players;
        this.skin = GameAssets.skin.get(assets);
    }

    private float progressOf(int player) {
        if (source == null)
            return 0;
        return Math.max(0, Math.min(1, source.getProgress(player)));
    }

    /** The player furthest ahead who has not left, or -1 while nobody has moved. */
    private int getLeader() {
        int leader = -1;
        float best = 0;
        for (int i = 0; i < players.size; i++) {
            if (source != null && source.hasLeft(i))
                continue;
            final float p = progressOf(i);
            if (p > best) {
                best = p;
                leader = i;
            }
        }
        return leader;
    }

    @Override
    public float getPrefHeight() {
        return players.size * (LANE + GAP);
    }

    @Override
    public float getPrefWidth() {
        return 200;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        validate();
        batch.setColor(getColor().r, getColor().g, getColor().b, getColor().a * parentAlpha);
        final float track = getWidth() - LANE;
        final int leader = getLeader();
        for (int i = 0; i < players.size; i++) {
            final float y = getY() + getHeight() - (i + 1) * (LANE + GAP);
            final float p = progressOf(i);
            batch.draw(empty, getX(), y, track, LANE);
            batch.draw(full, getX(), y, track * p, LANE);
            separator.draw(batch, getX(), y - GAP, getWidth(), 1);
            final float x = getX() + track * p;
            players.get(i).getIcon(skin).draw(batch, x, y, LANE, LANE);
            if (i == leader)
                crown.draw(batch, x, y + LANE * 0.5f, LANE, LANE);
            if (source != null && source.hasLeft(i))
                left.draw(batch, getX() + track, y, LANE, LANE);
            else if (source != null && source.isFinished(i))
                finished.draw(batch, getX() + track, y, LANE, LANE);
        }
        batch.setColor(1, 1, 1, 1);
    }
}
