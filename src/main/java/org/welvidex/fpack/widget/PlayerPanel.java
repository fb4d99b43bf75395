package org.welvidex.fpack.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.dpifont.SnappingLabel;
import org.welvidex.fpack.FPackGame2;

/**
 * Strip of player rows laid over the top of a game view: per player an avatar, a turn marker, a
 * text (name and score, clock or whatever the game writes) and a bar in the player's colour. The
 * markers follow the players the host lets play, and frames are asked for while it waits on them.
 * As a slot listener it writes the slot's label next to the player's name.
 */
public class PlayerPanel extends Table implements SlotGroup.SlotListener {

    private final BorderHost<?, ?> host;
    private final Array<SnappingLabel> texts = new Array<>();
    private final Array<Image> markers = new Array<>();
    private final Array<Image> bars = new Array<>();
    private boolean markersShown = true;

    public PlayerPanel(FPackGame2 context, BorderHost<?, ?> host) {
        super(context.skin);
        this.host = host;
        setFillParent(true);
        setTouchable(Touchable.disabled);
        top();
        final GameSetup<?> setup = host.getModel().getConfig();
        for (int i = 0, n = setup.getPlayerCount(); i < n; i++) {
            final PlayerProfile player = setup.getPlayer(i);
            final Table row = new Table(context.skin);
            row.setBackground(context.skin.getDrawable("dark-gray"));
            final Image marker = new Image(context.skin.getDrawable("dot"), Scaling.fit);
            final Image icon = new Image(player.getIcon(context.skin), Scaling.fit);
            final SnappingLabel text = new SnappingLabel(player.getName(), context.skin, "default-15");
            text.setEllipsis(true);
            final Image bar = new Image(context.skin.getDrawable("white"));
            bar.setColor(setup.getColor(i));
            row.add(marker).size(12).pad(2);
            row.add(icon).size(32).pad(2);
            row.add(text).expandX().fillX().pad(2).row();
            row.add(bar).colspan(3).fillX().height(3);
            add(row).expandX().fillX().uniformX().pad(2);
            markers.add(marker);
            texts.add(text);
            bars.add(bar);
        }
        ((Group) host).addActor(this);
        // Known before the host's first layout: views that place their board themselves read it then.
        host.getPalette().setPadding(5, new Rectangle(0, 0, 0, getPrefHeight()));
    }

    /** Replaces the whole text of a row. */
    public void setRowText(int row, String text) {
        if (row >= 0 && row < texts.size)
            texts.get(row).setText(text);
    }

    /** Shows the player's name followed by the given text. */
    public void setPlayerText(int player, String text) {
        if (player >= 0 && player < texts.size)
            texts.get(player).setText(host.getModel().getConfig().getPlayer(player).getName() + " - " + text);
    }

    public void hideBars() {
        for (Image bar : bars)
            bar.setVisible(false);
    }

    public void hideMarkers() {
        markersShown = false;
        for (Image marker : markers)
            marker.setVisible(false);
    }

    @Override
    public void onSlotChanged(int slot) {
        setPlayerText(slot, host.getModel().getRules().getSlotLabel(slot));
    }

    /** The rows take the top of the view: the board is fitted below them. */
    @Override
    public void layout() {
        super.layout();
        host.getPalette().setPadding(5, new Rectangle(0, 0, 0, getPrefHeight()));
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (markersShown) {
            final int playing = host.getCount();
            for (int i = 0; i < markers.size; i++)
                markers.get(i).setVisible((playing & (1 << i)) != 0);
        }
        // While the host waits on a computer's (or a remote) seat, frames go on, as the thinking
        // label of the other views asks for them: the search's move is only picked up in a frame.
        if (host.getCount() != 0)
            Gdx.graphics.requestRendering();
    }
}
