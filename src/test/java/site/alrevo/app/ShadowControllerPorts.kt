package site.alrevo.app

import android.hardware.input.InputManagerGlobal
import android.hardware.lights.Light
import android.hardware.lights.LightsRequest
import android.os.IBinder
import android.view.ViewRootImpl
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputManagerGlobal
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the phone's input service behind a connected controller, which Robolectric leaves
 * out: the controller has no vibrator and one RGB light bar, whose colours it keeps in [colors].
 */
@Implements(InputManagerGlobal::class, isInAndroidSdk = false)
class ShadowControllerPorts : ShadowInputManagerGlobal() {
    companion object {
        val colors = CopyOnWriteArrayList<Int>()
    }

    @Implementation
    fun getVibratorIds(deviceId: Int) = IntArray(0)

    @Implementation
    fun getLights(deviceId: Int) = listOf(Light(1, "light bar", 0, Light.LIGHT_TYPE_INPUT, Light.LIGHT_CAPABILITY_COLOR_RGB))

    @Implementation
    fun openLightSession(deviceId: Int, opPkg: String, token: IBinder) {}

    @Implementation
    fun closeLightSession(deviceId: Int, token: IBinder) {}

    @Implementation
    fun requestLights(deviceId: Int, request: LightsRequest, token: IBinder) { colors += request.lightStates[0].color }
}

/** The input service's answer to a window's pointer capture request, which Robolectric leaves out: it grants or ends it at once. */
@Implements(ViewRootImpl::class, isInAndroidSdk = false)
class ShadowPointerCapture : ShadowViewRootImpl() {
    @Implementation
    fun requestPointerCapture(enabled: Boolean) {
        ReflectionHelpers.callInstanceMethod<Unit>(realObject, "dispatchPointerCaptureChanged", ClassParameter.from(Boolean::class.javaPrimitiveType, enabled))
    }
}
