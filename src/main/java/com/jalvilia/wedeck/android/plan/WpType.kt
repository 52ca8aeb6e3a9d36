/*
 * Enumerates six waypoint categories, from origin and destination to approach.
 */
package com.jalvilia.wedeck.android.plan

enum class WpType { ORIGIN, DESTINATION, ENROUTE, SID, STAR, APPROACH }
