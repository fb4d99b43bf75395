/*
 * Builds the registry of player profiles. The constructor maps fixed name keys to ids and creates
 * the guest profile and five AI profiles, looking up their names in a string bundle by id.
 * loadPlayers then merges profiles stored in preferences, creating missing ones and overriding
 * fields only where keys exist. Profiles stay unique by id in one list, which findProfile scans
 * linearly.
 */
package org.welvidex.backgammon.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.UUID;

/**
 * Central registry of predefined player identities (guest, AI opponents) plus custom
 * profiles loaded from preferences. Name keys are mapped to ids in {@link #idsByName}
 * and every known {@link PlayerProfile} lives in {@link #profiles}.
 */
public final class PlayerRegistry {

    /// Stable id used for the local "guest" player slot.
    public static final UUID GUEST_ID = UUID.fromString("d3f699d1-ec1b-445f-a59a-624fc65126f2");
    /// Stable ids reserved for the five bundled AI opponents.
    public static final UUID[] AI_IDS = {
        UUID.fromString("47ea00dc-3414-42b9-b703-27c0f1e6445a"),
        UUID.fromString("dfe50ad8-3bce-42c5-9161-640be4c3a899"),
        UUID.fromString("c51cc8f5-5000-4da8-96bc-d8d577973e77"),
        UUID.fromString("cd461689-4b65-4b35-9f4f-33e603b7a3e6"),
        UUID.fromString("8847f9ad-0baf-4886-982a-490e9f3a9e19")
    };
    /**
     * Maps name keys to ids; loadPlayers also adds entries for stored names that are not UUIDs.
     */
    public final ObjectMap<String, UUID> idsByName = new ObjectMap<>();
    final Array<PlayerProfile> profiles = new Array<>();

    public PlayerRegistry() {
        // The default bundle is resolved from internal files, so the libGDX file system must be
        // available.
        this(I18NBundle.createBundle(new com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver().resolve("org/welvidex/bgl/res/strings"), "UTF-8"));
    }

    public PlayerRegistry(I18NBundle bundle) {
        idsByName.put("guest", GUEST_ID);
        idsByName.put("ai.0", AI_IDS[0]);
        idsByName.put("ai.1", AI_IDS[1]);
        idsByName.put("ai.2", AI_IDS[2]);
        idsByName.put("ai.3", AI_IDS[3]);
        idsByName.put("ai.4", AI_IDS[4]);
        idsByName.put("crapette.ai.johnson", UUID.fromString("e71fd4e3-2578-4c8d-b723-7ec405738103"));
        idsByName.put("air.hockey.ai.johnson", UUID.fromString("12f95af1-273d-4caf-910d-1791d7fb681f"));
        idsByName.put("animal.war.ai.mary", UUID.fromString("d08eb667-c762-4fb3-b7a1-93ffe0aa7007"));
        idsByName.put("snakes.n.ladders.ai.mary", UUID.fromString("2b6dbbd4-346f-4834-be40-15d9eddd5cdf"));
        idsByName.put("horses.ai.johnson", UUID.fromString("525e0caf-2570-4225-a04b-31c292778cd9"));

        PlayerProfile guest = new PlayerProfile(GUEST_ID);
        guest.type = PlayerProfile.PlayerType.Guest;
        // Display names use bundle keys equal to the id strings.
        guest.name = bundle.get("d3f699d1-ec1b-445f-a59a-624fc65126f2");
        addProfile(guest);
        for (int i = 0; i < 5; ++i) {
            PlayerProfile aiProfile = new PlayerProfile(AI_IDS[i]);
            aiProfile.type = PlayerProfile.PlayerType.Ai;
            // Icons are numbered from 1, skin/player-ai-1 to skin/player-ai-5.
            aiProfile.iconPath = "skin/player-ai-" + (i + 1);
            aiProfile.name = bundle.get(AI_IDS[i].toString());
            addProfile(aiProfile);
        }
    }

    /**
     * Reads the semicolon-separated players list. Each entry is either an id or a name that gets a
     * new random id on every call. Entries whose stored type is missing or Online are skipped; the
     * others update the matching profile or a new one.
     */
    public final void loadPlayers(Preferences prefs) {
        final String[] names = prefs.getString("players", "").split(";");
        for (String playerId : names) {
            UUID id;
            try {
                id = UUID.fromString(playerId);
            }
            catch (Exception e) {
                id = UUID.randomUUID();
                idsByName.put(playerId, id);
            }
            String playerType = prefs.getString("player." + playerId + ".type", "Online");
            if (!playerType.equals("Online")) {
                PlayerProfile p = findProfile(id);
                if (p == null) {
                    p = new PlayerProfile(id);
                    addProfile(p);
                }
                String prefPrefix = "player." + playerId + ".";
                // Each field falls back to the profile's current value, so absent keys keep the
                // built-in defaults; an unknown type name makes valueOf throw.
                String typeOnStore = prefs.getString(prefPrefix + "type", p.type.name());
                // Stored "Human" entries are read as Avatar
                p.type = typeOnStore.equals("Human") ? PlayerProfile.PlayerType.Avatar : PlayerProfile.PlayerType.valueOf(typeOnStore);
                p.name = prefs.getString(prefPrefix + "name", p.name);
                p.iconPath = prefs.getString(prefPrefix + "icon", p.iconPath);
                p.active = prefs.getBoolean(prefPrefix + "online", p.active);
                // Colors are stored as hex strings and parsed by Color.valueOf.
                p.primaryColor = Color.valueOf(prefs.getString(prefPrefix + "pref.color.1", p.primaryColor.toString()));
                p.secondaryColor = Color.valueOf(prefs.getString(prefPrefix + "pref.color.2", p.secondaryColor.toString()));
            }
        }
    }

    /**
     * A profile whose id is already registered is logged and dropped.
     */
    public final void addProfile(final PlayerProfile playerProfile) {
        if (findProfile(playerProfile.id) != null) {
            Gdx.app.error("PlayerProfile", "Asked to log player '" + playerProfile.id + "' twice ignored.");
            return;
        }
        profiles.add(playerProfile);
    }

    public final PlayerProfile findProfile(UUID id) {
        for (int size = profiles.size, i = 0; i < size; ++i) {
            final PlayerProfile j = profiles.get(i);
            if (j.id.equals(id)) {
                return j;
            }
        }
        return null;
    }

    public final PlayerProfile getGuest() {
        return findProfile(GUEST_ID);
    }

    /**
     * Builds a new array of the ids of profiles that are neither guest nor AI.
     */
    public final Array<UUID> getHumanIds() {
        final Array<UUID> persons = new Array<>();
        for (int size = profiles.size, i = 0; i < size; ++i) {
            final PlayerProfile j = profiles.get(i);
            if (!j.isGuest() && !j.isAi()) {
                persons.add(j.id);
            }
        }
        return persons;
    }

    /**
     * Returns the registry's own list, so changes made through it affect the registry.
     */
    public final Array<PlayerProfile> getProfiles() {
        return profiles;
    }
}
