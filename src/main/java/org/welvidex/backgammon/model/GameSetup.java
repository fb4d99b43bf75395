/*
 * Holds the seating of one game: a player profile, a color and an angle around a square board's
 * edge for each seat, plus a map of options. The constructor picks colors from the preset index
 * and spreads the seats evenly along the sides with normalizePositions. normalizePositions turns
 * each seat's side and rank into a point on the unit square and back into an angle with
 * getPerimeterAngle. The lists players, colors and positions are indexed by seat and are kept in
 * step by rotateSeats and swapSeats. toJson writes the setup and load rebuilds it, resolving ids
 * through a PlayerRegistry and the preset's createRun and applyRun. A separate list without
 * duplicates drives the seat counting methods.
 */
package org.welvidex.backgammon.model;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.StringWriter;
import java.util.Map;
import java.util.UUID;

public class GameSetup<V extends Preset<V>> {

	/**
	 * Indexed by the side number from getSide, 0 to 3, and only read by toString.
	 */
	public static final String[] directions = { "South", "East", "North", "West" };
	/**
	 * Fallback colors picked by seat index modulo the 16 entries, so seat index 16 reuses
	 * palette[0].
	 */
	public static final Color[] palette = {
		Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.MAGENTA, Color.WHITE,
		Color.SKY, Color.ORANGE, Color.BLACK, Color.ROYAL, Color.SALMON, Color.FIREBRICK,
		Color.TEAL, Color.BROWN, Color.PINK, Color.FOREST
	};

	/**
	 * Replaces the palette color for each seat that falls through to it when the preset's values
	 * array holds the single value 1.
	 */
	private static final Color defaultColor = new Color(0xE8 / 255f, 0xBE / 255f, 0x20 / 255f, 1);
	
	public final V game;
	/**
	 * Set to false by the main constructor and copied by the copy constructor; it only takes part
	 * in equals and hashCode.
	 */
	private final boolean raceMode;
	/**
	 * Seat order: index i of players, colors and positions describes the same seat.
	 */
	public final Array<PlayerProfile> players;

	private final Array<Color> colors;

	/**
	 * A list of player without duplicates.
	 */
	private final Array<PlayerProfile> activePlayers;

	/**
	 * Contains the positions of the players around the board.
	 */
	private final FloatArray positions;
	
	public final MapPreferences options;
	
	/**
	 * Delegates to the copy constructor rather than Object.clone, so the result gets new lists
	 * while sharing the profile and Color objects and the preset.
	 */
	@Override
	public Object clone() {
		return copy();
	}
	
	/**
	 * Each list is copied into a new Array, so moving seats on the copy leaves this setup as it
	 * was. Options go into a new MapPreferences through put.
	 */
	public GameSetup(GameSetup<V> other) {
		game = other.game;
		players = new Array<PlayerProfile>(other.players);
		activePlayers = new Array<PlayerProfile>(other.activePlayers);
		colors = new Array<Color>(other.colors);
		positions = new FloatArray(other.positions);
		raceMode = other.raceMode;
		options = new MapPreferences();
		options.put(other.options.values);
	}
	
	public static <V extends Preset<V>> GameSetup<V> create(V g, Array<PlayerProfile> players) {
		return new GameSetup<V>(g, players);
	}
	
	public GameSetup(V g, Array<PlayerProfile> players) {
		this.game = g;
		this.raceMode = false;
		
		// Counts every entry, duplicates included, so one profile listed twice takes two seats.
		int seatCount = players.size;
		this.players = new Array<PlayerProfile>(players);

		this.colors = new Array<Color>(seatCount);
		for (int i = 0; i < players.size; i++) {
			Color color;
			// Preset index 1 gives seat 0 black and seat 1 white, and index 2 the reverse. Later
			// seats, and every seat for any other index, take palette[i % 16] or defaultColor.
			// Example: index 1 with four seats gives BLACK, WHITE, GREEN, YELLOW unless values is
			// {1}.
			switch (g.index) {
			case 1: {
				if (i == 0)
					color = Color.BLACK;
				else if (i == 1)
					color = Color.WHITE;
				else
					color = g.values.length == 1 && g.values[0] == 1 ? defaultColor : palette[i % palette.length];
			} break;

			case 2: {
				if (i == 0)
					color = Color.WHITE;
				else if (i == 1)
					color = Color.BLACK;
				else
					color = g.values.length == 1 && g.values[0] == 1 ? defaultColor : palette[i % palette.length];
			} break;

			default: {
				color = g.values.length == 1 && g.values[0] == 1 ? defaultColor : palette[i % palette.length];
			} break;
			}
			colors.add(color);
		}

		activePlayers = new Array<PlayerProfile>(players);
		removeDuplicates();
		
		// Seats start at 0, 1, 2 and so on degrees, all below 90 and so on the south side, and
		// normalizePositions then spreads them. Example: three seats rank 0, 1, 2 and get
		// fractions 0.25, 0.5, 0.75, which become the angles 22.5, 45 and 67.5.
		positions = new FloatArray(seatCount);
		for (int i = 0; i < seatCount; i++)
			positions.add(i);
		normalizePositions();
		
		options = new MapPreferences();
	}
	
	public final GameSetup<V> copy() {
		return new GameSetup<V>(this);
	}

	/**
	 * Rebuilds activePlayers from players, keeping the first seat of each profile. Profiles are
	 * compared by reference, so two distinct but equal profile objects both stay.
	 */
	private void removeDuplicates() {
		activePlayers.clear();
		activePlayers.addAll(players);

		for (int i = 1; i < activePlayers.size; i++) {
			PlayerProfile player = activePlayers.get(i);
			for (int j = 0; j < i; j++) {
				if (player == activePlayers.get(j)) {
					activePlayers.removeIndex(i);
					// Stepping back after removeIndex makes the element that shifted into slot i
					// get checked next.
					i--;
					break;
				}
			}
		}
	}

	/**
	 * Returns a new setup holding only the first seat whose profile isSelectable, with the options
	 * map put into it. Its colors and positions come fresh from the constructor. With no
	 * selectable seat it logs and returns null.
	 */
	public final GameSetup<V> extractLocalPlayerSetup() {
		for (int i = 0; i < players.size; i++) {
			if (getPlayer(i).isSelectable()) {
				Array<PlayerProfile> list = new Array<PlayerProfile>();
				list.add(getPlayer(i));
				GameSetup<V> gameSetup = new GameSetup<V>(game, list);
				gameSetup.options.put(options.get());
				return gameSetup;
			}
		}
		com.badlogic.gdx.Gdx.app.error("GameSetup", "Race mode needs at least one local player: " + this);
		return null;
	}

	/**
	 * Returns null when the stored game name differs from the preset's name, when an effective id
	 * is not in the registry, or when reading a player entry throws. The players array is flat,
	 * with two strings per seat: the seat id, then the effective id. Each string is looked up as a
	 * name in idsByName first, then parsed as a UUID. An odd-length array makes the second read
	 * hit null, and the catch turns that into a null result.
	 */
	public static <V extends Preset<V>> GameSetup<V> load(String value, V g, PlayerRegistry database) {
		final Json json = new Json();
		final JsonReader reader = new JsonReader();
		final JsonValue root = reader.parse(value);
		String game = root.getString("game");
		if (!game.equals(g.name)) {
			com.badlogic.gdx.Gdx.app.log("GameSetup", "Invalid asked to load '" + game + "' in a '" + g.name + "'");
			return null;
		}
		
		JsonValue playersValue = root.get("players");
		Array<PlayerProfile> players = new Array<PlayerProfile>(playersValue.size);
		JsonValue playerValue = playersValue.child;
		while (playerValue != null) {
			try {
				UUID playerId;
				UUID playerEffectiveId;
				
				if(database.idsByName.containsKey(playerValue.asString())) {
					playerId = database.idsByName.get(playerValue.asString());
				} else {
					playerId = UUID.fromString(playerValue.asString());
				}
				
				playerValue = playerValue.next;
				
				if(database.idsByName.containsKey(playerValue.asString())) {
					playerEffectiveId = database.idsByName.get(playerValue.asString());
				} else {
					playerEffectiveId = UUID.fromString(playerValue.asString());
				}
	
				playerValue = playerValue.next;

				PlayerProfile effectivePlayer = database.findProfile(playerEffectiveId);
				
				/**
				 * If no effective player with this id is found, aborting.
				 */
				if(effectivePlayer == null) {
					return null;
				}
				
				// When both ids match, the registry profile is used directly; otherwise a new
				// PlayerProfile is built from the effective profile under the seat id.
				PlayerProfile player = playerId.equals(playerEffectiveId) ? effectivePlayer : new PlayerProfile(playerId, effectivePlayer);
				
				players.add(player);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		// The preset builds the setup from the decoded players, and the result is cast to this
		// preset's GameSetup type.
		GameSetup<V> params = (GameSetup<V>)g.createRun(players);
		
		JsonValue optionsValue = root.get("options");
		if(optionsValue != null) {
			JsonValue optionValue = optionsValue.child;
			
			while(optionValue != null) {
				// A null type lets Json choose each option's type from the stored value itself.
				Object option = json.readValue(null, optionValue);
				params.options.values.put(optionValue.name, option);
				optionValue = optionValue.next;
			}
		}
		
		JsonValue positionsValue = root.get("positions");
		if(positionsValue != null) {
			JsonValue positionValue = positionsValue.child;
			
			int playerIndex = 0;
			while(positionValue != null) {
				// Angles go straight into the array in seat order, so setPosition's wrapping and
				// collision nudging do not apply here.
				params.positions.items[playerIndex] = positionValue.asFloat();
					
				positionValue = positionValue.next;
				playerIndex++;
			}
		}
		
		JsonValue colorsValue = root.get("colors");
		if(colorsValue != null) {
			JsonValue colorValue = colorsValue.child;
			
			int playerIndex = 0;
			while(colorValue != null) {
				// Parses the hex strings that toJson writes with Color.toString.
				params.setColor(playerIndex, Color.valueOf(colorValue.asString()));
				
				colorValue = colorValue.next;
				playerIndex++;
			}
		}
		
		// applyRun runs only after options, positions and colors are in place.
		g.applyRun(params);
		
		return params;
	}
	
	/**
	 * Writes the game name, the flat id pairs, positions only when at least one is non-zero,
	 * colors as hex strings, and options only when not empty; load treats positions, colors and
	 * options as optional. Example: two seats at 30 and 60 degrees write "positions":[30,60].
	 */
	public final String toJson() {
		StringWriter writer = new StringWriter();
		
		Json json = new Json();
		json.setWriter(writer);
		json.writeObjectStart();
		json.writeValue("game", game.name);
		
		json.writeArrayStart("players");
		for (int i = 0; i < players.size; i++) {
			json.writeValue(players.get(i).id.toString());
			json.writeValue(players.get(i).getEffectiveId().toString());
		}
		json.writeArrayEnd();
		
		boolean hasPositions = false;
		for (int i = 0; i < players.size; i++)
			hasPositions |= positions.items[i] != 0;
		if (hasPositions) {
			json.writeArrayStart("positions");
			for (int i = 0; i < players.size; i++)
				json.writeValue(Float.valueOf(positions.items[i]));
			json.writeArrayEnd();
		}
		
		json.writeArrayStart("colors");
		for (int i = 0; i < colors.size; i++)
			json.writeValue(colors.get(i).toString());
		json.writeArrayEnd();
		
		if (!options.values.isEmpty())
			json.writeValue("options", options.values);

		json.writeObjectEnd();

		return writer.toString();
	}

	/**
	 * Moves the first seat to the end n times, moving all three per-seat entries together so each
	 * seat keeps its color and angle. Zero or negative n does nothing. Example: n=1 turns seats
	 * A,B,C into B,C,A.
	 */
	public final void rotateSeats(int n) {
		while (n > 0) {
			players.add(players.removeIndex(0));
			positions.add(positions.removeIndex(0));
			colors.add(colors.removeIndex(0));
			n--;
		}
	}

	public final void swapSeats(int i1, int i2) {
		float a = positions.items[i1];
		positions.items[i1] = positions.items[i2];
		positions.items[i2] = a;
		PlayerProfile p = players.get(i1);
		players.set(i1, players.get(i2));
		players.set(i2, p);
		Color color = colors.get(i1);
		colors.set(i1, colors.get(i2));
		colors.set(i2, color);
	}

	/**
	 * Measures each angle from seat 0's angle without wrapping and requires strictly rising
	 * offsets below 360. Example: 10, 100, 200 gives offsets 90 and 190, so the result is true.
	 * For 200, 10 the offset is -190, so the result is false. A single seat gives true.
	 */
	public final boolean arePositionsOrdered() {
		float last = 0;
		float start = positions.get(0);
		for (int iSeat=1; iSeat<players.size; iSeat++) {
			float curr = positions.get(iSeat) - start;
			if (last >= curr || curr >= 360)
				return false;
			last = curr;
		}
		return true;
	}
	
	public final Color getColor(int iSeat) {
		return colors.get(iSeat);
	}

	public final void setColor(int iSeat, Color color) {
		colors.set(iSeat, color);
	};
	
	/**
	 * Returns the position of the player, expressed in degrees.<br/>
	 * The origin is the bottom-left corner (0), and continue on the eastern, northern, and western sides (90, 180, 270) and back to the south side and the bottom-left corner (360).
	 * @param iSeat The rank of the player among the players, starting on the south side
	 * @return The position of the player, in degrees, between 0 and 360.
	 */
	public final float getPosition(int iSeat) {
		return positions.items[iSeat];
	}

	/**
	 * Wraps the angle into 0 (inclusive) to 360 (exclusive). If any seat, this one included,
	 * already sits at exactly that angle, it adds 0.001 and retries, so no two seats end up equal.
	 * Example: 450 wraps to 90; if 90 is taken, the seat gets 90.001.
	 */
	public final void setPosition(int iSeat, float position) {
		while (true) {
			while (position >= 360)
				position -= 360;
			while (position < 0)
				position += 360;
			boolean taken = false;
			for (int i = 0; i < positions.size; i++)
				taken |= positions.items[i] == position;
			if (!taken) {
				positions.items[iSeat] = position;
				return;
			}
			position += 0.001f;
		}
	}

	/**
	 * Angles in [0,90), [90,180), [180,270) and above give sides 0 to 3, from south through east
	 * and north to west. An index outside the backing array gives side 0.
	 */
	public final int getSide(int iSeat) {
		if (iSeat < 0 || iSeat >= positions.items.length)
			return 0;
		float position = positions.items[iSeat];
		if (position < 90)
			return 0;
		else if (position < 180)
			return 1;
		else if (position < 270)
			return 2;
		return 3;
	}
	
	public final int countOnSide(int side) {
		int count = 0;
		for (int iSeat = 0; iSeat < positions.size; iSeat++)
			if (getSide(iSeat) == side)
				count++;
		return count;
	}

	/**
	 * Counts seats on the side whose profile isSelectable.
	 */
	public final int countLocalOnSide(int side) {
		int count = 0;
		for (int iSeat = 0; iSeat < players.size; iSeat++)
			if (getSide(iSeat) == side && players.get(iSeat).isSelectable())
				count++;
		return count;
	}

	/**
	 * Counts the seats on the same side with a strictly smaller angle, so seats with equal angles
	 * share a rank.
	 */
	public final int getRankOnSide(int iSeat) {
		int side = getSide(iSeat);
		float position = positions.items[iSeat];
		int result = 0;
		for (int i = 0; i < positions.size; i++) {
			float p = positions.items[i];
			if (getSide(i) == side && p < position)
				result++;
		}
		return result;
	}
	
	/**
	 * The seat of rank k among n seats on a side gets (k+1)/(n+1). Example: two seats get 1/3 and
	 * 2/3, so they never touch a corner.
	 */
	private float getSpreadFraction(int iSeat) {
		int rank = getRankOnSide(iSeat);
		int count = countOnSide(getSide(iSeat));
		float s = (rank+1f) / (count+1);
		return s;
	}
	
	/**
	 * Recalculate all the player's positions
	 */
	public final void normalizePositions() {
		Vector2 v2 = new Vector2();
		// The new angles go into a separate array before positions is replaced, because
		// getSeatPoint ranks each seat against the current angles of all seats.
		final float[] p = new float[positions.size];
		for (int i=0,len=positions.size; i<len; i++) {
			getSeatPoint(i, v2);
			// Centres the point on the origin, the form getPerimeterAngle expects.
			v2.sub(0.5f, 0.5f);
			p[i] = getPerimeterAngle(v2.x, v2.y);
		}
		positions.clear();
		positions.addAll(p, 0, p.length);
	}
	
	/**
	 * Runs counterclockwise around the unit square: south from x=0 to 1 at y=0, east upward at
	 * x=1, north from x=1 back to 0 at y=1, and west downward at x=0. Example: a lone east seat
	 * gets (1, 0.5).
	 */
	public final Vector2 getSeatPoint(int iSeat, Vector2 dst) {
		switch (getSide(iSeat)) {
		case 0: dst.set(getSpreadFraction(iSeat), 0); break;
		case 1: dst.set(1, getSpreadFraction(iSeat)); break;
		case 2: dst.set(1 - getSpreadFraction(iSeat), 1); break;
		case 3: dst.set(0, 1 - getSpreadFraction(iSeat)); break;
		}
		return dst;
	};
	
	public final MapPreferences getOptions() {
		return options;
	}
	
	/**
	 * Returns an index into the list without duplicates, not a seat index, for the first profile
	 * that is neither AI nor active, or -1 if there is none.
	 */
	public final int findFirstFreeSeat() {
		for (int iPlayer = 0, len = activePlayers.size; iPlayer < len; iPlayer++) {
			PlayerProfile player = activePlayers.get(iPlayer);
			
			if (!player.isAi() && !player.active)
				return iPlayer;
		}
		return -1;
	}
	
	/**
	 * Counts over the list without duplicates, so a profile seated twice counts once;
	 * countOpenSeats counts all non-AI profiles and countFilledSeats the AI ones.
	 */
	public final int countFreeSeats() {
		int count = 0;
		for (int iPlayer=0, len=activePlayers.size; iPlayer<len; iPlayer++)
			if (!activePlayers.get(iPlayer).isAi() && !activePlayers.get(iPlayer).active)
				count++;
		return count;
	}
	
	public final int countOpenSeats() {
		int count = 0;
		for (int iPlayer=0, len=activePlayers.size; iPlayer<len; iPlayer++)
			if (!activePlayers.get(iPlayer).isAi())
				count++;
		return count;
	}
	
	public final int countFilledSeats() {
		int count = 0;
		for (int iPlayer=0, len=activePlayers.size; iPlayer<len; iPlayer++)
			if (activePlayers.get(iPlayer).isAi())
				count++;
		return count;
	}

	/**
	 * Walks the full seat list, so bit i is set for each seat i whose profile is neither AI nor
	 * active. Example: AI, inactive human, active human gives 0b010 = 2.
	 */
	public final int getOpenSeatMask() {
		int mask = 0;
		for (int iPlayer=0, len=players.size; iPlayer<len; iPlayer++) {
			PlayerProfile p = players.get(iPlayer);
			if (p.isAi() || p.active)
				continue;
			mask |= 1 << iPlayer;
		}
		return mask;
	}
	
	public final PlayerProfile getPlayer(int iSeat) {
		return players.get(iSeat);
	}

	public final void setPlayer(int iSeat, PlayerProfile player) {
		players.set(iSeat, player);
		// Rebuilds the list without duplicates so the counting methods see the new profile.
		removeDuplicates();
	}
	
	/**
	 * Returns the list of players present in the game
	 * @return The {@link PlayerProfile} representing the players being in the game.
	 */
	public final Array<PlayerProfile> getPlayers() {
		return players;
	}
	
	public final int getPlayerCount() {
		return players.size;
	}
	
	public final boolean hasSingleFreeSeat() {
		return countFreeSeats() == 1;
	}
	
	public final boolean hasAnyOpenSeat() {
		// The mask has the low players.size bits set; for example, three seats give 0b111 = 7.
		return hasOpenSeatIn((1 << players.size) - 1);
	}

	/**
	 * Visits the set bits from lowest to highest: numberOfTrailingZeros names the lowest seat, and
	 * the xor clears that bit for the next pass. Each set bit must name an existing seat.
	 */
	public final boolean hasOpenSeatIn(int mask) {
		while (mask != 0) {
			int iSeat = Long.numberOfTrailingZeros(mask);
			PlayerProfile player = getPlayer(iSeat);
			if (!player.isAi() && !player.active)
				return true;
			mask = (int) (mask ^ (1L << iSeat));
		}
		return false;
	}

	public final boolean hasReservedIn(int mask) {
		while (mask != 0) {
			int iSeat = Long.numberOfTrailingZeros(mask);
			PlayerProfile player = getPlayer(iSeat);
			if (player.active)
				return true;
			mask = (int) (mask ^ (1L << iSeat));
		}
		return false;
	}
	
	public final boolean hasLocalOnlyPlayer() {
		for (int seat = 0, len=players.size; seat<len; seat++)
			if (!players.get(seat).isGuest())
				return true;
		return  false;
	}
	
	public final boolean hasReservedPlayer() {
		for (int seat = 0, len=players.size; seat<len; seat++)
			if (players.get(seat).active)
				return true;
		return  false;
	}

	/**
	 * Compares the per-seat lists in order, so the same players in swapped seats are unequal.
	 * activePlayers is left out because it is derived from players.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		GameSetup<?> that = (GameSetup<?>) o;

		if (raceMode != that.raceMode) return false;
		if (!game.equals(that.game)) return false;
		if (!colors.equals(that.colors)) return false;
		if (!players.equals(that.players)) return false;
		if (!options.equals(that.options)) return false;
		if (!positions.equals(that.positions)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = game.hashCode();
		result = 31 * result + colors.hashCode();
		result = 31 * result + players.hashCode();
		result = 31 * result + options.hashCode();
		result = 31 * result + positions.hashCode();
		result = 31 * result + (raceMode ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		
		// Example output: "[g : p1(South:30.0), p2(South:60.0) {k=v}]".
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(game.name);
		sb.append(" : ");
		for (int i=0; i<players.size; i++) {
			if (i != 0)
				sb.append(", ");
			sb.append(players.get(i).name);
			sb.append("(");
			sb.append(directions[getSide(i)]);
			sb.append(":");
			sb.append(positions.items[i]);
			sb.append(")");
		}

		Map<String, ?> map = options.get();
		if (map.size() > 0) {
			sb.append(" {");
	        boolean first = true;
	        for (Map.Entry<String, ?> entry : map.entrySet()) {
	            if (!first) sb.append(", ");
	            sb.append(entry.getKey())
						.append("=")
						.append(entry.getValue());
	            first = false;
	        }
			sb.append("}");
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Takes a centred point with coordinates in -0.5..0.5 and shifts it to 0..1. p and q are then
	 * the distances to the west and south edges, and r and s the distances to the east and north
	 * edges. The nearest edge picks the side, giving 90 degrees per side plus progress along it.
	 * Example: (0.5, 0) shifts to (1, 0.5); r=0 is smallest, so the angle is 0.5*90+90 = 135. Ties
	 * fall to the last branch, so the bottom-left corner gives 360.
	 */
	public static float getPerimeterAngle(float x, float z) {
		float p = x + 0.5f;
		float q = z + 0.5f;
		float r = 1 - p;
		float s = 1 - q;

		final float SIDE_LENGTH = 1;

		if (q < r && q < s && q < p) {
			return p / SIDE_LENGTH * 90;
		} else if (r < q && r < s && r < p) {
			return q / SIDE_LENGTH * 90 + 90;
		} else if (s < r && s < q && s < p) {
			return 180 + r / SIDE_LENGTH * 90;
		} else {
			return 270 + s / SIDE_LENGTH * 90;
		}
	}

}
