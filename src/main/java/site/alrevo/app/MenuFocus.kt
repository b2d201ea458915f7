package site.alrevo.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Tracks the focused menu row and reports its explanation. */
class MenuFocus(
    val describe: (String?) -> Unit,
) {
    var key: String? by mutableStateOf(null)

    /**
     * The key is set before describe runs, so the callback already sees the new focus.
     */
    fun touch(key: String, explanation: String?) {
        this.key = key
        describe(explanation)
    }
}
