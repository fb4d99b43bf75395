/*
 * Open base giving messages a sequenceNumber, which Connection.send overwrites.
 */
package org.welvidex.fpack.network.connection

open class Sequenced {
    var sequenceNumber: Int = 0
}
