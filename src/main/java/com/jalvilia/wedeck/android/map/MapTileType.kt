package com.jalvilia.wedeck.android.map

/** 底图模式: Dark/Light 为纯色底 (无瓦片), Street/Satellite 为高德瓦片 (GCJ-02). */
enum class MapTileType { Dark, Light, Street, Satellite }
