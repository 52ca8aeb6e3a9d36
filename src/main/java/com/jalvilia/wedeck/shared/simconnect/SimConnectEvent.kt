/*
 * Models each kind of SimConnect message as an immutable value in one sealed hierarchy, so a
 * `when` over SimConnectEvent can cover every case without an else branch, with Unknown as the
 * shared case for anything not modelled.
 */
package com.jalvilia.wedeck.shared.simconnect

sealed class SimConnectEvent {
    data class Open(
        val protocolVersion: Int,
        val simConnectVersion: String,
        val applicationName: String,
    ) : SimConnectEvent()

    data class Quit(
        val exception: Int,
    ) : SimConnectEvent()

    data class Exception(
        val sendId: Int,
        val index: Int,
        val exceptionCode: Int,
    ) : SimConnectEvent()

    /**
     * Generated equals and hashCode compare data by array identity, not contents, so equal bytes
     * in separate arrays make unequal events.
     */
    data class SimObjectData(
        val requestId: Int,
        val objectDefinitionId: Int,
        val objectId: Int,
        val entryCount: Int,
        val data: ByteArray,
    ) : SimConnectEvent()

    data class Event(
        val eventId: Int,
        val data: Int,
    ) : SimConnectEvent()

    data class AssignedObjectId(
        val requestId: Int,
        val objectId: Int,
    ) : SimConnectEvent()

    /**
     * Array-identity equality applies to data here too.
     */
    data class SimObjectDataByType(
        val requestId: Int,
        val objectDefinitionId: Int,
        val objectId: Int,
        val entryCount: Int,
        val data: ByteArray,
    ) : SimConnectEvent()

    data class WeatherObservation(
        val requestId: Int,
        val metar: String,
    ) : SimConnectEvent()

    /**
     * One shared instance, equal only to itself.
     */
    data object Unknown : SimConnectEvent()
}
