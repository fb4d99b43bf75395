/*
 * Holds one save: a format version (1 unless given), the game's name, the setup as JSON from
 * toJson, and the raw state bytes.
 */
package org.welvidex.backgammon.model;

public class SaveData {

    public int version;

    public String className;

    public String key;

    public byte[] data;

    public SaveData() {
        this.version = 1;
    }

    public SaveData(final GameSetup<?> mapSettings, final byte[] data) {
        this(mapSettings, data, 1);
    }

    public SaveData(final GameSetup<?> mapSettings, final byte[] data, final int version) {
        this.version = version;
        this.className = mapSettings.game.name;
        this.key = mapSettings.toJson();
        this.data = data;
    }
}
