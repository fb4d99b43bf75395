/*
 * Marker type for peer addresses; NetworkManager branches on its concrete subtype.
 */
package org.welvidex.fpack.network

interface Address
