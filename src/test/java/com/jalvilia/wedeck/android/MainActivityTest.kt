package com.jalvilia.wedeck.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsWithTheFiveTabs() {
        listOf("地图", "计划", "仪表", "控制", "设置").forEach { rule.onNodeWithText(it).assertExists() }
    }
}
