package org.welvidex.util.achievements;

/**
 * An achievement a game declares: its key, the key of its description text and its icon name.
 * The id names it in the online games service.
 */
public class Achievement {

  public final String key;
  public final String textKey;
  public final String icon;
  public String       id;

  public Achievement(String key, String textKey, String icon) {
    this.key = key;
    this.textKey = textKey;
    this.icon = icon;
  }

  public final void setId(String id) {
    this.id = id;
  }
}
