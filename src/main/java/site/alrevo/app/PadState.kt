package site.alrevo.app

import kotlin.math.abs

// Virtual pad input gathered from several touches; merge keeps the strongest
// value of each so multi-touch isn't last-write-wins.
internal data class PadState(
    var buttons: Int = 0,
    var leftX: Float = 0f,
    var leftY: Float = 0f,
    var rightX: Float = 0f,
    var rightY: Float = 0f,
    var leftTrigger: Float = 0f,
    var rightTrigger: Float = 0f
) {

    /**
     * Ties keep a, so the current value wins unless the other is strictly farther from zero, e.g.
     * pick(0.3, -0.8) is -0.8.
     */
    private fun pick(a: Float, b: Float): Float = if (abs(b) > abs(a)) b else a

    fun merge(o: PadState) {
        // OR keeps a button pressed if any touch holds it.
        buttons = buttons or o.buttons
        leftX = pick(leftX, o.leftX); leftY = pick(leftY, o.leftY)
        rightX = pick(rightX, o.rightX); rightY = pick(rightY, o.rightY)
        leftTrigger = maxOf(leftTrigger, o.leftTrigger)
        rightTrigger = maxOf(rightTrigger, o.rightTrigger)
    }

    fun send() {
        Input.updateVirtualPad(
            buttons, leftX, leftY, rightX, rightY, leftTrigger, rightTrigger
        )
    }
}
