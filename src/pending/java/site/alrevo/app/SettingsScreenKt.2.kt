package site.alrevo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

// Item rows of the controls page: button prompts, gyro aim, gyro sensitivity,
// aim stick speed, tilt steering, tilt full lock and swipe look.
@Composable
private fun LazyItemScope.ControlsPageButtonPrompts(
    focus: MenuFocus,
    settings: GameSettings,
    host: SettingsHost,
    state: MutableIntState,
) = MenuChoiceRow(
    focus, "prompts",
    tr("Button prompts"),
    tr("The controller buttons the game shows. Automatic uses PlayStation symbols when a PlayStation controller is connected as the game starts. Applies at the next start."),
    GameSettings.ButtonPrompts.entries.map { Choice(it, it.title) }, settings.buttonPrompts,
) { settings.buttonPrompts = it; controlsPageChanged(host, state) }

/**
 * The stored gyroAim is the option's index in options, so the list order must match what gyroAim
 * expects.
 */
@Composable
private fun LazyItemScope.ControlsPageGyroAim(
    focus: MenuFocus, description: String, options: List<String>,
    settings: GameSettings, host: SettingsHost, state: MutableIntState,
) = MenuChoiceRow(
    focus, "gyro", tr("Gyro"), description,
    options.mapIndexed { i, t -> Choice(i, t) }, settings.gyroAim,
) { settings.gyroAim = it; controlsPageChanged(host, state) }

@Composable
private fun LazyItemScope.ControlsPageGyroSensitivity(
    focus: MenuFocus, description: String,
    settings: GameSettings,
) {
    // Shown to one decimal, so steps finer than 0.1 show the same label.
    MenuSliderRow(
        focus, "gyroSensitivity",
        tr("Gyro sensitivity"), description,
        settings.gyroSensitivity, 0.2, 3.0, { "%.1f×".format(it) },
    ) { settings.gyroSensitivity = it }
}

@Composable
private fun LazyItemScope.ControlsPageAimSpeed(focus: MenuFocus, settings: GameSettings) {
    MenuSliderRow(
        focus, "stickAim",
        tr("Aim stick speed"), tr("Virtual right stick"),
        settings.aimSensitivity, 0.3, 8.0, { "%.1f×".format(it) },
    ) { settings.aimSensitivity = it }
}

/**
 * As with gyro, tiltSteer stores an index into options, so reordering options changes the stored
 * meaning.
 */
@Composable
private fun LazyItemScope.ControlsPageTiltSteer(
    focus: MenuFocus, description: String, options: List<String>,
    settings: GameSettings, host: SettingsHost, state: MutableIntState,
) = MenuChoiceRow(
    focus, "tilt", tr("Tilt steering"), description,
    options.mapIndexed { i, t -> Choice(i, t) }, settings.tiltSteer,
) { settings.tiltSteer = it; controlsPageChanged(host, state) }

@Composable
private fun LazyItemScope.ControlsPageFullLock(
    focus: MenuFocus, settings: GameSettings, description: String,
) {
    // The value is rounded to whole degrees on every change, so the title's toInt() shows the
    // stored value exactly: dragging to 22.6 stores 23.0 and the title reads 23°.
    MenuSliderRow(
        focus, "fullLock",
        tr("Full lock at {arg0}°", settings.tiltFullLock.toInt()), description,
        settings.tiltFullLock, 10.0, 45.0, { "${it.toInt()}°" },
    ) { settings.tiltFullLock = kotlin.math.round(it) }
}

@Composable
private fun LazyItemScope.ControlsPageSwipeLook(focus: MenuFocus, mouseLook: Boolean, settings: GameSettings) {
    // One slider edits one of two settings, picked by mouseLook, and both share the 0.2–30 range.
    MenuSliderRow(
        focus, "swipeLook", tr("Swipe look sensitivity"), null,
        if (mouseLook) settings.mouseLookSensitivity else settings.swipeLookSensitivity,
        0.2, 30.0, { "%.1f×".format(it) },
    ) { v ->
        if (mouseLook) settings.mouseLookSensitivity = v else settings.swipeLookSensitivity = v
    }
}
