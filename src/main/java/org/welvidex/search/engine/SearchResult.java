/*
 * Pooled holder of a score and its move, obtained and freed by Searcher.
 */
package org.welvidex.search.engine;

public final class SearchResult
{
	public int score;
	public int move;

	SearchResult()
	{
	}
}
