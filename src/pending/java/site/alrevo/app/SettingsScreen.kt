package site.alrevo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Empty panel content: draws nothing for the given panel stack and focus. */
@Suppress("FunctionName", "NonComposableInvocationInComposable", "LambdaParameterInRestartableEffect")
internal val settingsPanelLambda: @Composable (PanelStack, MenuFocus) -> Unit = { _, _ ->
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.SettingsStoryFooter() {
    MenuFooter(tr("Story mode saves stay on this phone between launches. Sandbox keeps its own separate files."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.SettingsSavesFooter() {
    // The text says Sandbox files are not listed; keep that true if the list changes.
    MenuFooter(tr("Tap a save to export or delete it. Sandbox keeps its own files, which aren't listed here."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.SettingsExportFooter() {
    // "Import a Story save" names another entry, so rename both together.
    MenuFooter(tr("Exports the game's own save files. Save them in Files or send them to another device, then add them there with Import a Story save."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.SettingsDeleteFooter() {
    // This promises that only this one save is removed; keep it true if deletion changes.
    MenuFooter(tr("Deleting removes only this save file. Game files, mods, settings and other saves stay."))
}
