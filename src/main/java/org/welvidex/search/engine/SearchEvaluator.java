package org.welvidex.search.engine;

/**
 * Both methods write the score into a result owned by the caller.
 */
public interface SearchEvaluator<T extends SearchPosition>
{
	/**
	 * Evaluate an position, leaf of a search tree
	 */
	void evaluate(T position, SearchResult destResult);

	/**
	 * Evaluate a leaf at the given ply ; terminal evaluation.
	 */
	void evaluate(SearchResult resultDest, int ply);
}
