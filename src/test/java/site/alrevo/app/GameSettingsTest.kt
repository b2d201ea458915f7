/*
 * Checks rules of the GameSettings singleton: setters clamp out-of-range values to the ends of
 * their ranges, the frame-rate cap is kept to the choices the screen's refresh rate allows, frame
 * rates map to engine codes, present intervals and titles, and the experimental switches leave an
 * environment variable that is already set. The settings and Screen.maxRefreshRate are shared
 * state, so each assertion depends on the values its own test sets just before it.
 */
package site.alrevo.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameSettingsTest {
    private val settings = GameSettings

    @Test
    fun settersClampToTheirRanges() {
        // Each value lies past one end of its range and reads back at that end; for example,
        // opacity 0.0 becomes 0.2 and scale 9.0 becomes 1.5.
        settings.controlOpacity = 0.0; assertEquals(0.2, settings.controlOpacity, 0.0)
        settings.controlScale = 9.0; assertEquals(1.5, settings.controlScale, 0.0)
        settings.lookSensitivity = 10.0; assertEquals(6.0, settings.lookSensitivity, 0.0)
        settings.aimSensitivity = 10.0; assertEquals(8.0, settings.aimSensitivity, 0.0)
        settings.swipeLookSensitivity = 0.0; assertEquals(0.2, settings.swipeLookSensitivity, 0.0)
        settings.tiltFullLock = 90.0; assertEquals(45.0, settings.tiltFullLock, 0.0)
        settings.memoryCapMB = -5; assertEquals(0, settings.memoryCapMB)
        settings.renderHeight = -1; assertEquals(0, settings.renderHeight)
        settings.selfRadioMode = 7; assertEquals(2, settings.selfRadioMode)
    }

    @Test
    fun frameRateCapKeepsOnlySupportedValues() {
        // With sixtyFPS off the cap reads 30; turning that default on makes it read 60.
        assertEquals(30, settings.frameRateCap)
        settings.defaults.set("sixtyFPS", true)
        assertEquals(60, settings.frameRateCap)
        Screen.maxRefreshRate = 60
        // 40 is stored but isn't among the choices a 60 Hz screen offers (30, 60, 0), so it reads
        // back as 60; at 120 Hz the same stored 40 is valid again.
        settings.frameRateCap = 40
        assertEquals(listOf(30, 60, 0), settings.frameRateChoices)
        assertEquals(60, settings.frameRateCap)
        Screen.maxRefreshRate = 120
        assertEquals(40, settings.frameRateCap)
        // 45 isn't a choice even at 120 Hz, so it reads as 60.
        settings.frameRateCap = 45
        assertEquals(60, settings.frameRateCap)
    }

    @Test
    fun frameRateMapsToEngineCodes() {
        // 30 maps to 2 and 60 to 1, while both 40 and 0 (unlocked) map to 0.
        assertEquals(listOf(2, 0, 1, 0), listOf(30, 40, 60, 0).map(settings::engineFrameLimit))
        // At 40 FPS frames are spaced 1/40 = 0.025 s apart; 60 FPS has no interval.
        assertEquals(0.025, settings.presentInterval(40), 0.0)
        assertEquals(0.0, settings.presentInterval(60), 0.0)
        assertEquals(listOf("Unlocked", "30 FPS"), listOf(0, 30).map(settings::frameRateTitle))
    }

    @Test
    fun experimentalSwitchesKeepAVariableAlreadySet() {
        // A value already in the environment survives the switches; once it is unset, the switches
        // write their own value.
        NativeEnv.set("PG_MESH_RELEASE", "1")
        settings.applyExperimentalSwitches()
        assertEquals("1", NativeEnv.get("PG_MESH_RELEASE"))
        NativeEnv.unset("PG_MESH_RELEASE")
        settings.applyExperimentalSwitches()
        assertEquals("3", NativeEnv.get("PG_MESH_RELEASE"))
    }
}
