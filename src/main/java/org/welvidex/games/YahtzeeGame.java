/*
 * Runs a multi-player Yahtzee match whose whole state sits in one int array, with per-slot totals
 * published to a SlotGroup. update lists the legal actions for the active slot by calling record
 * with encodings from three bit-field views: lock toggles, every reachable roll outcome and
 * unfilled score lines. step hands the chosen action to refresher, which the views are built on.
 * It then applies the Yahtzee bonus, refreshes totals and ends the match once every slot has all
 * 13 lines filled. Scoring reads the five dice cells directly through helpers such as countDice
 * and maxOfKind.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.GdxRuntimeException;
import org.welvidex.util.achievements.Achievement;
import org.welvidex.leaderboard.Leaderboard;
import org.welvidex.util2.StringUtils;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.GameModule;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.StateTree;
import org.welvidex.search.BitIndexedResource;

public final class YahtzeeGame extends Match<YahtzeeGame.GameInfo> {

	//board[0]: rolls made this turn | board[1]: lock bits | board[2-6]: dice values
	//board[7+slot]: yahtzee counter | board[13+13*slot+line]: score lines

	private final int[] scratch = new int[5];
	private final SlotGroup totals;
	private final IntValueArray board;

	public final StateTree refresher;
	public final MarkAction markAction;
	public final LockAction lockAction;
	public final RollAction rollAction;

	public YahtzeeGame( GameSetup<GameInfo> setup ) {
		// 91 cells fit the 13 header cells plus 13 score lines for each of six slots (13 + 13 *
		// 6).
		super( setup, new GameModule[] { new IntValueArray( 91 ), new SlotGroup( setup.players.size, setup.game.leaderboard ) } );

		totals = getModule( SlotGroup.class );
		board = getModule( IntValueArray.class );
		// restore runs the base behaviour and then clears the dirty flag, so applying an action
		// through refresher leaves the game not dirty.
		refresher = new StateTree() {
			@Override
			public final void restore( int state ) {
				super.restore( state );
				setDirty( false );
			}
		};
		markAction = new MarkAction();
		lockAction = new LockAction();
		rollAction = new RollAction();

		// Dice start at -1 to mean not rolled. Every score line starts at -1, which getScore and
		// the totals loop in step read as unfilled.
		for (int i = 0; i < 5; i++) {
			board.setValue( 2 + i, -1 );
		}
		for (int i = 0; i < setup.players.size * 13; i++) {
			board.setValue( 13 + i, -1 );
		}
	}

	@Override
	public final Action<GameInfo, YahtzeeGame> createController() {
		// The second game is built fresh from the same config, so it starts from the constructor's
		// blank state, and is paired with this one in a StateCopy.
		return new StateCopy<>( this, new YahtzeeGame( config ) );
	}

	public final IntValueArray onFinish() {
		return board;
	}

	@Override
	public final void update() {
		int mask = getActiveMask();
		// With no active slot, no legal actions are recorded.
		if (mask == 0) return;
		int rollCount = getRollCount();
		//Lock dice
		if (rollCount > 0) {
			for (int d = 0; d < 5; d++) {
				// Each die gets one action that flips its current lock. These are offered only
				// after the first roll of the turn.
				record( lockAction.encode( d, !isLocked( d ) ) );
			}
		}
		//Roll dice
		if (rollCount < 3) {
			// Every outcome of the unlocked dice is recorded: with two dice locked that is 6^3 =
			// 216 roll actions. No roll actions are recorded once three rolls are made.
			enumerateDice( 0, scratch );
		}
		//Mark Score
		if (rollCount > 0) {
			// The lowest set bit of the active mask picks the slot whose unfilled lines (-1) can
			// be marked.
			int slotIx = Integer.numberOfTrailingZeros( getActiveMask() );
			for (int score = 0; score < 13; score++) {
				if (getScore( slotIx, score ) == -1) {
					record( markAction.getAt( score ) );
				}
			}
		}
	}

	private void enumerateDice( int ix, int[] values ) {
		// Recursion fills the shared scratch array in die order; at ix == 5 all five faces are set
		// and one roll action is recorded.
		if (ix == 5) {
			record( rollAction.getIndexed( values[0], values[1], values[2], values[3], values[4] ) );
		} else if (isLocked( ix )) {
			// A locked die keeps its current face, so only unlocked dice branch over faces 1 to 6.
			values[ix] = getDie( ix );
			enumerateDice( ix + 1, values );
		} else {
			for (int i = 1; i <= 6; i++) {
				values[ix] = i;
				enumerateDice( ix + 1, values );
			}
		}
	}

	//----------

	public final int getDie( int ix ) {
		return board.values[ix + 2];
	}

	public final int getRollCount() {
		return board.values[0];
	}

	public final boolean isLocked( int ix ) {
		// Shift binds tighter than &, so this tests bit ix of the lock mask in board[1]. For
		// example, die 2 locked is bit value 4.
		return (1 << ix & board.values[1]) != 0;
	}

	/**
	 * Applies the given action to the game state.
	 */
	@Override
	public final void step( int action ) {
		super.step( action );
		// slotIx and hadFiveOfKind are read before the action is applied, because a mark action
		// rotates the active mask and resets the dice to -1.
		int slotIx = Integer.numberOfTrailingZeros( getActiveMask() );
		boolean hadFiveOfKind = maxOfKind() == 5;
		refresher.restore( action );

		if (markAction.hasValue( action ) &&
			markAction.getCategory( action ) == 12) {
			computeScore( slotIx, markAction.getCategory( action ) );
		}

		// Add bonus for Yahtzee
		if (rollAction.hasValue( action ) && !hadFiveOfKind && maxOfKind() == 5) {
			// Yes, and does the yahtzee slot contain a previously scored yahtzee?
			if (getScore( slotIx, 11 ) > 0) {
				// The 100 is added onto line 11 itself, so a scored 50 becomes 150 after one
				// bonus. A Yahtzee line scored as 0 earns no bonus. The counter below rises on
				// every roll that forms a new five of a kind either way.
				board.addToValue( 13 + 13 * slotIx + 11, 100 );
			}

			//Increase Yahtzee counter
			board.addToValue( 7 + slotIx, 1 );
		}

		//Update player sumup if score was modified
		if (markAction.hasValue( action )) {
			int playerCount = config.players.size;
			// Stays true only if every slot has all 13 lines filled, which ends the match below.
			boolean gotDisconnectedBall = true;
			for (int slotId = 0; slotId < playerCount; slotId++) {
				int sum = 0;
				// complete turns false at the first unfilled line and stays false for the rest of
				// that slot.
				boolean complete = true;
				for (int score = 0; score < 13; score++) {
					int scoreValue = getScore( slotId, score );
					if (scoreValue != -1) sum += scoreValue;
					else complete = false;
					if (complete) {
						// Perform upper bonus allocation to correct row
						if (score == 5 && sum >= 63) sum += 35;
					}
				}
				// Partial sums are published too, and complete tells whether that slot's card is
				// full.
				totals.setSlot( slotId, sum, complete );
				if (complete && slotId == slotIx) {
					getScore( slotIx, 17 );
				}
				gotDisconnectedBall &= complete;
			}

			if (gotDisconnectedBall) {
				// The match ends with the slot chosen by getRules().findBestSlot(true), and the
				// return skips notifyStart.
				endWithResult( getRules().findBestSlot( true ) );
				return;
			}
		}
		notifyStart();
	}

	//----------

	/** Sums the upper slots of a scoreboard. */
	public final int getUpperSum( int slotId ) {
		int sum = 0;
		int a = getScore( slotId, 0 );
		int b = getScore( slotId, 1 );
		int c = getScore( slotId, 2 );
		int d = getScore( slotId, 3 );
		int e = getScore( slotId, 4 );
		int f = getScore( slotId, 5 );
		if (a >= 0) sum += a;
		if (b >= 0) sum += b;
		if (c >= 0) sum += c;
		if (d >= 0) sum += d;
		if (e >= 0) sum += e;
		if (f >= 0) sum += f;
		return sum;
	}

	/** Sums the lower slots of a scoreboard. */
	public final int getLowerSum( int slotId ) {
		// As in getUpperSum, unfilled lines count as 0. The Yahtzee line includes any 100-point
		// bonuses added onto it in step.
		int sum = 0;
		int five = getScore( slotId, 6 );
		int six = getScore( slotId, 7 );
		int fullHouse = getScore( slotId, 8 );
		int lanes = getScore( slotId, 9 );
		int strikes = getScore( slotId, 10 );
		int yahtzee = getScore( slotId, 11 );
		int chance = getScore( slotId, 12 );
		if (five >= 0) sum += five;
		if (six >= 0) sum += six;
		if (fullHouse >= 0) sum += fullHouse;
		if (lanes >= 0) sum += lanes;
		if (strikes >= 0) sum += strikes;
		if (yahtzee >= 0) sum += yahtzee;
		if (chance >= 0) sum += chance;
		return sum;
	}

	/**
	 * Returns the score value for given line, or -1 if not consolidated.
	 *
	 * @param slotId The player slot
	 * @param line   The line index in [0, 17]. 17=Grand total
	 * @return The score value or -1
	 */
	public final int getScore( int slotId, int line ) {
		if (line < 13) {
			return board.values[13 + 13 * slotId + line];
		} else if (line == 13) { //Upper sum
			int a = getScore( slotId, 0 );
			int b = getScore( slotId, 1 );
			int c = getScore( slotId, 2 );
			int d = getScore( slotId, 3 );
			int e = getScore( slotId, 4 );
			int f = getScore( slotId, 5 );
			if (a == -1 || b == -1 || c == -1 || d == -1 || e == -1 || f == -1) return -1;
			return a + b + c + d + e + f;
		} else if (line == 14) { //Upper bonus
			int sum = getScore( slotId, 13 );
			// The upper bonus is 35 once the upper sum reaches 63: an upper sum of 62 gives 0 and
			// 63 gives 35.
			return sum == -1 ? -1 : (sum < 63 ? 0 : 35);
		} else if (line == 15) { //Upper total
			int sum = getScore( slotId, 13 );
			return sum == -1 ? -1 : (sum < 63 ? sum : sum + 35);
		} else if (line == 16) { //Down sum
			int five = getScore( slotId, 6 );
			int six = getScore( slotId, 7 );
			int fullHouse = getScore( slotId, 8 );
			int lanes = getScore( slotId, 9 );
			int strikes = getScore( slotId, 10 );
			int yahtzee = getScore( slotId, 11 );
			int chance = getScore( slotId, 12 );
			if (five == -1 || six == -1 || fullHouse == -1 || lanes == -1 || strikes == -1 || yahtzee == -1 || chance == -1) return -1;
			return five + six + fullHouse + lanes + strikes + yahtzee + chance;
		} else if (line == 17) { //Both sides total
			// The grand total is the upper total plus the lower sum. For example, an upper sum of
			// 70 (105 with bonus) plus a lower sum of 150 gives 255.
			int five = getScore( slotId, 15 );
			int six = getScore( slotId, 16 );
			return five == -1 || six == -1 ? -1 : five + six;
		} else throw new GdxRuntimeException( "Invalid score line : " + line );
	}

	/**
	 * Computes the value of the given line.
	 *
	 * @param slotId The player slot
	 * @param line   The line index in [0-12].
	 * @return The score value
	 */
	public final int computeScore( int slotId, int line ) {
		// Scores come from the current five dice cells, whatever the line already holds.
		switch (line) {
			case 0:
				return 1 * countDice( 1 );
			case 1:
				return 2 * countDice( 2 );
			case 2:
				return 3 * countDice( 3 );
			case 3:
				return 4 * countDice( 4 );
			case 4:
				return 5 * countDice( 5 );
			case 5:
				return 6 * countDice( 6 );
			case 6:
				return maxOfKind() >= 3 ? sumDice() : 0;
			case 7:
				return maxOfKind() >= 4 ? sumDice() : 0;
			case 8:
				if (isFullHouse() || (getScore( slotId, 11 ) > 0 && maxOfKind() == 5)) return 25;
				return 0;
			case 9:
				if (isSmallStraight() || (getScore( slotId, 11 ) > 0 && maxOfKind() == 5)) return 30;
				return 0;
			case 10:
				if (isLargeStraight() || (getScore( slotId, 11 ) > 0 && maxOfKind() == 5)) return 40;
				return 0;
			case 11:
				return maxOfKind() == 5 ? 50 : 0;
			case 12:
				return sumDice();
		}
		// Lines outside 0-12 score 0.
		return 0;
	}

	public final boolean isFullHouse() {
		// Needs exactly three of one face and exactly two of another, so five of a kind on its own
		// is not a full house here.
		for (int i = 1; i <= 6; i++) {
			if (countDice( i ) == 3) {
				for (int j = 1; j <= 6; j++) {
					if (i != j && countDice( j ) == 2) return true;
				}
			}
		}
		return false;
	}

	private boolean isSmallStraight() {
		// Accepts any of the runs 2-5, 1-4 or 3-6. Dice order does not matter because containsDie
		// scans all five dice.
		return containsDie( 2 ) && containsDie( 3 ) && containsDie( 4 ) && containsDie( 5 ) ||
			   containsDie( 2 ) && containsDie( 3 ) && containsDie( 4 ) && containsDie( 1 ) ||
			   containsDie( 6 ) && containsDie( 3 ) && containsDie( 4 ) && containsDie( 5 );
	}

	public final boolean isLargeStraight() {
		// A 2-5 run plus a 1 or a 6 covers both runs, 1-5 and 2-6.
		return containsDie( 2 ) && containsDie( 3 ) && containsDie( 4 ) && containsDie( 5 ) &&
			   (containsDie( 1 ) || containsDie( 6 ));
	}

	public final boolean isSelectable( int line ) {
		// With zero or several active slots, every line is reported true. With exactly one, a line
		// is true only when it already holds a score (>= 0).
		int bc = Integer.bitCount( getActiveMask() );
		if (bc != 1) return true; //Several active slots -> all score lines are selectable
		int slotId = Integer.numberOfTrailingZeros( getActiveMask() );
		return getScore( slotId, line ) >= 0;
	}

	private boolean containsDie( int face ) {
		for (int i = 0; i < 5; i++) {
			if (board.values[i + 2] == face) return true;
		}
		return false;
	}

	public final int countDice( int face ) {
		int count = 0;
		for (int i = 0; i < 5; i++) {
			if (board.values[i + 2] == face) count++;
		}
		return count;
	}

	public final int maxOfKind() {
		int max = 0;
		for (int i = 1; i <= 6; i++) {
			int count = countDice( i );
			if (count > max) max = count;
		}
		return max;
	}

	public final int mostCommonDie() {
		// Strict > keeps the lower face on ties, so 2,2,5,5,6 gives 2. When all dice are unrolled
		// (-1), the result is 0.
		int sum = 0, result = 0;
		for (int i = 1; i <= 6; i++) {
			int count = countDice( i );
			if (count > sum) {
				sum = count;
				result = i;
			}
		}
		return result;
	}

	private int sumDice() {
		int sum = 0;
		for (int d = 0; d < 5; d++) {
			sum += board.values[2 + d];
		}
		return sum;
	}

	//------------------------------------------------------------------------------------------------------------------

	/** The bit field state encoding/decoding dice locks. */
	public final class LockAction extends BitFieldView {
		public LockAction() {
			// Field 0 of the encoding carries the die index, and field 1 carries the lock flag.
			super( refresher, 3, 1 );
		}

		public final int encode( int dieIndex, boolean lock ) {
			return super.getIndexed( dieIndex, lock ? 1 : 0 );
		}

		private boolean isLockSet( int action ) {
			return extractBits( action, 1 ) == 1;
		}

		@Override
		public final void onChange( int action ) {
			// Sets or clears only the bit for the encoded die and leaves the other locks as they
			// are.
			int locked = board.values[1];
			if (isLockSet( action )) {
				board.setValue( 1, locked | (1 << extractBits( action, 0 )) );
			} else {
				board.setValue( 1, locked & ~(1 << extractBits( action, 0 )) );
			}
		}

		@Override
		public final String describe( int action ) {
			return StringUtils.format( "%08x [Lock dice %d to %b]", action, extractBits( action, 0 ), isLockSet( action ) );
		}
	}

	//------------------------------------------------------------------------------------------------------------------

	/** The bit field state encoding/decoding selected scoring. */
	public final class MarkAction extends BitFieldView {
		public MarkAction() {
			super( refresher, 4 );
		}

		@Override
		public final int getAt( int line ) {
			return super.getAt( line );
		}

		public final int getCategory( int action ) {
			return extractBits( action, 0 );
		}

		/**
		 * This is the action that terminate current turn.
		 */
		@Override
		public final void onChange( int action ) {
			//Consolidate the score.
			int player = Integer.numberOfTrailingZeros( getActiveMask() );
			// The computed score goes to the first active slot. Then locks, roll count and dice
			// are reset so the next slot starts a fresh turn, and the active mask is rotated last.
			board.setValue( 13 + 13 * player + extractBits( action, 0 ),
							computeScore( player, extractBits( action, 0 ) ) );
			//Clear locks
			board.setValue( 1, 0 );
			//Reset for next turn
			board.setValue( 0, 0 );
			for (int i = 0; i < 5; i++) {
				board.setValue( 2 + i, -1 );
			}
			//Terminate turn
			rotateMask();
		}

		@Override
		public final String describe( int action ) {
			return StringUtils.format( "%08x [Mark line %d]", action, extractBits( action, 0 ) );
		}
	}

	//------------------------------------------------------------------------------------------------------------------

	/** The bit field state encoding/decoding dice rolls. */
	public final class RollAction extends BitFieldView {
		public RollAction() {
			super( refresher, (byte) 0 );
		}

		public final int getDieValue( int action, int i ) {
			return super.extractBits( action, i );
		}

		@Override
		public final void onChange( int action ) {
			// A field of 0 leaves that die unchanged. update encodes locked dice with their
			// current face, so those dice are rewritten with the same value. Each roll adds one to
			// board[0], and update offers rolls only while that count is below 3.
			for (int i = 0; i < 5; i++) {
				int value = super.extractBits( action, i );
				if (value > 0) {
					board.setValue( 2 + i, value );
				}
			}
			//Increment the roll counter
			board.addToValue( 0, 1 );
		}

		@Override
		public final String describe( int action ) {
			return StringUtils.format( "%08x [Rolled %d %d %d %d %d]", action, super.extractBits( action, 0 ), super.extractBits( action, 1 ), super.extractBits( action, 2 ),
						   super.extractBits( action, 3 ), super.extractBits( action, 4 ) );
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	public static final class GameInfo extends Preset<GameInfo> {
		/**
		 * Leaderboard scores use the highestScoreInRange format over 0 to 1000.
		 */
		public final Leaderboard leaderboard = new Leaderboard( "lb.yahtzee", "icon-yahtzee", Leaderboard.ScoreFormat.highestScoreInRange( 0, 1000 ) );
		public final Achievement luckyAchievement = new Achievement( "ach.lucky", "ach.lucky.text", "icon-yahtzee" );
		public final Achievement doubleAchievement = new Achievement( "ach.yahtzee.double", "ach.yahtzee.double.text", "icon-yahtzee" );
		public final Achievement tripleAchievement = new Achievement( "ach.yahtzee.triple", "ach.yahtzee.triple.text", "icon-yahtzee" );
		public final Achievement fullBoardAchievement = new Achievement( "ach.full.board", "ach.full.board.text", "icon-yahtzee" );
		public final Achievement masterAchievement = new Achievement( "ach.yahtzee.master", "ach.yahtzee.master.text", "icon-yahtzee" );

		public GameInfo( PlayerRegistry players ) {
			super( players, "yahtzee", 15, 4, 3, 4, 20, 0, 1, 2, 3, 4, 5, 6 );
			addTile( leaderboard );
			addMarker( fullBoardAchievement );
			addMarker( luckyAchievement );
			addMarker( masterAchievement );
			addMarker( doubleAchievement );
			addMarker( tripleAchievement );
			addSheet( players.findProfile( PlayerRegistry.AI_IDS[2] ) );
		}

		@Override
		public final BitIndexedResource createHelper( int seatId, Match<GameInfo> state, int level ) {
			// Each seat's helper is a YahtzeeStrategy over the given state at the requested level;
			// the cast requires the state to be a YahtzeeGame.
			return new YahtzeeStrategy( (YahtzeeGame) state, level );
		}
	}

}
