/*
 * Lists the known SimConnect protocol versions, each with major, minor and build numbers and a
 * short alias string.
 */
package com.jalvilia.wedeck.shared.simconnect

/**
 * SimConnect Protocol — 协议版本。
 */

enum class Protocol(
    val major: Int,
    val minor: Int,
    val buildMajor: Int,
    val buildMinor: Int,
    val alias: String,
) {
    FSX_RTM(0x00, 0x00, 0xEDE9, 0x0000, "XSF"),
    FSX_SP1(0x0A, 0x00, 0xEFAB, 0x0000, "XSF"),
    FSX_SP2(0x0A, 0x00, 0xEF4B, 0x0000, "XSF"),
    KittyHawk(0x0B, 0x00, 0xF4BB, 0x0003, "HK"),
    SunRise(0x0C, 0x02, 0x44E3E, 0x03E7, "RS"),
}
