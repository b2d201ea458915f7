package site.alrevo.app

import android.hardware.input.InputManager
import android.view.InputDevice

/**
 * Refreshes the controllers whenever an input device is added, changed or removed.
 */
internal class WatchControllersListener(
    private val input: InputManager,
    private val activity: MainActivity,
) : InputManager.InputDeviceListener {

    /**
     * The device id is unused. Add, remove and change all make the same refresh call.
     */
    override fun onInputDeviceAdded(id: Int) {
        refreshControllerPorts(input, activity)
    }

    override fun onInputDeviceRemoved(id: Int) {
        refreshControllerPorts(input, activity)
    }

    override fun onInputDeviceChanged(id: Int) {
        refreshControllerPorts(input, activity)
    }
}

/**
 * Looks at the connected input devices again: Gamepad follows whether a controller is there (its
 * held state goes with the last one), the keyboard and mouse are looked at, and the activity shows
 * the first controller on Home's footer and drives its rumble and light.
 */
internal fun refreshControllerPorts(input: InputManager, activity: MainActivity) {
    val pads = input.inputDeviceIds.asList().mapNotNull(input::getInputDevice).filter {
        !it.isVirtual && (it.supportsSource(InputDevice.SOURCE_GAMEPAD) || it.supportsSource(InputDevice.SOURCE_JOYSTICK))
    }
    if (pads.isEmpty()) Gamepad.clear()
    Gamepad.connected = pads.isNotEmpty()
    KeyboardMouse.refresh()
    activity.controllersChanged(pads.firstOrNull())
}
