/*
 * A paged dialog for choosing the players of a preset, holding a PlayerSelect page, a summary row
 * of the chosen players' icons with "vs" between them, and a seat layout page shown only while the
 * seat model has a flag. Each selection change calls refresh, which rebuilds the summary, passes
 * the new setup to the seat view and adds or drops the seat layout page. When the page flips,
 * buildSetup produces the final setup, from the seat view if flags are set or else from the
 * selector with a default angular spread; flipPage then saves every seat and position into
 * gameData and hands the setup, or null when state is false, to the listener. Layout drops the
 * summary when it no longer fits above the selector.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.UUID;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.dpifont.SnappingLabel;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;

public class PlayerSelectPanel<V extends Preset<V>> extends PagedDialog {

    public final PlayerSelect<V> selector;
    private final FPackGame2 session;
    public final PlayerLayout seatView;
    private final int maxSeats;
    private final V player;
    private final SelectionListener<V> listener;
    private Page seatLayout;
    private Page playerList;

    public interface SelectionListener<V extends Preset<V>> {
        void onSelected(GameSetup<V> setup);
    }

    public PlayerSelectPanel(FPackGame2 game, V player, boolean root, SelectionListener<V> listener) {
        super(
                game.skin2,
                game.file,
                game.transition,
                game.bundle,
                game.gameData,
                PlayerSelectPanel.createPlayButton(game, player),
                WidgetFactory.createTitledIconButton(
                        game.file, game.bundle, root ? "icon-home" : "icon-back",
                        root ? "main.menu" : "cancel")
        );
        this.session = game;
        this.listener = listener;
        this.player = player;
        // Clamped into 1..6, e.g. nbPlayers 0 gives 1 and 9 gives 6.
        maxSeats = MathUtils.clamp(game.gameData.nbPlayers, 1, 6);

        // The atlas is loaded synchronously so findRegion below has data; dispose unloads it with
        // the same file handle.
        GameAssets.phoneAtlas.loadBlocking(game.file);
        seatView = new PlayerLayout(game.skin, new TextureRegionDrawable(GameAssets.phoneAtlas.get(game.file).findRegion("phone")), game.bundle, game.transition, game.gameData);

        // The summary page must exist before the first refresh, which clears and refills it.
        playerList = new Page();
        putPage("player.select.header", playerList);

        selector = new PlayerSelect<V>(game, player);
        selector.addSelectionListener(new PlayerSelect.Listener() {
            // The listener interface is used raw here, hence the suppressed warnings.
            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            public void onSelectionChanged(PlayerSelect ps) {
                refresh();
            }
        });
        getLabel("player.select").setText(game.bundle.get("players"));
        // The cast selects the Drawable overload of setBackground, removing the page's background.
        getPageContent("player.select").setBackground((Drawable) null);
        getPageContent("player.select").add(selector).expand().fill();
        refresh();
    }

    /**
     * Overlays the 64x64 play icon on the player's icon, shifted 24 right and 8 down, with the
     * localized "play" label beneath.
     */
    private static <T extends Preset<T>> Table createPlayButton(FPackGame2 game, T player) {
        Table btn = new Table(GameAssets.skin.get(game.file));
        Group stack = new WidgetFactory.SelectableGroup(game.file);
        Image playerImage = new Image(GameAssets.loadIconFor(player).get(game.file));
        playerImage.setSize(64, 64);
        Image playLabel = new Image(GameAssets.skin.get(game.file).getDrawable("icon-play"));
        playLabel.setSize(64, 64);
        playLabel.setPosition(24, -8);
        stack.addActor(playerImage);
        stack.addActor(playLabel);
        btn.add(stack).size(64).row();
        btn.add(new SnappingLabel(game.bundle.get("play"), btn.getSkin()));
        btn.pack();
        return btn;
    }

    @Override
    public void dispose() {
        super.dispose();
        selector.dispose();
        GameAssets.phoneAtlas.unload(session.file);
    }

    @Override
    public void layout() {
        super.layout();
        Page player = getPage("player.select");
        // Room needed for the selector page, a 10 px gap and the summary row.
        float h = player.getPrefHeight() + 10 + playerList.getPrefHeight();
        validate();
        // contentHeight comes from PagedDialog and bounds how tall the pages can stack.
        boolean fits = h <= contentHeight;
        if (fits && playerList.getParent() == null) {
            // Re-registers the summary, then detaches it and reinserts it in the child list just
            // before the selector page.
            putPage("player.select.header", playerList);
            playerList.remove();
            addActorBefore(player, playerList);
        } else if (!fits && playerList.getParent() != null) {
            // When it no longer fits, the summary is detached; a later layout with enough room
            // brings it back.
            hide(playerList);
        }
    }

    @Override
    public void setParent(Group parent) {
        super.setParent(parent);
        //Keep the seat layout page on top
        if (seatLayout != null) seatLayout.toFront();
    }

    public void refresh() {
        // Returns early while the selector is not yet assigned.
        if (selector == null) return;
        GameSetup<V> setup = selector.createSetup();

        playerList.clearChildren();
        // With one player or none the summary row stays empty.
        if (setup.getPlayerCount() > 1) {

            for (int i = 0; i < setup.getPlayerCount(); i++) {
                //Versus
                if (i > 0)
                    playerList.add(new SnappingLabel("vs", session.skin));

                //Icon + Name
                PlayerProfile par = setup.getPlayer(i);
                Group group = new Group();
                Image icon = new Image(par.getIcon(session.skin), Scaling.fit);
                // Each 64x64 cell has the icon inset by 4 px and the name bar 2 px from the
                // bottom, 60 px wide and ellipsized when too long.
                icon.setPosition(4, 4);
                icon.setSize(60, 60);
                Label name = new SnappingLabel(par.getName(), session.skin, "default-gray-back");
                name.setEllipsis(true);
                name.setAlignment(Align.center);
                name.setPosition(2, 2);
                name.setSize(60, name.getPrefHeight());
                group.addActor(icon);
                group.addActor(name);
                group.setSize(64, 64);
                group.setTouchable(Touchable.enabled);
                playerList.add(group);
            }
        }
        // When more players are chosen than the preset's maxValue, a notice overlays the summary,
        // filling it and aligned to the top.
        if (setup.getPlayerCount() > player.maxValue()) {
            Label lbl = new SnappingLabel(session.bundle.get("race.mode.header.info"), session.skin, "default-brown-back");
            lbl.setAlignment(Align.center);
            Table container = new Table();
            container.setFillParent(true);
            container.add(lbl).expand().fillX().top();
            playerList.addActor(container);
        }

        seatView.setLayout(setup);

        //Switch layout mode ?
        if (seatView.model.hasAnyFlag() && seatLayout == null) {
            // The seat layout page is added the first time a flag appears and dropped once none
            // remain; setParent keeps it in front.
            seatLayout = putPage("seat.layout", seatView);
        } else if (!seatView.model.hasAnyFlag() && seatLayout != null) {
            hide(seatLayout);
            seatLayout = null;
        }
    }

    public final GameSetup<V> buildSetup() {
        // Create / modify setup
        GameSetup<V> setup = (GameSetup<V>) seatView.model.game;
        // With no flags the seat view's setup is ignored and a fresh one is built from the current
        // selection.
        if (!seatView.model.hasAnyFlag()) {

            //Reset player pos to default one
            setup = selector.createSetup();

            setup.rotateSeats(setup.findFirstFreeSeat());

            //Initial positions.
            setup.setPosition(0, 0);
            // Two players sit at 0 and 180; otherwise seat i gets 95 + (i-1)*260/(n-1), so four
            // players get 0, 95, about 181.7 and about 268.3.
            if (setup.getPlayerCount() == 2)
                setup.setPosition(1, 180);
            else //Spread all players
                for (int i = 1; i < setup.getPlayerCount(); i++)
                    setup.setPosition(i, 95 + (i - 1) * 260f / (setup.getPlayerCount() - 1));
        }
        // Normalization runs for both the flagged and the default setup.
        setup.normalizePositions();
        GameSetup<V> prefSetup = player.createPrefRun(setup.getPlayers());
        // The preset's preferred options for these players are merged into the setup's options
        // before applyRun.
        setup.getOptions().put(prefSetup.getOptions().get());
        player.applyRun(setup);
        return setup;
    }

    @Override
    protected final void flipPage(boolean state) {
        super.flipPage(state);
        // The setup is built and saved on both flip directions.
        GameSetup<V> setup = buildSetup();

        int nbai = 0;
        for (int i = 0; i < setup.getPlayerCount(); i++) {
            //Save current player
            PlayerProfile par = setup.getPlayer(i);
            session.gameData.setPlayerSeat(player, i, par);

            //Save spot position in config object
            UUID id;
            if (par.isAi())
                id = PlayerRegistry.AI_IDS[nbai++];
            else
                id = par.getId();
            // Positions are stored under the id's string form, so each human and each AI slot
            // keeps its own spot.
            session.gameData.defaultPositions.put(id.toString(), setup.getPosition(i));
        }

        //Callback with final setup
        if (listener != null) listener.onSelected(state ? setup : null);
    }

}
