/*
 * Declares an empty class carrying no data or behaviour.
 */
package org.welvidex.fpack.network

class ReservedSlotAe
