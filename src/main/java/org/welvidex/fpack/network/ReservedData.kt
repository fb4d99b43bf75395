/*
 * Declares a class with no members, only a constructor taking no arguments.
 */
package org.welvidex.fpack.network

class ReservedData
