/*
 * Declares an empty class with no members or behavior.
 */
package org.welvidex.fpack.network

class NetworkNotes
