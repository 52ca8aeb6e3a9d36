package com.jalvilia.wedeck.shared.simconnect

import com.jalvilia.wedeck.shared.simconnect.SimConnectConstants.DataRequestFlag
import com.jalvilia.wedeck.shared.simconnect.SimConnectConstants.DataSetFlag
import com.jalvilia.wedeck.shared.simconnect.SimConnectConstants.DataType
import com.jalvilia.wedeck.shared.simconnect.SimConnectConstants.PacketType
import com.jalvilia.wedeck.shared.simconnect.SimConnectConstants.Period
import com.jalvilia.wedeck.shared.simconnect.SimConnectConstants.RecvID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Cliente principal de SimConnect.
 *
 * Construye los paquetes del protocolo SimConnect y decodifica los frames
 * recibidos, publicándolos como [SimConnectEvent] en [events].
 *
 * [socketScope] es el scope propio de este cliente. Se cancela al
 * llamar [disconnect].
 */
class SimConnectClient(
    private val appName: String = "GarmeTia",
) {
    /**
     * Defaults to KittyHawk until connect() sets it. Its ordinal goes into every PacketBuilder
     * header, so reordering the Protocol entries changes the value sent.
     */
    private var protocol: Protocol = Protocol.KittyHawk
    /**
     * Post-incremented each time a packet is built, so the first packet gets 0. Past Int.MAX_VALUE
     * it wraps to negative.
     */
    private var sendId: Int = 0
    private var connected: Boolean = false
    /** The open socket's writer, handed in by [attach]; every send* method writes its packet there. */
    private var output: (suspend (ByteArray) -> Unit)? = null
    private var socketScope: CoroutineScope? = null

    // Manejadores de datos por ID
    private val dataHandlers = mutableMapOf<Int, (PacketReader) -> Unit>()

    // Canal interno para eventos SimConnect
    private val _events = MutableSharedFlow<SimConnectEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<SimConnectEvent> = _events.asSharedFlow()

    /**
     * Fija el protocolo del servidor. La conexión en sí no se realiza aquí:
     * siempre devuelve un fallo indicando usar [SimConnectTransport.connect].
     */
    suspend fun connect(server: SimConnectServer): Result<Unit> {
        // The protocol set here applies to every packet built afterwards, not to ones already
        // built.
        protocol = server.protocol

        return Result.failure(Exception("Use SimConnectTransport.connect() instead"))
    }

    /** Called by [SimConnectTransport.connect] once its socket is open: from then on send* methods write to [out]. */
    internal fun attach(out: suspend (ByteArray) -> Unit) {
        output = out
        connected = true
    }

    /** Envía el paquete OPEN para inicializar la sesión SimConnect. */
    internal suspend fun sendOpenPacket() {
        // Field order is the OPEN layout and must stay identical to buildOpenPacket.
        val builder = PacketBuilder(PacketType.OPEN, protocol.ordinal)
            .putString256(appName)
            .putUint32(0)
            .putByte(0)
            .putString(protocol.alias, 3) // alias del protocolo (3 bytes)
            .putUint32(protocol.major)
            .putUint32(protocol.minor)
            .putUint32(protocol.buildMajor)
            .putUint32(protocol.buildMinor)

        // When not connected this returns without building and sendId is not advanced.
        sendPacket(builder)
    }

    /**
     * Agrega un datum a una definición de datos.
     *
     * @param dataDefinitionId ID de la definición
     * @param datumName Nombre de la variable SimVar (ej: "AIRSPEED INDICATED")
     * @param unitsName Unidad (ej: "knots")
     * @param dataType Tipo de dato (usar DataType.*)
     * @param epsilon Tolerancia para cambios (para datos tipo CHANGED)
     * @param datumId ID del datum (-1 si no se usa)
     */
    suspend fun addToDataDefinition(
        dataDefinitionId: Int,
        datumName: String,
        unitsName: String,
        dataType: Int = DataType.FLOAT64,
        epsilon: Float = 0f,
        datumId: Int = SimConnectConstants.UNUSED,
    ) {
        val builder = PacketBuilder(PacketType.ADD_TO_DATA_DEFINITION, protocol.ordinal)
            .putUint32(dataDefinitionId)
            .putString256(datumName)
            .putString256(unitsName)
            .putUint32(dataType)
            .putFloat32(epsilon)
            .putUint32(datumId)

        sendPacket(builder)
    }

    /**
     * Solicita datos de un SimObject.
     *
     * @param requestId ID de la solicitud
     * @param dataDefinitionId ID de la definición de datos
     * @param objectId ID del objeto (usar OBJECT_ID_USER para el usuario)
     * @param period Con qué frecuencia obtener datos
     * @param flags Tipo de request (usar DataRequestFlag.*)
     * @param origin Número de origen
     * @param interval Intervalo entre solicitudes
     * @param limit Límite de solicitudes
     */
    suspend fun requestDataOnSimObject(
        requestId: Int,
        dataDefinitionId: Int,
        objectId: Int = SimConnectConstants.OBJECT_ID_USER,
        period: Int = Period.SIM_FRAME,
        flags: Int = DataRequestFlag.DEFAULT,
        origin: Int = 0,
        interval: Int = 0,
        limit: Int = 0,
    ) {
        val builder = PacketBuilder(PacketType.REQUEST_DATA_ON_SIM_OBJECT, protocol.ordinal)
            .putUint32(requestId)
            .putUint32(dataDefinitionId)
            .putUint32(objectId)
            .putUint32(period)
            .putUint32(flags)
            .putUint32(origin)
            .putUint32(interval)
            .putUint32(limit)

        sendPacket(builder)
    }

    /**
     * Establece datos en un SimObject (para controlar el avión).
     *
     * @param dataDefinitionId ID de la definición de datos
     * @param objectId ID del objeto
     * @param data Datos serializados
     */
    suspend fun setDataOnSimObject(
        dataDefinitionId: Int,
        objectId: Int = SimConnectConstants.OBJECT_ID_USER,
        data: ByteArray,
    ) {
        // data.size is written as the length of the single element, followed by the raw bytes. For
        // example, one FLOAT64 value gives 8.
        val builder = PacketBuilder(PacketType.SET_DATA_ON_SIM_OBJECT, protocol.ordinal)
            .putUint32(dataDefinitionId)
            .putUint32(objectId)
            .putUint32(DataSetFlag.DEFAULT)
            .putUint32(1) // arrayCount
            .putUint32(data.size)
            .putBytes(data)

        sendPacket(builder)
    }

    /**
     * Transmite un evento de cliente (para control, menús, etc.).
     *
     * @param objectId ID del objeto
     * @param eventId ID del evento
     * @param data Datos del evento
     * @param notificationGroupId ID del grupo de notificación
     * @param flags Flags del evento
     */
    suspend fun transmitClientEvent(
        objectId: Int,
        eventId: Int,
        data: Int = 0,
        notificationGroupId: Int = 0,
        flags: Int = 0,
    ) {
        val builder = PacketBuilder(PacketType.TRANSMIT_CLIENT_EVENT, protocol.ordinal)
            .putUint32(objectId)
            .putUint32(eventId)
            .putUint32(data)
            .putUint32(notificationGroupId)
            .putUint32(flags)

        sendPacket(builder)
    }

    /**
     * Se suscribe a un evento del sistema (pausa, velocidad, frame).
     *
     * @param clientEventId ID del evento de cliente
     * @param eventName Nombre del evento del sistema ("Pause", "Sim", "Frame", etc.)
     */
    suspend fun subscribeToSystemEvent(clientEventId: Int, eventName: String) {
        val builder = PacketBuilder(PacketType.SUBSCRIBE_TO_SYSTEM_EVENT, protocol.ordinal)
            .putUint32(clientEventId)
            .putString256(eventName)

        sendPacket(builder)
    }

    /**
     * Mapea un ID de evento de cliente a un evento del simulador.
     *
     * @param clientEventId ID del evento de cliente
     * @param eventName Nombre del evento en el sim
     */
    suspend fun mapClientEventToSimEvent(clientEventId: Int, eventName: String) {
        val builder = PacketBuilder(PacketType.MAP_CLIENT_EVENT_TO_SIM_EVENT, protocol.ordinal)
            .putUint32(clientEventId)
            .putString256(eventName)

        sendPacket(builder)
    }

    /**
     * Desconecta del servidor.
     */
    fun disconnect() {
        // Cleared before the scope is cancelled, so any sendPacket reached afterwards returns
        // early. A second disconnect finds socketScope null and does nothing.
        connected = false
        socketScope?.cancel()
        socketScope = null
    }

    /**
     * Construye un paquete con el siguiente sendId y lo envía si hay conexión.
     */
    private suspend fun sendPacket(builder: PacketBuilder) {
        // This guard is the only thing that stops sendId from advancing for the send* methods.
        if (!connected) return
        output?.invoke(builder.build(sendId++))
    }

    /**
     * Procesa un frame recibido desde el servidor.
     */
    internal fun processFrame(frame: ByteArray) {
        // The header is three little-endian 32-bit ints (12 bytes). Shorter frames are dropped
        // without emitting any event.
        if (frame.size < 12) return

        val size = readLEInt(frame, 0)
        val packetTypeId = readLEInt(frame, 4)
        val requestId = readLEInt(frame, 8)

        // The payload is everything after the header, taken from the frame length. A frame of
        // exactly 12 bytes gives an empty payload.
        val payload = frame.copyOfRange(12, frame.size)
        val reader = PacketReader(payload)

        dispatchPacket(packetTypeId, reader)
    }

    /**
     * The caller must guarantee offset + 3 is inside data, and processFrame's size check covers
     * offsets 0, 4 and 8. Masking with 0xFF stops negative bytes from sign-extending. For example,
     * bytes 10 00 00 00 give 16, and a top byte of 0x80 or more gives a negative Int.
     */
    private fun readLEInt(data: ByteArray, offset: Int): Int {
        return (data[offset].toInt() and 0xFF) or
               ((data[offset + 1].toInt() and 0xFF) shl 8) or
               ((data[offset + 2].toInt() and 0xFF) shl 16) or
               ((data[offset + 3].toInt() and 0xFF) shl 24)
    }

    /**
     * Construye un paquete Open.
     */
    fun buildOpenPacket(): ByteArray {
        // Unlike sendOpenPacket, this always returns bytes regardless of connected and always
        // consumes a sendId.
        val builder = PacketBuilder(PacketType.OPEN, protocol.ordinal)
            .putString256(appName)
            .putUint32(0)
            .putByte(0)
            .putString(protocol.alias, 3)
            .putUint32(protocol.major)
            .putUint32(protocol.minor)
            .putUint32(protocol.buildMajor)
            .putUint32(protocol.buildMinor)

        return builder.build(sendId++)
    }

    /** Construye cualquier paquete SimConnect. */
    fun buildPacket(packetTypeId: Int, block: PacketBuilder.() -> Unit): ByteArray {
        // The block appends fields after the header, and each call consumes the next sendId.
        return PacketBuilder(packetTypeId, protocol.ordinal).apply(block).build(sendId++)
    }

    private fun dispatchPacket(packetTypeId: Int, reader: PacketReader) {
        when (packetTypeId) {
            RecvID.ID_OPEN -> {
                // Reads are positional: an 8-byte version, then a 256-byte name. Swapping them
                // corrupts both.
                val version = reader.readString(8)
                val applicationName = reader.readString(256)
                _events.tryEmit(SimConnectEvent.Open(0, version, applicationName))
            }
            RecvID.ID_QUIT -> {
                // After Quit, every send* call is dropped by sendPacket.
                connected = false
                _events.tryEmit(SimConnectEvent.Quit(0))
            }
            RecvID.ID_EXCEPTION -> {
                // The first uint32 of each payload is skipped. The remaining fields must be read
                // in payload order.
                reader.readUint32()
                val index = reader.readUint32()
                val errorCode = reader.readUint32()
                val failedSendId = reader.readUint32()
                // The constructor takes failedSendId first even though it is read last.
                _events.tryEmit(SimConnectEvent.Exception(failedSendId, index, errorCode))
            }
            RecvID.ID_SIMOBJECT_DATA -> {
                reader.readUint32()
                val requestId = reader.readUint32()
                val objectDefinitionId = reader.readUint32()
                val objectId = reader.readUint32()
                val entryCount = reader.readUint32()
                // All remaining bytes are taken; entryCount does not limit the slice.
                val data = reader.slice(reader.remaining())
                _events.tryEmit(SimConnectEvent.SimObjectData(requestId, objectDefinitionId, objectId, entryCount, data))
            }
            RecvID.ID_SIMOBJECT_DATA_BYTYPE -> {
                reader.readUint32()
                val requestId = reader.readUint32()
                val objectDefinitionId = reader.readUint32()
                val objectId = reader.readUint32()
                val entryCount = reader.readUint32()
                val data = reader.slice(reader.remaining())
                _events.tryEmit(SimConnectEvent.SimObjectDataByType(requestId, objectDefinitionId, objectId, entryCount, data))
            }
            RecvID.ID_EVENT -> {
                reader.readUint32()
                val eventId = reader.readUint32()
                val data = reader.readUint32()
                _events.tryEmit(SimConnectEvent.Event(eventId, data))
            }
            RecvID.ID_ASSIGNED_OBJECT_ID -> {
                reader.readUint32()
                val requestId = reader.readUint32()
                val objectId = reader.readUint32()
                _events.tryEmit(SimConnectEvent.AssignedObjectId(requestId, objectId))
            }
            RecvID.ID_WEATHER_OBSERVATION -> {
                reader.readUint32()
                val requestId = reader.readUint32()
                // The whole rest of the payload is read as the METAR string.
                val metar = reader.readString(reader.remaining())
                _events.tryEmit(SimConnectEvent.WeatherObservation(requestId, metar))
            }
            else -> {
                // Any ID without a branch here, including ones declared in RecvID, emits Unknown
                // without reading its payload.
                _events.tryEmit(SimConnectEvent.Unknown)
            }
        }
    }
}
