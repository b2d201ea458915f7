package site.alrevo.app

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
private fun ControlsPage(host: SettingsHost, focus: MenuFocus) {
    val settings = GameSettings
    // Bumped on every change, so the keyed list below is rebuilt with the new values.
    var change by remember { mutableIntStateOf(0) }
    fun changed() {
        change++
        host.controlsChanged()
    }
    // Created outside key(change), so each rebuild keeps the scroll position instead of jumping
    // back to the top.
    val listState = rememberLazyListState()
    // Everything inside is thrown away and recomposed whenever change goes up, so rows that read
    // settings directly show the new values and conditional rows appear or vanish.
    key(change) {
        MenuList(state = listState) {
            // Toggles only tell the host. They never bump change, so flipping one does not rebuild
            // the list, and no row's visibility depends on a toggle.
            fun toggle(key: String, title: String, description: String, value: Boolean, onChange: (Boolean) -> Unit) {
                item(key) {
                    MenuToggleRow(focus, key, title, description, value) {
                        onChange(it)
                        host.controlsChanged()
                    }
                }
            }
            menuHeader(tr("Touch controls"))
            // Selecting calls changed() rather than only the host, so the rebuilt list shows the
            // new choice.
            item("scheme") {
                MenuChoiceRow(focus, "scheme",
                    title = tr("Touch scheme"),
                    description = tr("Situational changes the buttons with what you're doing. Controller buttons shows every Xbox controller button, all the time."),
                    choices = GameSettings.TouchScheme.entries.map { Choice(it, it.title) },
                    value = settings.touchScheme,
                    onSelect = {
                        settings.touchScheme = it
                        changed()
                    },
                )
            }
            item("camera") {
                MenuChoiceRow(focus, "camera",
                    title = tr("Camera"),
                    description = tr("The finger off the touch-stick aims, orbits the camera, or looks around like a mouse, all in the real engine's feel. The free-look item below works whatever this is set to."),
                    choices = GameSettings.CameraTouchMode.entries.map { Choice(it, it.title) },
                    value = settings.cameraTouchMode,
                    onSelect = {
                        settings.cameraTouchMode = it
                        changed()
                    },
                )
            }
            // Which pair of rows shows depends on the camera mode. The camera row calls changed(),
            // so switching modes swaps these rows at once.
            if (settings.cameraTouchMode == GameSettings.CameraTouchMode.STICK) {
                item("stickLook") { stickLookItem(focus, settings) }
                item("stickAim") { stickAimItem(focus, settings) }
            } else {
                // The two swipe rows are shared by both non-stick modes. This flag tells them
                // which of the two is active.
                val mouse = settings.cameraTouchMode == GameSettings.CameraTouchMode.SWIPE_MOUSE
                item("swipeLook") { swipeLookItem(focus, mouse, settings) }
                item("swipeAim") { swipeAimItem(focus, mouse, settings) }
            }
            // Rows given ::changed can rebuild the whole list. The ones given host, such as size
            // and layout, report to the host themselves.
            item("targeting") { targetingItem(focus, settings, ::changed) }
            toggle("fireAlsoAims",
                tr("Fire also aims"),
                tr("Fire locks on first, like the classic mobile GTA games"),
                settings.fireAlsoAims,
                { settings.fireAlsoAims = it },
            )
            // The on-foot sprint toggle: with it, the stick alone never sprints, and a
            // tap while moving does, until the stick is let go.
            toggle("sprint",
                tr("Sprint button"),
                tr("Tap it while moving to sprint until you let go of the stick; hold it to open a parachute. The stick alone never sprints while this is on."),
                settings.sprintButton,
                { settings.sprintButton = it },
            )
            toggle(
                "steering", tr("Steering buttons"),
                tr("Left and right buttons instead of the steering stick in cars, bikes and boats"),
                settings.steeringButtons, { settings.steeringButtons = it },
            )
            // Aim and duck in a vehicle hold like everything else; tapping them instead
            // makes them stick.
            toggle("vehicleToggles",
                tr("Tap to aim and duck in vehicles"),
                tr("In vehicles, a tap on Aim or Duck keeps aiming or ducking until the next tap, instead of holding the button"),
                settings.vehicleAimDuckToggle,
                { settings.vehicleAimDuckToggle = it },
            )
            toggle(
                "promptGlow", tr("Light up prompted buttons"),
                tr("When the game's help names a button, that button glows until the message goes"),
                settings.highlightPromptedButtons, { settings.highlightPromptedButtons = it },
            )
            toggle(
                "airplane", tr("Airplane right stick"),
                tr("Drag up or down to set throttle, left or right for rudder. Helicopters keep their buttons."),
                settings.airplaneRightStick, { settings.airplaneRightStick = it },
            )
            item("size") { sizeItem(focus, settings, host) }
            item("opacity") { opacityItem(focus, settings, host) }
            item("editLayout") { editLayoutItem(focus, host) }
            item("hudLayout") { hudLayoutItem(focus, host) }
            item("minimap") { minimapItem(focus, settings, ::changed) }
            item("helpText") { helpTextItem(focus, settings, ::changed) }
            toggle("safeZone", tr("Subtitles above the home bar"),
                tr("Raises the subtitle line a little, so the home bar doesn't cover it. Applies the next time the game starts."),
                settings.subtitlesAboveHomeBar,
                { settings.subtitlesAboveHomeBar = it },
            )
            toggle("vibration", tr("Vibration"),
                tr("The phone vibrates where the game rumbles: crashes, gunfire, rough roads. With the touch controls; a controller rumbles itself"),
                settings.phoneVibration,
                { settings.phoneVibration = it },
            )
            toggle(
                "hideTouch", tr("Hide when a controller is connected"),
                tr("Touch controls come back as soon as the controller disconnects"),
                settings.hideTouchWithController, { settings.hideTouchWithController = it },
            )
            item("prompts") { promptsItem(focus, settings, ::changed) }
            toggle("rumble", tr("Rumble"), tr("The game's vibration on the controller's own motors"),
                settings.controllerRumble, { settings.controllerRumble = it })
            toggle("lightBar", tr("Light bar"),
                tr("DualSense and DualShock 4: the character's colour, red and blue while wanted"),
                settings.controllerLight, { settings.controllerLight = it })
            toggle("keyboardMouse", tr("Keyboard and mouse"),
                tr("Play with the PC controls (WASD, mouse look). With both connected, touch controls hide"),
                settings.keyboardMouse, { settings.keyboardMouse = it },
            )
            menuHeader(tr("Gyro"))
            val gyroChoices = listOf(tr("Off"), tr("While aiming"), tr("Always on foot"))
            // One hint is shared by every gyro and tilt row, so the same text describes each of
            // them.
            val gyroHint = tr("Move the phone to fine-tune your aim; turning your body turns the camera. Tilt steering turns the phone like a steering wheel: Assist adds fine control on top of the touch steering, Tilt to steer replaces it. The straight-ahead angle is however you hold the phone when you get in.")
            item("gyro") { gyroItem(focus, gyroHint, gyroChoices, settings, ::changed) }
            // The sensitivity and invert rows show only while gyroAim is non-zero. gyroItem gets
            // ::changed, so picking a new value rebuilds the list and adds or removes them.
            if (settings.gyroAim != 0) {
                item("gyroSensitivity") { gyroSensitivityItem(focus, gyroHint, settings) }
                toggle("gyroInvert", tr("Invert vertical"), gyroHint,
                    settings.gyroInvertY, { settings.gyroInvertY = it },
                )
            }
            val steerChoices = listOf(tr("Off"), tr("Assist"), tr("Tilt to steer"))
            item("tilt") { tiltItem(focus, gyroHint, steerChoices, settings, ::changed) }
            // The full-lock row shows only while tiltSteer is non-zero. tiltItem gets ::changed
            // for the same reason.
            if (settings.tiltSteer != 0) item("fullLock") { fullLockItem(focus, settings, gyroHint) }
        }
    }
}
