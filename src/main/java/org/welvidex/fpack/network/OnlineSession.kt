/*
 * Extends OnlineService with getters for invitation and participant lists.
 */
package org.welvidex.fpack.network

import org.welvidex.leaderboard.signin.OnlineService

interface OnlineSession : OnlineService {
    fun getInvitations(): List<OnlineInvitation>
    fun getParticipants(): List<OnlineParticipant>
}
