/*
 * Rescans the game folder and publishes the outcome to Compose state.
 */
package site.alrevo.app

import androidx.compose.runtime.MutableState

fun refreshGameFolderState(
    found: MutableState<Boolean>,
    report: MutableState<GameFiles.Report?>,
) {
    GameFolder.look()
    found.value = GameFolder.isChosen
    // With no chosen folder, reports the app folder instead.
    report.value = if (found.value) GameFolder.checkChosen() else GameFolder.appFolderReport
}
