/*
 * Feeds processFrame a frame of each receive type and checks, in order, the events emitted on
 * events. Ten frames go in. The one cut below the header size is dropped, so exactly nine events
 * are collected and compared.
 */
package com.jalvilia.wedeck.shared.simconnect

import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.jalvilia.wedeck.shared.simconnect.SimConnectConstants.RecvID
import com.jalvilia.wedeck.shared.simconnect.SimConnectEvent.*
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

// Robolectric's class loader: coroutines probe android.os.Build, which must not be touched outside the sandbox
@RunWith(RobolectricTestRunner::class)
class SimConnectClientTest {
    @Test
    fun processFrameDispatchesEachTypeAndDropsShortFrames() = runBlocking {
        val client = SimConnectClient()
        // UNDISPATCHED starts collecting before any frame is processed, so no early event is
        // missed. take(9) ends the collection after the ninth event.
        val events = async(start = CoroutineStart.UNDISPATCHED) { client.events.take(9).toList() }
        val bytes = byteArrayOf(1, 2, 3)
        listOf(
            recvFrame(RecvID.ID_OPEN, tail = fixed("11.0", 8) + fixed("Sim", 256)),
            recvFrame(RecvID.ID_EXCEPTION, 0, 2, 7, 42),
            recvFrame(RecvID.ID_SIMOBJECT_DATA, 0, 100, 1, 0, 1, tail = bytes),
            recvFrame(RecvID.ID_QUIT).copyOf(11), // shorter than the header: dropped
            recvFrame(RecvID.ID_SIMOBJECT_DATA_BYTYPE, 0, 101, 2, 5, 3, tail = bytes),
            recvFrame(RecvID.ID_EVENT, 0, 200, 9),
            recvFrame(RecvID.ID_ASSIGNED_OBJECT_ID, 0, 7, 8),
            recvFrame(RecvID.ID_WEATHER_OBSERVATION, 0, 5, tail = fixed("ZSPD 121200Z 33012KT", 32)),
            recvFrame(RecvID.ID_EVENT_FRAME, 0, 1),
            recvFrame(RecvID.ID_QUIT),
        ).forEach { client.processFrame(it) }

        val got = withTimeout(5000) { events.await() }
        // Data classes compare ByteArray fields by reference. The payloads are therefore checked
        // here by content, and the expected list below reuses the received arrays.
        assertArrayEquals(bytes, (got[2] as SimObjectData).data)
        assertArrayEquals(bytes, (got[3] as SimObjectDataByType).data)
        // EVENT_FRAME is expected to map to Unknown. The exception event lists its values as 42,
        // 2, 7, from a frame built with 2, 7, 42 after the leading 0. The open and weather events
        // carry just their text.
        assertEquals(
            listOf(
                Open(0, "11.0", "Sim"), Exception(42, 2, 7), SimObjectData(100, 1, 0, 1, (got[2] as SimObjectData).data),
                SimObjectDataByType(101, 2, 5, 3, (got[3] as SimObjectDataByType).data), Event(200, 9),
                AssignedObjectId(7, 8), WeatherObservation(5, "ZSPD 121200Z 33012KT"), Unknown, Quit(0),
            ),
            got,
        )
    }
}
