package com.jalvilia.wedeck.android.map

/** LayerFilterSheet 的分页. */
enum class LayerTab(val label: String) { NAV("导航"), AIRCRAFT("飞机"), RADAR("雷达") }
