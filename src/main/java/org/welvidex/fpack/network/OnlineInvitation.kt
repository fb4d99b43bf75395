/*
 * Immutable invitation data plus one mutable flag, preAccepted, which defaults to false.
 */
package org.welvidex.fpack.network

data class OnlineInvitation(
    val id: String?,
    val variant: Int,
    val inviterId: String?,
    val inviterName: String?,
    val inviterIconImageUri: String?,
    val inviterHiResImageUri: String?,
    var preAccepted: Boolean = false) {
}
