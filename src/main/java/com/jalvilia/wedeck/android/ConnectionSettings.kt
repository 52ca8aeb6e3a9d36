/*
 * Holds one simulator connection target and converts it to and from a three-field JSON string for
 * storage.
 */
package com.jalvilia.wedeck.android

import com.jalvilia.wedeck.shared.xplane.XPlaneConstants
import org.json.JSONException
import org.json.JSONObject

/** 模拟器连接配置。simulatorType 为 "XPlane"、"MSFS" 或 "P3D"。 */
data class ConnectionSettings(
    val simulatorType: String = "XPlane",
    val host: String = "",
    val port: Int = XPlaneConstants.DEFAULT_PORT,
)

fun connectionSettingsToJson(s: ConnectionSettings): String =
    JSONObject().put("simulatorType", s.simulatorType).put("host", s.host).put("port", s.port).toString()

/** 无法读取的条目返回 null */
fun connectionSettingsFromJson(json: String): ConnectionSettings? = try {
    val o = JSONObject(json)
    /**
     * All three keys are required; a missing key or a non-numeric port makes getString or getInt
     * throw JSONException, which turns into null.
     */
    ConnectionSettings(o.getString("simulatorType"), o.getString("host"), o.getInt("port"))
} catch (e: JSONException) {
    null
}
