package site.alrevo.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TouchControlsBeginTouch5(
  receiver: TouchControls?,
) : FunctionReferenceImpl(1, receiver, TouchControls::class.java, "isStick", "isStick(Lsite/alrevo/app/TouchControls\$Role;)Z", 0), Function1<TouchControls.Role, Boolean> {
  /**
   * The cast fails if the bound receiver is null or another type.
   */
  public override fun invoke(p0: TouchControls.Role): Boolean = (receiver as TouchControls).isStick(p0)
}
