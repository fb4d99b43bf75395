package com.dorvolio.engine.logging;

import com.melnorex.engine.util.GameStatus;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for logging the status a game ended with.
 */
public class GameStatusLogger
{
	private static final Log log = LogFactory.getLog( GameStatusLogger.class );

	public static void logStatus( GameStatus status )
	{
		log.info( "# game over: " + status );
	}
}
