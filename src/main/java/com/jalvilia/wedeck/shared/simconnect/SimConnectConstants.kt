package com.jalvilia.wedeck.shared.simconnect

/**
 * Constantes de protocolo SimConnect.
 * Estas constantes definen los tipos de paquetes y datos
 * usados en la comunicación con simconnect.dll del sim.
 */
object SimConnectConstants {

    // Tipos de paquetes enviados al simulador
    object PacketType {
        /**
         * These are on-wire packet type IDs. They are listed out of numeric order, so check for
         * duplicates by value when adding one.
         */
        const val OPEN: Int = 0x00000001
        const val ADD_TO_DATA_DEFINITION: Int = 0x0000000C
        const val CLEAR_DATA_DEFINITION: Int = 0x0000000D
        const val REQUEST_DATA_ON_SIM_OBJECT: Int = 0x0000000E
        const val REQUEST_DATA_ON_SIM_OBJECT_TYPE: Int = 0x0000000F
        const val SET_SYSTEM_EVENT_STATE: Int = 0x00000006
        const val TRANSMIT_CLIENT_EVENT: Int = 0x00000005
        const val SUBSCRIBE_TO_SYSTEM_EVENT: Int = 0x00000017
        const val UNSUBSCRIBE_FROM_SYSTEM_EVENT: Int = 0x00000018
        const val SET_DATA_ON_SIM_OBJECT: Int = 0x00000010
        const val MAP_CLIENT_EVENT_TO_SIM_EVENT: Int = 0x00000004
        const val MAP_INPUT_EVENT_TO_CLIENT_EVENT: Int = 0x00000011
        const val TEXT: Int = 0x0000001A
        const val FLIGHT_LOAD: Int = 0x0000001C
        const val AI_CREATE_NON_ATC_AIRCRAFT: Int = 0x00000026
        const val AI_REMOVE_OBJECT: Int = 0x00000028
    }

    // Tipos de datos para definiciones
    object DataType {
        /**
         * The protocol's numbering: 0 is the invalid type, and 12 to 14 (INITPOSITION, MARKERSTATE,
         * WAYPOINT) are not listed here. DEFAULT and INT32 are both 1. MAX is one past XYZ.
         */
        const val INT32: Int = 1
        const val INT64: Int = 2
        const val FLOAT32: Int = 3
        const val FLOAT64: Int = 4
        const val STRING8: Int = 5
        const val STRING32: Int = 6
        const val STRING64: Int = 7
        const val STRING128: Int = 8
        const val STRING256: Int = 9
        const val STRING260: Int = 10
        const val STRINGV: Int = 11
        const val LATLONALT: Int = 15
        const val XYZ: Int = 16
        const val DEFAULT: Int = 1
        const val MAX: Int = 17
    }

    // Periodos de solicitud de datos
    object Period {
        const val NEVER: Int = 0
        const val ONCE: Int = 1
        const val VISUAL_FRAME: Int = 2
        /**
         * Used as the default period in requestDataOnSimObject.
         */
        const val SIM_FRAME: Int = 3
        const val SECOND: Int = 4
    }

    // Flags de request data
    object DataRequestFlag {
        const val DEFAULT: Int = 0
        const val CHANGED: Int = 1
        const val TAGGED: Int = 2
    }

    // Flags de set data
    object DataSetFlag {
        const val DEFAULT: Int = 0
        const val TAGGED: Int = 1
    }

    // Valores generales del protocolo
    const val UNUSED: Int = -1
    const val OBJECT_ID_USER: Int = 0
    /**
     * 0xF0000000 exceeds Int.MAX_VALUE, so the literal is a Long. toInt() keeps the bit pattern,
     * giving -268435456.
     */
    const val TYPE_MASK: Int = 0xF0000000.toInt()
    /**
     * processFrame reads a 12-byte header and does not use this value.
     */
    const val PACKET_HEADER_SIZE: Int = 16
    const val HEADER_SIZE: Int = 4

    // IDs de respuesta del servidor (dwPacketType)
    object RecvID {
        const val ID_NULL: Int = 0
        const val ID_EXCEPTION: Int = 1
        const val ID_OPEN: Int = 2
        const val ID_QUIT: Int = 3
        const val ID_EVENT: Int = 4
        const val ID_EVENT_OBJECT_ADDREMOVE: Int = 5
        const val ID_EVENT_FILENAME: Int = 6
        const val ID_EVENT_FRAME: Int = 7
        const val ID_SIMOBJECT_DATA: Int = 8
        const val ID_SIMOBJECT_DATA_BYTYPE: Int = 9
        const val ID_WEATHER_OBSERVATION: Int = 10
        const val ID_CLOUD_STATE: Int = 11
        const val ID_ASSIGNED_OBJECT_ID: Int = 12
        const val ID_RESERVED_KEY: Int = 13
        const val ID_CUSTOM_ACTION: Int = 14
        const val ID_SYSTEM_STATE: Int = 15
        const val ID_CLIENT_DATA: Int = 16
        const val ID_EVENT_WEATHER_MODE: Int = 17
        const val ID_FACILITY_DATA: Int = 28
        const val ID_FACILITY_DATA_END: Int = 29
    }

    // Ports POR DEFECTO
    object DefaultPort {
        const val MSFS: Int = 500
        const val FSX: Int = 45000
        const val P3D: Int = 9107
    }
}
