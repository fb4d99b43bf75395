package org.welvidex.fpack.widget;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayList;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.fpack.FPackGame2;

/**
 * Player selection before a game: a row of frames with the chosen players, the local avatars
 * (AvatarSelector) and the guest and AI opponents. Tapping an avatar or an opponent seats it,
 * tapping a frame unseats it. Between minValue() and maxValue() players of the preset are seated,
 * at most maxHumans of them avatars, and an avatar only once; the guest and the AIs are seated as linked
 * copies, so they may sit several times.
 */
public class PlayerSelect<V extends Preset<V>> extends Table implements ActorListener, Disposable {

    public interface Listener {
        void onSelectionChanged(PlayerSelect select);
    }

    /** The frames of the seated players, in seat order. */
    public final ArrayList<ProfileIcon> frames = new ArrayList<>();

    private final FPackGame2 game;
    private final V preset;
    private final Table frameRow;
    private final AvatarSelector avatars;
    private final Array<Listener> listeners = new Array<>();
    private int maxHumans;

    public PlayerSelect(FPackGame2 game, V preset) {
        super(game.skin);
        this.game = game;
        this.preset = preset;
        maxHumans = preset.maxValue();

        frameRow = new Table(game.skin);
        frameRow.setBackground(game.skin.getDrawable("dark-gray"));
        add(frameRow).expandX().fillX().minHeight(74).row();

        avatars = new AvatarSelector(this, game);
        add(avatars).expandX().fillX().row();

        final Table opponents = new Table(game.skin);
        final PlayerRegistry registry = game.gameState.getPlayers();
        opponents.add(createOpponent(registry.getGuest())).pad(5);
        if (preset.hasSheets()) {
            for (PlayerProfile ai : preset.sheets)
                opponents.add(createOpponent(ai)).pad(5);
        } else {
            for (UUID id : PlayerRegistry.AI_IDS)
                opponents.add(createOpponent(registry.findProfile(id))).pad(5);
        }
        add(opponents).expandX().row();

        // The seats saved by the last selection come back; without any, the preset's first run.
        for (int i = 0; i < preset.maxValue() && i < 8; i++) {
            final UUID id = game.gameData.getDefaultSeat(preset, i);
            final PlayerProfile profile = id == null ? null : registry.findProfile(id);
            if (profile == null)
                break;
            if (profile.isAvatar() && isSeated(profile))
                continue;
            seat(profile.isAvatar() ? profile : new PlayerProfile(UUID.randomUUID(), profile));
        }
        // Guests fill the seats up to the preset's first player count (all of it when nothing
        // was saved, up to its minimum otherwise).
        final Array<PlayerProfile> guests = preset.firstRun().getPlayers();
        final int wanted = frames.isEmpty() ? guests.size : preset.minValue();
        for (int i = frames.size(); i < wanted && i < guests.size; i++)
            seat(guests.get(i));
    }

    private Actor createOpponent(final PlayerProfile profile) {
        final ProfileIcon icon = new ProfileIcon(game.file, game.bundle, 64, profile, false);
        icon.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                onAdded(icon);
            }
        });
        return icon;
    }

    public void addSelectionListener(Listener listener) {
        listeners.add(listener);
    }

    /** Seats the tapped avatar or opponent. */
    @Override
    public void onAdded(@Nonnull Actor actor) {
        if (!(actor instanceof ProfileIcon))
            return;
        final PlayerProfile profile = ((ProfileIcon) actor).player;
        if (profile.isAvatar() && (countHumans() >= maxHumans || isSeated(profile)))
            return;
        // A full row gives the last seat that no avatar holds to a tapped player, so a preset of
        // fixed size can still seat the computer or a new avatar.
        for (int i = frames.size() - 1; i >= 0 && frames.size() >= preset.maxValue(); i--)
            if (!frames.get(i).player.isAvatar())
                frames.remove(i);
        if (frames.size() >= preset.maxValue())
            return;
        seat(profile.isAvatar() ? profile : new PlayerProfile(UUID.randomUUID(), profile));
        game.transition.playClick();
        fireChanged();
    }

    @Override
    public void onRemoved(@Nonnull Actor actor) {
    }

    /**
     * The avatars' row drops the icon of every avatar when the pool changes (a player created,
     * edited or deleted). A seated avatar still in the pool is seated again in his seat, with the
     * name and icon he has now; one deleted from the pool leaves his seat, and guests fill the
     * seats up to the preset's minimum again.
     */
    @Override
    public void onChanged(@Nonnull Actor actor) {
        final PlayerProfile profile = ((ProfileIcon) actor).player;
        if (!isSeated(profile))
            return;
        for (int i = 0; i < frames.size(); i++)
            if (frames.get(i).player == profile) {
                frames.remove(i);
                if (game.gameState.getPlayers().getProfiles().contains(profile, true)) {
                    seat(profile);
                    frames.add(i, frames.remove(frames.size() - 1));
                }
                break;
            }
        if (frames.size() < preset.minValue()) {
            final Array<PlayerProfile> guests = preset.firstRun().getPlayers();
            for (int i = frames.size(); i < preset.minValue() && i < guests.size; i++)
                seat(guests.get(i));
        }
        layoutRow();
        fireChanged();
    }

    private void seat(PlayerProfile player) {
        final ProfileIcon frame = new ProfileIcon(game.file, game.bundle, 64, player, false);
        frame.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (frames.size() <= preset.minValue())
                    return;
                frames.remove(frame);
                layoutRow();
                game.transition.playClick();
                fireChanged();
            }
        });
        frames.add(frame);
        layoutRow();
    }

    /** The row shows the seated frames in seat order, with no empty cell where one was taken off. */
    private void layoutRow() {
        frameRow.clearChildren();
        for (ProfileIcon frame : frames)
            frameRow.add(frame).size(64).pad(5);
    }

    private boolean isSeated(PlayerProfile profile) {
        for (ProfileIcon frame : frames)
            if (frame.player == profile)
                return true;
        return false;
    }

    private int countHumans() {
        int n = 0;
        for (ProfileIcon frame : frames)
            if (frame.player.isAvatar())
                n++;
        return n;
    }

    private void fireChanged() {
        for (int i = 0; i < listeners.size; i++)
            listeners.get(i).onSelectionChanged(this);
    }

    /**
     * Fills out (or a new array when out is null) with the seated players and returns it.
     */
    public Array<PlayerProfile> getPlayers(Array<PlayerProfile> out) {
        if (out == null)
            out = new Array<>();
        out.clear();
        for (ProfileIcon frame : frames)
            out.add(frame.player);
        return out;
    }

    /** A setup of the preset with the seated players, in seat order. */
    public GameSetup<V> createSetup() {
        return preset.createPrefRun(getPlayers(null));
    }

    /** One player at the device (no multitouch): at most one avatar is seated, the other seats take the guest or the computer. */
    public void disable() {
        maxHumans = 1;
    }

    /** Lets as many avatars be seated as the preset has seats. */
    public void resetMaxHumans() {
        maxHumans = preset.maxValue();
    }

    @Override
    public void dispose() {
        listeners.clear();
        avatars.listener = null;
    }
}
