package site.alrevo.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TouchControlsNoteSwipeState1(
  receiver: TouchControls?,
) : FunctionReferenceImpl(1, receiver, TouchControls::class.java, "isSelectionWheel",
    "isSelectionWheel(Lsite/alrevo/app/TouchControls\$Role;)Z", 0), Function1<TouchControls.Role,
    Boolean> {
  /**
   * The bound receiver must be a TouchControls; anything else fails at this cast.
   */
  public override fun invoke(p0: TouchControls.Role): Boolean = (receiver as TouchControls).isSelectionWheel(p0)
}
