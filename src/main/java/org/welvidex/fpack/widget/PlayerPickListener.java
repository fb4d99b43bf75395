/*
 * Opens a framed picker panel when clicked, listing one "total" entry and one icon for each
 * profile that is not a guest, not AI and not active. Picking an entry swaps the drawable on the
 * given icon, rebuilds the given table through StatsView.buildPlayerStats, and closes the panel.
 * The nested listeners capture the panel created in this click, so each click builds a new panel.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.widgets.FlowGroup;
import org.welvidex.fpack.GameAssets;
import org.welvidex.dpifont.SnappingLabel;

public final class PlayerPickListener extends ClickListener {

    /**
     * The owning view, the header icon and the stats table that a pick rewrites.
     */
    final StatsView statsView;
    final Image icon;
    final Table table;

    public PlayerPickListener(final StatsView statsView, final Image icon, final Table table) {
        this.statsView = statsView;
        this.icon      = icon;
        this.table     = table;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        // The panel is created fresh on every click; the inner listeners hold this instance so
        // they can hide it.
        final FramedPanel frame = new FramedPanel(statsView.context.skin, statsView.context.bundle.get("stats.select.player"), statsView.context.skin.getDrawable("dark-gray"), statsView.context.skin2);
        FlowGroup group = new FlowGroup();
        Group group2 = new Group();
        Image icon2 = new Image(new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(new com.badlogic.gdx.graphics.g2d.TextureRegion(GameAssets.appIconTexture.get(statsView.context.file))), Scaling.fit);
        icon2.setSize(64, 64);
        // The total entry shows the app icon with the total label laid over it, in a 64 by 64
        // group.
        group2.addActor(new WidgetFactory.SelectableGroup(statsView.context.file, icon2));
        SnappingLabel text2 = new SnappingLabel(statsView.context.bundle.get("stats.total"), statsView.context.skin, "default-gray-back");
        text2.setAlignment(Align.bottom);
        text2.setTouchable(Touchable.disabled);
        text2.setSize(60, text2.getPrefHeight());
        group2.addActor(text2);
        group2.setSize(64, 64);
        group.addActor(group2);
        group2.addListener(new ClickListener() {
            @Override
            public final void clicked(InputEvent event, float x, float y) {
                statsView.context.transition.playClick();
                icon.setDrawable(new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(new com.badlogic.gdx.graphics.g2d.TextureRegion(GameAssets.appIconTexture.get(statsView.context.file))));
                // A null player makes buildPlayerStats sum every game over all players instead of
                // one profile.
                statsView.buildPlayerStats(table, null, icon);
                frame.hidePromotion();
            }
        });
        int count = 0;
        for(final PlayerProfile player : statsView.context.gameState.getPlayers().getProfiles()) {
            // Only these profiles are counted in count, so the total entry alone never opens the
            // panel.
            if(!player.isGuest() && !player.isAi() && !player.isActive()) {
                final ProfileIcon item = new ProfileIcon(statsView.context.file, statsView.context.bundle, 64, player, false);
                item.addListener(new ClickListener() {
                    @Override
                    public final void clicked(InputEvent event, float x, float y) {
                        statsView.context.transition.playClick();
                        PlayerProfile selectedPlayer = item.player;
                        icon.setDrawable(selectedPlayer.getIcon());
                        statsView.buildPlayerStats(table, selectedPlayer, icon);
                        frame.hidePromotion();
                    }
                });
                group.addActor(item);
                ++count;
            }
        }
        // The width allows 65 per entry, including the total entry, capped at 460. Three players
        // give 4 × 65 = 260, and seven give 520, which is capped to 460.
        frame.content.add(group).prefWidth(Math.min(460, (count + 1) * 65));
        // With no eligible profile the panel is built but never shown, so the click has no visible
        // effect.
        if(count > 0)
            frame.showOnStage(statsView.getStage());
    }
}
