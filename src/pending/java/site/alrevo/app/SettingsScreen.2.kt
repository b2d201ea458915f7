package site.alrevo.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState

/**
 * The mode choice shows Right stick as selected only when the stored mode is STICK. Any other
 * stored mode shows as Swipe, and picking Swipe stores SWIPE_MOUSE.
 */
private fun LazyListScope.cameraChoiceItem(
    focus: MenuFocus,
    settings: GameSettings,
    host: SettingsHost,
    state: MutableIntState,
) {
    item {
        MenuChoiceRow(
            focus, "camera",
            tr("Camera"),
            tr("How you look around and aim: a stick on the right side, or swiping on the screen. The speed settings below change with it."),
            listOf(Choice(true, tr("Right stick")), Choice(false, tr("Swipe"))),
            settings.cameraTouchMode == GameSettings.CameraTouchMode.STICK,
        ) { stick ->
            settings.cameraTouchMode =
                if (stick) GameSettings.CameraTouchMode.STICK else GameSettings.CameraTouchMode.SWIPE_MOUSE
            // The page is refreshed after the mode is stored, because the speed rows below depend
            // on the camera mode.
            controlsPageChanged(host, state)
        }
    }
}

private fun LazyListScope.stickSpeedItem(
    focus: MenuFocus,
    settings: GameSettings,
) {
    item {
        // The slider range is 0.3 to 6.0, shown with one decimal and a times sign, so 1.5 appears
        // as "1.5×".
        MenuSliderRow(
            focus, "stickLook",
            tr("Camera stick speed"),
            tr("Virtual right stick"),
            settings.lookSensitivity, 0.3, 6.0,
            { "%.1f\u00d7".format(it) },
        ) { settings.lookSensitivity = it }
    }
}

private fun LazyListScope.buttonSizeItem(
    focus: MenuFocus,
    settings: GameSettings,
    host: SettingsHost,
) {
    item {
        MenuSliderRow(focus, "size", tr("Button size"), null, settings.controlScale, 0.7, 1.5) {
            settings.controlScale = it
            // The setting is stored before the host is told, so controlsChanged() already sees the
            // new size (0.7 to 1.5).
            host.controlsChanged()
        }
    }
}

private fun LazyListScope.buttonOpacityItem(
    focus: MenuFocus,
    settings: GameSettings,
    host: SettingsHost,
) {
    item {
        MenuSliderRow(focus, "opacity", tr("Button opacity"), null, settings.controlOpacity, 0.2, 1.0) {
            settings.controlOpacity = it
            host.controlsChanged()
        }
    }
}

private fun LazyListScope.editLayoutItem(
    focus: MenuFocus,
    host: SettingsHost,
) {
    item {
        MenuRow(
            focus, "editLayout",
            tr("Edit controls layout"),
            null,
            value = tr(if (ControlsLayoutStore.isCustomized) "Customized" else "Move, resize or hide buttons"),
            tone = Tone.ACTION,
            onClick = { host.editLayout() },
        )
    }
}

private fun LazyListScope.hudLayoutItem(
    focus: MenuFocus,
    host: SettingsHost,
) {
    item {
        // Passing null opens the HUD editor without a preselected piece, unlike the "minimap" and
        // "helpText" calls.
        MenuRow(
            focus, "hudLayout",
            tr("HUD layout"),
            null,
            value = tr(
                if (ControlsLayoutStore.hudCustomized) "Customized"
                else "Move the character wheel, FPS counter, map and other HUD pieces"
            ),
            tone = Tone.ACTION,
            onClick = { host.editHUD(null) },
        )
    }
}

private fun LazyListScope.minimapItem(
    focus: MenuFocus,
    settings: GameSettings,
    host: SettingsHost,
    state: MutableIntState,
) {
    item {
        MenuChoiceRow(
            focus, "minimap",
            tr("Minimap"),
            tr("Where the map sits. Changes apply the next time the game starts."),
            GameSettings.MinimapPlace.entries.map { Choice(it, it.title) },
            settings.minimapPlace,
        ) {
            // The custom place is set in the HUD editor rather than stored here.
            if (it == GameSettings.MinimapPlace.CUSTOM) {
                // Choosing CUSTOM leaves minimapPlace unchanged and skips the page refresh. The
                // row keeps showing the previous place.
                host.editHUD("minimap")
            } else {
                settings.minimapPlace = it
                controlsPageChanged(host, state)
            }
        }
    }
}

private fun LazyListScope.helpTextItem(
    focus: MenuFocus,
    settings: GameSettings,
    host: SettingsHost,
    state: MutableIntState,
) {
    item {
        MenuChoiceRow(
            focus, "helpText",
            tr("Help messages"),
            tr("Where the game's \"Press \u2026 to \u2026\" box shows. Changes apply the next time the game starts."),
            GameSettings.HelpTextPlace.ordered.map { Choice(it, it.title) },
            settings.helpTextPlace,
        ) {
            // The custom place is set in the HUD editor rather than stored here.
            if (it == GameSettings.HelpTextPlace.CUSTOM) {
                host.editHUD("helpText")
            } else {
                settings.helpTextPlace = it
                controlsPageChanged(host, state)
            }
        }
    }
}
