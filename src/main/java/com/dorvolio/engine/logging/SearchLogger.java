package com.dorvolio.engine.logging;

import com.b.a.chess.Move;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for logging search info.
 */
public class SearchLogger
{
	private static final Log log = LogFactory.getLog( SearchLogger.class );

	/**
	 * Logs search depth, node count, search time, and PV moves.
	 *
	 * @param pv
	 *            principal variation
	 * @param depth
	 *            search depth
	 * @param score
	 *            score at depth
	 * @param startTime
	 *            start time in millis
	 * @param nodeCount
	 *            nodes searched
	 */
	public static void logSearch( List<Move> pv, int depth, int score, long startTime,
		long nodeCount )
	{
		// Elapsed time in hundredths of a second; e.g. 1234 ms logs as 123.
		long time = ( System.currentTimeMillis() - startTime ) / 10;

		String pvStr = "";
		for ( Move m : pv )
		{
			pvStr += m.toString() + " ";
		}

		// Columns are depth, score, time, nodes, then the PV moves with a trailing space; an empty
		// pv leaves the last column blank.
		String s = String.format( "%2d %5d %5d %7d %s", depth, score, time, nodeCount, pvStr );
		log.info( s );
	}

}
