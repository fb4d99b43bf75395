/*
 * Holds libGDX preference values in an in-memory HashMap, boxed as the type they were put with.
 * The typed getters cast the stored object back, so a value must be read with the same type it was
 * written with; putting an int and reading a long throws ClassCastException. Nothing is persisted,
 * since flush does nothing. Data moves to or from real Preferences only through exportWithPrefix
 * and importWithPrefix, which turn each value into a type-tagged string under a shared key prefix.
 */
package org.welvidex.backgammon.model;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.reflect.ClassReflection;

import java.util.HashMap;
import java.util.Map;

public class MapPreferences implements Preferences {

    /**
     * Each entry holds a Boolean, Integer, Long, Float or String when filled through the typed
     * putters, while put(Map) stores values without checking them.
     */
    final HashMap<String, Object> values = new HashMap<>();

    @Override
    public final Preferences putBoolean(String key, boolean val) {
        values.put(key, val);
        return this;
    }

    @Override
    public final Preferences putInteger(String key, int val) {
        values.put(key, val);
        return this;
    }

    @Override
    public final Preferences putLong(String key, long val) {
        values.put(key, val);
        return this;
    }

    @Override
    public final Preferences putFloat(String key, float val) {
        values.put(key, val);
        return this;
    }

    @Override
    public final Preferences putString(String key, String val) {
        values.put(key, val);
        return this;
    }

    @Override
    public final Preferences put(Map<String, ?> vals) {
        for (Map.Entry<String, ?> entry : vals.entrySet()) {
            this.values.put(entry.getKey(), entry.getValue());
        }
        return this;
    }

    @Override
    public final boolean getBoolean(String key) {
        // Unboxes the stored object directly, so a missing key throws NullPointerException instead
        // of returning false; the two-argument form supplies a default.
        return (boolean) values.get(key);
    }

    @Override
    public final int getInteger(String key) {
        return (int) values.get(key);
    }

    @Override
    public final long getLong(String key) {
        return (long) values.get(key);
    }

    @Override
    public final float getFloat(String key) {
        return (float) values.get(key);
    }

    @Override
    public final String getString(String key) {
        return (String) values.get(key);
    }

    @Override
    public final boolean getBoolean(String key, boolean defValue) {
        // The default is returned only when the key is absent; a present value of another type
        // still fails the cast.
        Object o = values.get(key);
        if (o == null)
            return defValue;
        return (boolean) o;
    }

    @Override
    public final int getInteger(String key, int defValue) {
        Object o = values.get(key);
        if (o == null)
            return defValue;
        return (int) o;
    }

    @Override
    public final long getLong(String key, long defValue) {
        Object o = values.get(key);
        if (o == null)
            return defValue;
        return (long) o;
    }

    @Override
    public final float getFloat(String key, float defValue) {
        Object o = values.get(key);
        if (o == null)
            return defValue;
        return (float) o;
    }

    @Override
    public final String getString(String key, String defValue) {
        Object o = values.get(key);
        if (o == null)
            return defValue;
        return (String) o;
    }

    @Override
    public final Map<String, ?> get() {
        // Returns the live backing map, so changes made through it show up in this object and the
        // other way round.
        return values;
    }

    @Override
    public final void flush() {
        // NO-OP
    }

    @Override
    public final boolean contains(String key) {
        return values.containsKey(key);
    }

    @Override
    public final void remove(String key) {
        values.remove(key);
    }

    @Override
    public final void clear() {
        values.clear();
    }

    /**
     * Reads every entry of {@code prefs} whose key starts with {@code prefix}; values are strings
     * whose first letter tells the type (S, L, I, F, B) of the rest.
     */
    public final void importWithPrefix(String prefix, Preferences prefs) {
        int len = prefix.length();
        for (Map.Entry<String, ?> e : prefs.get().entrySet()) {
            String key = e.getKey();
            if (key.startsWith(prefix)) {
                // Each matching entry must hold a String whose first character is one of the tags;
                // entries with any other tag are skipped. Example with prefix "game.": key
                // "game.vol" with value "I5" stores Integer 5 under "vol".
                String value = (String) e.getValue();
                String v = value.substring(1);
                if (value.startsWith("S")) {
                    values.put(key.substring(len), v);
                } else if (value.startsWith("L")) {
                    values.put(key.substring(len), Long.parseLong(v));
                } else if (value.startsWith("I")) {
                    values.put(key.substring(len), Integer.parseInt(v));
                } else if (value.startsWith("F")) {
                    values.put(key.substring(len), Float.parseFloat(v));
                } else if (value.startsWith("B")) {
                    values.put(key.substring(len), Boolean.parseBoolean(v));
                }
            }
        }
    }

    /**
     * Writes every entry into {@code prefs} as a string under {@code prefix + key}, tagged with a
     * one-letter type code.
     */
    public final void exportWithPrefix(String prefix, Preferences prefs) {
        // Values of any other type are skipped. Example with prefix "game.": Integer 5 under "vol"
        // becomes the string "I5" under "game.vol", which importWithPrefix with the same prefix
        // turns back into Integer 5.
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (ClassReflection.isInstance(String.class, e.getValue())) {
                prefs.putString(prefix + e.getKey(), "S" + e.getValue());
            } else if (ClassReflection.isInstance(Long.class, e.getValue())) {
                prefs.putString(prefix + e.getKey(), "L" + e.getValue());
            } else if (ClassReflection.isInstance(Integer.class, e.getValue())) {
                prefs.putString(prefix + e.getKey(), "I" + e.getValue());
            } else if (ClassReflection.isInstance(Float.class, e.getValue())) {
                prefs.putString(prefix + e.getKey(), "F" + e.getValue());
            } else if (ClassReflection.isInstance(Boolean.class, e.getValue())) {
                prefs.putString(prefix + e.getKey(), "B" + e.getValue());
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Equality and hashCode both rest on the map alone, and equality holds only between
        // instances of exactly the same class.
        if (o == null || getClass() != o.getClass())
            return false;

        MapPreferences those = (MapPreferences) o;

        return values.equals(those.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
