/*
 * Declares an empty class with no state or behaviour.
 */
package org.welvidex.fpack.network

class ReservedSlotAc
