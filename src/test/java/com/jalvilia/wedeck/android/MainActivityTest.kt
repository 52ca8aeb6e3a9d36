/*
 * Launches MainActivity and checks the bottom tabs. All five labels must exist, and with an
 * expired trial a non-map tab is refused with a toast while settings still opens.
 */
package com.jalvilia.wedeck.android

import android.content.Context
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun startsWithTheFiveTabs() {
        ActivityScenario.launch(MainActivity::class.java).use {
            listOf("地图", "计划", "仪表", "控制", "设置").forEach { rule.onNodeWithText(it).assertExists() }
        }
    }

    @Test fun expiredTrialLeavesMapAndSettingsAndOtherTabsRefuseWithToast() {
        // Backdating first_launch by 30 days (30 × 86,400,000 ms) puts the trial past its end
        // before the activity is launched.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("wedeck_license", Context.MODE_PRIVATE)
            .edit().putLong("first_launch", System.currentTimeMillis() - 30L * 86_400_000).commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("计划").performClick()
            assertEquals("授权已过期，仅地图可用", ShadowToast.getTextOfLatestToast())
            // Settings stays reachable after expiry; its connection card text shows the page
            // actually opened.
            rule.onNodeWithText("设置").performClick()
            rule.onNodeWithText("🔌 模拟器连接").assertExists()
        }
    }
}
