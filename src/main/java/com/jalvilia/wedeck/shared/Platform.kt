package com.jalvilia.wedeck.shared

/**
 * 跨平台基础函数。
 */
fun greet(): String = "WeDeck Mobile Shared Module loaded"
