package site.alrevo.app

import android.hardware.input.InputManager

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
