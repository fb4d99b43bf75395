/*
 * Operating system values carried in EndPointInfo.type and registered with Kryo.
 */
package org.welvidex.fpack.network.connection

enum class Platform {
    Android,
    iOS,
    Windows,
    Linux,
    MacOS,
    Unknown
}
