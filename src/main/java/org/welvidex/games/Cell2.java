package org.welvidex.games;

/**
 * One cell of the solver grid. In generation, value holds the remembered solution while fixedValue
 * holds the current digit.
 */
public final class Cell2 {
	public int value;
	int candidates;
	int depth;
	final int allMask;
	int fixedValue;

	public Cell2(final int size){
		// One bit per digit. For size 9 this gives 511.
		this.allMask=(1<<size)-1;
		this.fixedValue=0;

		resetCandidates();
	}

	public final void resetCandidates(){
		// A set cell has no candidates.
		this.candidates=fixedValue==0 ? allMask : 0;
	}

	public final void setValue(final int value){
		this.fixedValue=value;
		// Clearing with 0 leaves candidates unchanged; callers reset them separately.
		if(value!=0) candidates=0;
	}

	public final boolean isSet(){
		return fixedValue!=0;
	}

	public final boolean isEmpty(){
		return fixedValue==0;
	}

	/// Returns true if a particular candidate is possible
	public final boolean hasCandidate(final int candidate){
		// candidates are one-based
		return ((1<<candidate-1)&candidates)!=0;
	}

	/// Eliminates the candidates in the mask.
	/// Returns true if a candidate could be removed, false if none was there in the first place.
	public final boolean eliminate(final int mask, final int depth){
		final int tmp=candidates;
		// Get rid of the offending bit(s)
		candidates&=~mask;
		// Depth is recorded only when a bit was actually removed.
		if(tmp!=candidates){
			recordDepth(depth);
			return true;
		}else
			return false;
	}

	/// Sets the possible candidates for the cell.
	public final boolean setCandidates(final int mask, final int depth){
		if(mask==candidates) return false;

		recordDepth(depth);
		candidates=mask;

		return true;
	}

	public final int lowestCandidate(){
		// Isolates the lowest set bit and converts it to a one-based digit, so 0b10100 gives 3. An
		// empty mask gives 33.
		return Integer.numberOfTrailingZeros(candidates&(-candidates))+1;
	}

	/// Keeps the highest depth at which the cell was changed
	public final void recordDepth(final int depth){
		if(depth>this.depth) this.depth=depth;
	}
}
