package site.alrevo.app

import android.graphics.PointF
import kotlin.math.hypot

/**
 * Floating stick: centred wherever the finger lands, with no deadzone.
 *
 * The value is the finger's offset from the origin over `travel`, clamped to
 * unit length. Up on screen (-y, above the origin) reads as positive y.
 */
class FloatingStick {
  var engaged = false
    private set
  val origin = PointF()
  var idleOrigin: PointF? = null
  val value = PointF()
  var travel = 48f
  var baseDiameter = 120f
  var sprinting = false

  fun begin(x: Float, y: Float) {
    engaged = true
    origin.set(x, y)
    value.set(0f, 0f)
  }

  fun move(x: Float, y: Float) {
    val dx = x - origin.x
    val dy = y - origin.y
    // Within travel, scale stays 1. Beyond it, the offset is shrunk back to unit length, so 96 px
    // right with travel 48 reads (1, 0).
    val scale = maxOf(1f, hypot(dx, dy) / travel)
    value.set(dx / travel / scale, -dy / travel / scale)
  }

  fun end() {
    engaged = false
    value.set(0f, 0f)
    sprinting = false
  }

  fun testHold(x: Float, y: Float) {
    value.set(x, y)
  }
}
