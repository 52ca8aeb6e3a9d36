/*
 * Exposes a fixed platform name string to platform-independent code.
 */
package com.jalvilia.wedeck.shared

/** 平台无关的基础对象 */
object PlatformInfo {
    val name: String = "KMP Common"
}
