/*
 * Mutable data for one participant, and the two image URIs stay private.
 */
package org.welvidex.fpack.network

data class OnlineParticipant(
    var participantId: String?,
    var name: String?,
    private var iconImageUri: String?,
    private var hiResImageUri: String?,
    var status: Int,
    var local: Boolean) {
}
