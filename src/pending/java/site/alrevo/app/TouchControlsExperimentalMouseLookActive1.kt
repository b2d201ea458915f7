package site.alrevo.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TouchControlsExperimentalMouseLookActive1(
  receiver: TouchControls?,
) : FunctionReferenceImpl(1, receiver, TouchControls::class.java, "isSelectionWheel",
    "isSelectionWheel(Lsite/alrevo/app/TouchControls\$Role;)Z", 0), Function1<TouchControls.Role,
    Boolean> {
  /**
   * The receiver is cast on every call, so it has to be a non-null TouchControls.
   */
  public override fun invoke(p0: TouchControls.Role): Boolean = (receiver as TouchControls).isSelectionWheel(p0)
}
