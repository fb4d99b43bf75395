/*
 * Declares an empty class with no fields or methods.
 */
package org.welvidex.fpack.network

class ReservedSlotAd
