/*
 * Keeps a compact record of finished games for one preset in a byte store and derives statistics
 * from it. Each entry holds a 16-bit score (match time in quarter units), then a player count byte
 * when the slot count is -1, then one signed 1-based index into playerIds per player, negated for
 * winners. load parses base-36 preference text into the store, and commit appends matches. compact
 * and removePlayer prune or reassign entries, and save writes back only entries with a saved
 * player. Every statistic walks entries by stepping entryOffset plus that entry's player count.
 */
package org.welvidex.backgammon.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.Arrays;
import java.util.UUID;

public final class GameHistory<V extends Preset<V>> {

	/* Structure
		Entry:	<score>;[<count>;]<player ids...>
		Numbers are written in base 36, a negative player id marks a winner.
		Entries separated by \n
	 */
	private final V game;
	/**
	 * Holds all entries back to back; position marks the end of used bytes, and every walk stops
	 * there.
	 */
	private final PagedByteStore buffer;

	/** Player ids, entries reference them by their 1-based index. */
	private UUID[] playerIds;
	/**
	 * Set whenever ids or entries change, so save knows it must rewrite the preferences; a
	 * successful save clears it.
	 */
	private boolean dirty;

	private final int scoreOffset;
	private final int countOffset;
	private final int entryOffset;
	private final int slotCount;

	/**
	 * With slots 2 an entry has its score at 0 and players from 2, 4 bytes in all; with slots -1
	 * the count byte sits at 2 and players start at 3.
	 */
	public GameHistory(final int slots, V game) {
		this.slotCount = slots;
		this.game = game;
		int o = 0;
		scoreOffset = o;
		o += 2;
		countOffset = o;
		o += (slots == -1) ? 1 : 0;
		entryOffset = o;
		buffer = new PagedByteStore();

		this.reset();
	}

	private void reset() {
		buffer.position = 0;
		playerIds = new UUID[0];
		this.dirty = true;
	}

	public final boolean load(Preferences prefs, String prefix, PlayerRegistry localPlayers) {
		try	{
			buffer.position = 0;

			int commas =  0;
			String playerstring = prefs.getString(prefix+"players");
			final int strlen1 = playerstring.length();

			// Each id ends with a newline, so the newline count sizes the array and a final
			// unterminated id is ignored.
			for(int i =0; i < strlen1; i++) {
				if (playerstring.charAt(i) == '\n')
					commas++;
			}
			playerIds = new UUID[commas];
			int basepos = 0;
			int clen = 0;
			boolean dirty = false;
			for(int i =0; i < strlen1; i++) {
				if (playerstring.charAt(i) == '\n') {
					String uuidstr = playerstring.substring(basepos, i);
					try {
						// The text null keeps a freed slot empty; text that is not a UUID is taken
						// as a player name, and the history is marked dirty so save rewrites it as
						// a UUID.
						playerIds[clen] = "null".equals( uuidstr ) ? null : UUID.fromString( uuidstr );
					} catch(Exception ignored) {
						playerIds[clen] = localPlayers.idsByName.get( uuidstr );
						dirty = true;
					}
					basepos = i + 1;
					clen++;
				}
			}

			String historystring = prefs.getString(prefix+"history");

			// Parse
			int sign = 1;
			int number=0;
			int count=slotCount;
			int pos = -1;
			final int strlen2 = historystring.length();
			// A token is stored only when its ';' or newline is seen. pos is the token's place in
			// the entry: 0 is the score, 1 is the count in variable mode, and pos returns to -1
			// after the last player so the next token starts a new entry. Example with slots 2:
			// a;1;-2 plus newline stores score 10, then bytes 1 and -2.
			for(int i=0; i < strlen2; i++ ) {
				char c = historystring.charAt(i);
				if (c=='\n' || c==';') {
					number *= sign;
					++pos;
					if (pos == 0) {
						buffer.writeShort(number);
					}
					else {
						buffer.writeByte((byte) number);
						if (slotCount == -1) {
							if (pos == 1)
								count = number;
							if (pos == count+1)
								pos = -1;
						}
						else {
							if (pos == count)
								pos = -1;
						}
					}
					sign=1;
					number=0;
				}
				else {
					if (c == '-')
						sign = -1;
					else
						number = (number * 36) + Character.digit(c, 36);
				}
			}
			// Assigned only once the whole text has parsed; compact below can still set it when it
			// prunes entries.
			this.dirty = dirty;

			compact(localPlayers);
		} catch(Exception e) {
			Gdx.app.debug("GameHistory", "Game History load failed for '" + game.name + "' : " + e.getMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private int getEntryCount(int position) {
		return (slotCount == -1) ? buffer.getByte(position+ countOffset) : slotCount;
	}

	public final boolean save(Preferences prefs, String prefix, PlayerRegistry localPlayers) {
		// Compacting first means pruned entries and dropped ids are what gets written; with
		// nothing changed, preferences are left untouched and true is returned.
		compact(localPlayers);
		if (!dirty)
			return true;
		try {
			StringBuilder sb = new StringBuilder();

			int count=playerIds.length;
			// Trailing freed slots are dropped, while inner ones are appended as the text null,
			// which load turns back into null so later indices keep their place.
			while(count > 0 && playerIds[count-1] == null )
				count--;
			for (int i=0; i<count; i++) {
				sb.append(playerIds[i]);
				sb.append('\n');
			}
			prefs.putString(prefix+"players", sb.toString());
			sb.delete( 0, sb.length() );

			// Write only entries involving at least one player that must be saved
			for(int i=0; i<buffer.position; i+= entryOffset + count) {
				int score = buffer.getShort(i+ scoreOffset);
				count = getEntryCount(i);
				boolean skip = true;
				for (int k=0; skip && k<count; k++) {
					int pi = buffer.getByte(i+ entryOffset +k);
					pi = (pi < 0) ? -pi : pi;
					PlayerProfile player = localPlayers.findProfile(playerIds[pi-1]);
					// The loop stops at the first participant with a known profile that is not AI,
					// guest or active, and only then is the entry written. compact keeps AI
					// players, so entries whose only such players are AI stay in memory but are
					// not saved.
					skip = (player == null || player.isAi() || player.isGuest() || player.active);
				}
				if (skip)
					continue;
				sb.append(Integer.toString(score, 36));
				sb.append(";");
				if (slotCount == -1) {
					sb.append(Integer.toString(count, 36));
					sb.append(";");
				}
				for( int k=0; k < count; k++) {
					sb.append(Integer.toString(buffer.getByte(i+ entryOffset +k), 36));
					sb.append((k == count-1) ? "\n" : ";");
				}
			}
			prefs.putString(prefix+"history", sb.toString());
			prefs.flush();
			this.dirty = false;
		} catch(Exception e) {
			Gdx.app.debug("GameHistory", "Game History save failed '" + game.name + "' : " + e.getMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Stores time times four as the score, then each player's index, negated where the player's
	 * bit is set in the result mask. Example: result 0b10 with two players stores player 0 as its
	 * index and player 1 as minus its index. In fixed mode a different player count throws.
	 */
	public final void commit(Match<V> match) {
		int count = match.config.players.size;

		buffer.writeShort((int)(match.time*4) & 0xFFFF);
		if (slotCount == -1)
			buffer.writeByte( (byte)count );
		else if (slotCount != count)
			throw new GdxRuntimeException("Invalid commit, expecting : " + slotCount + ", received : " + count);

		for (int i=0; i<count; i++) {
			byte p = getOrAddPlayer(match.config.getPlayer(i).getEffectiveId());
			if ((match.getResult() & (1 << i)) != 0)
				p = (byte) -p;
			buffer.writeByte(p);
		}
		dirty = true;
	}

	public final void compact(PlayerRegistry localPlayers) {
		// 1. Ensure special players are in player list
		getOrAddPlayer(PlayerRegistry.GUEST_ID);
		for (UUID id : playerIds)
			getOrAddPlayer(id);

		// 2. Compute which players to keep (known, not guest, not active).
		boolean[] keeps = new boolean[playerIds.length];
		for(int i=0; i<playerIds.length; i++) {
			if (playerIds[i] == null)
				continue;
			PlayerProfile p = localPlayers.findProfile(playerIds[i]);
			// Players whose profile no longer exists are folded into the guest index by
			// removePlayer, freeing their slot.
			keeps[i] = !(p == null || p.isGuest() || p.active);
			if (p == null)
				removePlayer(playerIds[i]);
		}

		// 3. Remove the entries without any player to keep.
		for(int i=0; i<buffer.position; ) {
			int count = getEntryCount(i);
			boolean keep = false;
			for (int k=0; !keep && k<count; k++) {
				int pi = Math.abs(buffer.getByte(i + entryOffset + k))-1;
				keep = pi >= 0 && pi < keeps.length && keeps[pi];
			}
			if (!keep) {
				buffer.removeBytes(i, entryOffset + count);
				dirty = true;
			}
			else {
				i += entryOffset + count;
			}
		}
	}

	/**
	 * Rewrites every reference to the player as the guest index, keeping the sign so a win stays a
	 * win, then frees the slot for reuse. The guest index is fetched first because fetching it may
	 * grow playerIds.
	 */
	public final void removePlayer(UUID id) {
		byte pids = getOrAddPlayer(PlayerRegistry.GUEST_ID);
		byte gid = (byte)-pids;
		byte pid = findPlayer(id);
		if (pid == -1)
			return;
		for(int i=0; i<buffer.position; ) {
			int count = getEntryCount(i);
			for( int k=0; k < count; k++) {
				byte pi = buffer.getByte(entryOffset + i +k);
				if (pi == pid)
					buffer.setByte(entryOffset+ i+ k, pids );
				else if (pi == -pid)
					buffer.setByte(entryOffset+ i+ k, gid );
			}
			i+= entryOffset + count;
		}
		playerIds[pid-1] = null;
		dirty = true;
	}

	/**
	 * Returns the 1-based index of an id, reusing the first freed slot before growing the array by
	 * one.
	 */
	private byte getOrAddPlayer(UUID playerID) {
		int count = playerIds.length;
		for( int i=0; i<count; i++) {
			if (playerIds[i] != null && playerIds[i].equals(playerID))
				return (byte)(i+1);
		}
		count = playerIds.length;
		for( int i=0; i<count; i++) {
			if (playerIds[i] == null) {
				playerIds[i] = playerID;
				return (byte)(i+1);
			}
		}
		UUID[] journal = new UUID[playerIds.length+1];
		System.arraycopy(playerIds, 0, journal, 0, playerIds.length);
		playerIds = journal;
		journal[playerIds.length-1] = playerID;
		if (!PlayerRegistry.GUEST_ID.equals(playerID))
			Gdx.app.debug("GameHistory", "Player '" + playerID + "' added to game history '" + game.name + "'" );
		return (byte) playerIds.length;
	}

	/**
	 * 1-based index, or -1 when absent; callers treat any negative result as absent.
	 */
	public final byte findPlayer(UUID playerID) {
		for( int i=0; i<playerIds.length; i++) {
			if (playerIds[i] != null && playerIds[i].equals(playerID))
				return (byte)(i+1);
		}
		return -1;
	}

	/**
	 * Scores are in quarter units, so entries of 10 and 6 give 4.0. A store that throws while
	 * being read is cleared by reset and reads as 0.
	 */
	public final float getTotalScore() {
		try {
			int score = 0;
			for(int i=0; i<buffer.position; i+= entryOffset + getEntryCount(i)) {
				score += buffer.getShort(i+ scoreOffset);
			}
			return score / 4.0f;
		} catch(Exception e) {
			reset();
			return 0;
		}
	}

	/**
	 * index is 0-based here, unlike entry bytes; past the end the guest id is returned.
	 */
	public final UUID getPlayer(int index) {
		if (index >= playerIds.length)
			return PlayerRegistry.GUEST_ID;
		else
			return playerIds[index];
	}

	/**
	 * Replays all games in order with Elo, starting everyone at 1500. Row p holds player p's
	 * rating before any game in column 0 and after game g in column g. Single-player games add a
	 * column without changing ratings, and out-of-range indices count as the guest.
	 */
	public final float[][] computeRatings() {
		int count = countGames();
		byte guestId = (byte) (getOrAddPlayer( PlayerRegistry.GUEST_ID ) - 1);
		int pcount = playerIds.length;

		// Temporary attributes
		int[] played = new int[pcount];
		double[] rating = new double[pcount];
		double[] ratingPoints = new double[pcount];

		Arrays.fill(rating, 1500);
		float[][] dest = new float[playerIds.length][count + 1];
		for(int i=0; i<pcount; i++) {
			dest[i][0] = (float) rating[i];
		}
		count = 0;

		for(int i=0; i<buffer.position; ) {
			count++;
			int gCount = getEntryCount(i);

			// Update ELO rating
			if (gCount > 1) {// No elo if one player
				// pWIdx ends up as the number of winners; each participant's ratingPoints is
				// zeroed first.
				int pWIdx = 0;
				for (int level=0; level<gCount; level++) {// Iterate levels
					int pbId = buffer.getByte(entryOffset +i+ level);
					if (pbId < 0)
						pWIdx++;
					int pbIdx = (pbId < 0) ? -pbId-1 : pbId-1;
					if (pbIdx < 0 || pbIdx >= pcount)
						pbIdx = guestId;
					ratingPoints[pbIdx] = 0.0;
				}

				// Now compute ratings
				for (int level1=0; level1<gCount; level1++) {
					int pwId = buffer.getByte(entryOffset +i+ level1);
					// With w winners, a winner scores 0.5/w + 0.5 and a loser 0.5 - 0.5/w, and
					// everyone gets 0.5 when none won. One of two winners gives 1 and 0; two
					// winners of three give 0.75 and 0.25.
					double pW = (pwId < 0) ? 0.5f/pWIdx + 0.5f : (pWIdx == 0) ? 0.5f : 0.5f - 0.5f/pWIdx;
					int pwIdx = (pwId < 0) ? -pwId-1 : pwId-1;
					if (pwIdx < 0 || pwIdx >= pcount)
						pwIdx = guestId;

					// K factor
					double K = (played[pwIdx] < 30) ?  40 : 10;
					if (rating[pwIdx] < 2400 )
						K = 20;

					double QA = Math.pow(10, rating[pwIdx] / 400);
					for (int level2=0; level2<gCount; level2++) {
						if (level2 == level1)
							continue;
						int pwjId = buffer.getByte(entryOffset +i+ level2);
						int pwjIdx = (pwjId < 0) ? -pwjId-1 : pwjId-1;
						if (pwjIdx < 0 || pwjIdx >= pcount)
							pwjIdx = guestId;
						// Slots mapped to the same index, such as two guests, are not paired.
						if (pwjIdx == pwIdx)
							continue;
						double QB = Math.pow(10, rating[pwjIdx] / 400);
						double expectedA = QA / (QA + QB);
						ratingPoints[pwIdx] += K * (pW - expectedA);
					}
				}

				// Update ratings
				for (int level1=0; level1<gCount; level1++) {
					int pwId = buffer.getByte(entryOffset +i+ level1);
					int pwIdx = (pwId < 0) ? -pwId-1 : pwId-1;
					if (pwIdx < 0 || pwIdx >= pcount)
						pwIdx = guestId;
					rating[pwIdx] += ratingPoints[pwIdx];
					played[pwIdx]++;
				}
			}

			for(int k=0; k<pcount; k++) {
				dest[k][count] = (float) rating[k];
			}

			i+= entryOffset + gCount;
		}
		return dest;
	}

	/**
	 * type 0 counts games this player won alone, type 1 games won alongside other winners, and
	 * type 2 games not won. dest is indexed by the player's own game order, so it needs one cell
	 * per game they played.
	 */
	public final void countPlacementsFor(int type, int[] dest, UUID playerID) {
		byte iid = findPlayer(playerID);
		if (iid < 0)
			return;
		int offset = 0;
		for(int i=0; i<buffer.position; ) {
			int count = getEntryCount(i);

			boolean avail = false, win = false, lost = false;
			for (int k=0; k<count; k++) {
				byte pi = buffer.getByte(entryOffset + i +k);
				if (pi == iid) {
					avail = true;
				}
				else if (pi == -iid) {
					avail = true;
					win = true;
				}
				else if (pi < 0) {
					lost = true;
				}
			}
			if (avail) {
				if (win && !lost) {
					if (type == 0) dest[offset]++;
				}
				else if (win) {
					if (type == 1) dest[offset]++;
				}
				else {
					if (type == 2) dest[offset]++;
				}
				offset++;
			}
			i+= entryOffset + count;
		}
	}

	/**
	 * Same categories for every game (one winner, several, none), with dest[g] for game g.
	 */
	public final void countPlacements(int type, int[] dest) {
		int offset = 0;
		for (int i=0; i<buffer.position; ) {
			int count = getEntryCount(i);

			int wins = 0;
			for (int k=0; k<count; k++) {
				byte pi = buffer.getByte( entryOffset + i +k);
				if (pi < 0)
					wins++;
			}

			if (wins == 1) {
				if (type == 0) dest[offset]++;
			}
			else if (wins > 1) {
				if (type == 1) dest[offset]++;
			}
			else {
				if (type == 2) dest[offset]++;
			}

			offset++;
			i+= entryOffset + count;
		}
	}

	public final int countGames() {
		int individual = 0;
		for(int i=0; i<buffer.position; ) {
			int count = getEntryCount(i);
			individual++;
			i+= entryOffset + count;
		}
		return individual;
	}

	public final int getGameCount() {
		return countGames();
	}

	public final int countSoloWins() {
		int wins=0;
		for(int i=0; i<buffer.position; ) {
			int count = getEntryCount(i);
			int n = 0;
			for (int k=0; k<count; k++) {
				if (buffer.getByte(entryOffset + i +k) < 0)
					n++;
			}
			if (n == 1)
				wins++;
			i+= entryOffset + count;
		}
		return wins;
	}

	/**
	 * Counts games in which exactly one winner has a selectable profile; unselectable winners are
	 * ignored.
	 */
	public final int countActiveWins(PlayerRegistry localPlayers) {
		int wins=0;
		for(int i=0; i<buffer.position; ) {
			int count = getEntryCount(i);
			int pc = 0;
			for (int k=0; k<count; k++) {
				byte pi = buffer.getByte(entryOffset + i +k);
				if (pi < 0) {
					PlayerProfile player = localPlayers.findProfile(playerIds[-pi-1]);
					if (player != null && player.isSelectable()) {
						pc++;
					}
				}
			}
			if (pc == 1)
				wins++;
			i+= entryOffset + count;
		}
		return wins;
	}

	public final int countGamesWith(UUID playerID) {
		int games=0;
		byte iid = findPlayer(playerID);
		if (iid < 0)
			return 0;

		for(int i=0; i<buffer.position; ) {
			int count = getEntryCount(i);
			for (int level=0; level<count; level++) {
				byte pi = buffer.getByte(entryOffset + i +level);
				if (pi == iid || pi == -iid) {
					games++;
					break;
				}
			}
			i+= entryOffset + count;
		}
		return games;
	}

	/**
	 * A win counts only when the player is the sole winner.
	 */
	public final int countWins(UUID pid) {
		byte iid = findPlayer(pid);
		if (iid == -1)
			return 0;
		int wins = 0;
		for(int i=0; i<buffer.position; ) {
			int count = getEntryCount(i);
			boolean win = false, lost = false;
			for (int k=0; k<count; k++) {
				byte pi = buffer.getByte(entryOffset + i +k);
				if (pi == -iid) {
					win = true;
				}
				else if (pi < 0) {
					lost = true;
				}
			}
			if (win && !lost)
				wins++;

			i+= entryOffset + count;
		}
		return wins;
	}

	/**
	 * Adds each entry's score once if the player appears in it, then converts quarter units back.
	 */
	public final float getScoreFor(UUID playerID) {
		int score = 0;
		byte iid = findPlayer(playerID);
		if (iid >= 0) {
			for (int i = 0; i < buffer.position; ) {
				int count = getEntryCount(i);
				for (int k = 0; k < count; k++) {
					byte pi = buffer.getByte(entryOffset + i +k);
					if (pi == iid || pi == -iid) {
						score += buffer.getShort(i + scoreOffset);
						break;
					}
				}
				i += entryOffset + count;
			}
		}
		return score / 4.0f;
	}

}
