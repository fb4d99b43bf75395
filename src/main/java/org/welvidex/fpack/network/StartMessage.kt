package org.welvidex.fpack.network

/**
 * Sent by a lobby guest to its host when it starts; declares no members.
 */
class StartMessage
