/*
 * Holds one player's display data: name, type, icon path, two colours and an active flag, plus
 * ids. A copy gets a fresh id and a linkedId pointing at its source, so getEffectiveId gives the
 * same value for a source and its direct copies. The icon is found in a Skin from a "skin/..."
 * path and falls back to "icon-help". Profiles sort by name, then by id. equals and hashCode cover
 * the same fields and leave out the skin.
 */
package org.welvidex.backgammon.model;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.UUID;

public class PlayerProfile implements Comparable {

	/**
	 * Package-private flag; isSelectable refuses profiles that are active.
	 */
	boolean active = false;
	public PlayerType type = PlayerType.Avatar;
	public String name = "Unnamed player";
	/**
	 * Read as either "skin/<drawable>" or "skin/<region>/<index>" by resolveIcon.
	 */
	public String iconPath = "skin/player-boy";
	Color primaryColor = Color.RED;
	Color secondaryColor = Color.BLUE;

	final UUID id;
	private final UUID linkedId;
	/**
	 * volatile, so a skin set on one thread is visible to getIcon on another.
	 */
	private volatile Skin skin;

	@Override
	public int compareTo(Object o) {
		// Throws ClassCastException for anything that is not a PlayerProfile. The id tie-break
		// means two profiles with the same name compare as 0 only when their ids also match.
		PlayerProfile other = (PlayerProfile) o;
		int res = this.name.compareTo(other.name);
		if(res != 0) return res;
		return this.id.compareTo(other.id);
	}

	public enum PlayerType {
		Guest,
		Ai,
		Avatar
	}

	public PlayerProfile(UUID effectiveId) {
		this.id = effectiveId;
		this.linkedId = null;
	}

	/** Create a PlayerProfile linked to source with a given id  */
	public PlayerProfile(UUID linkedAndShared, PlayerProfile source) {
		this.id = linkedAndShared;
		// This takes the source's own id, not its linkedId, so copying a copy links to that copy
		// rather than to the first profile.
		this.linkedId = source.id;
		this.type = source.type;
		this.name = source.name;
		this.iconPath = source.iconPath;
		this.skin = source.skin;
		this.primaryColor = source.primaryColor;
		this.secondaryColor = source.secondaryColor;
	}

	public PlayerProfile() {
		// A random id with no link, so getEffectiveId returns this id.
		this(UUID.randomUUID());
	}

	/** Make a copy of this profile with a new id, linked to this profile  */
	public final PlayerProfile copy() {
		return new PlayerProfile(UUID.randomUUID(), this);
	}

	public final UUID getId() {
		return id;
	}

	/**
	 * Id which should be used to identify duplicated and shared players.<br>
	 * Can be linkedId if set, or id for the source item.
	 */
	public final UUID getEffectiveId() {
		// For a copy of profile A, this returns A's id; for A itself it returns A's own id.
		return linkedId == null ? id : linkedId;
	}

	/**
	 * Id of the source item (optional)<br>
	 * It can be shared by one or many copies of the source item
	 */
	public final UUID getLinkedId() {
		return linkedId;
	}

	public final boolean isActive() {
		return active;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	/** Set the skin used for resolving icon to image  */
	public final void setSkin(Skin skin) {
		this.skin = skin;
	}

	public final PlayerType getType() {
		return type;
	}

	public final void setType(PlayerType type) {
		this.type = type;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getIconPath() {
		return iconPath;
	}

	public final void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public final Color getColor(int index) {
		// Any index other than 0, such as 1, 2 or -1, returns the secondary colour.
		return index == 0 ? primaryColor : secondaryColor;
	}

	public final void setColor(int index, Color color) {
		// Indices other than 0 and 1 change nothing, and a null colour throws on color.equals.
		boolean same = (index == 0 && color.equals(this.primaryColor)) || (index == 1 && color.equals(this.secondaryColor));
		if(same) return;
		if(index == 0) primaryColor = color;
		if(index == 1) secondaryColor = color;
	}

	public final boolean isGuest() {
		return type == PlayerType.Guest;
	}

	public final boolean isAvatar() {
		return type == PlayerType.Avatar;
	}
	public final boolean isAi() {
		return type == PlayerType.Ai;
	}

	public final boolean isSelectable() {
		// Only Guest or Avatar profiles that are not active qualify.
		return !active && !isAi();
	}

	public final Drawable getIcon() {
		if(skin == null)
			throw new GdxRuntimeException("Skin must be set before requesting player icon");
		return getIcon(skin);
	}

	public final Drawable getIcon(Skin skin) {
		return resolveIcon(skin, iconPath);
	}

	private static Drawable resolveIcon(Skin skin, String path) {
		try {
			// For "skin/player-boy" the split gives two parts, so the named drawable is used. For
			// "skin/x/3" the result is atlas region x with index 3. Any other shape, or an
			// exception such as a missing drawable or a non-numeric index, is logged and falls
			// through to "icon-help".
			String[] args = path.split("/");
			if(args.length == 2 && "skin".equals(args[0])) {
				return skin.getDrawable(args[1]);
			}
			if(args.length == 3 && "skin".equals(args[0])) {
				return new com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable(skin.getAtlas().createSprite(args[1], Integer.parseInt(args[2])));
			}
		} catch(Exception ex) {
			com.badlogic.gdx.Gdx.app.error("PlayerProfile", "Failed to resolve icon: " + path, ex);
		}
		return skin.getDrawable("icon-help");
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;

		PlayerProfile that = (PlayerProfile) o;

		// Compares every field except skin, which matches the fields hashed in hashCode.
		if(this.active != that.active) return false;
		if(!id.equals(that.id)) return false;
		if(linkedId != null ? !linkedId.equals(that.linkedId) : that.linkedId != null) return false;
		if(type != that.type) return false;
		if(!name.equals(that.name)) return false;
		if(!iconPath.equals(that.iconPath)) return false;
		if(!primaryColor.equals(that.primaryColor)) return false;
		return secondaryColor.equals(that.secondaryColor);
	}

	@Override
	public int hashCode() {
		int result = id.hashCode();
		result = 31 * result + (linkedId != null ? linkedId.hashCode() : 0);
		result = 31 * result + (active ? 1 : 0);
		result = 31 * result + type.hashCode();
		result = 31 * result + name.hashCode();
		result = 31 * result + iconPath.hashCode();
		result = 31 * result + primaryColor.hashCode();
		result = 31 * result + secondaryColor.hashCode();
		return result;
	}


}
