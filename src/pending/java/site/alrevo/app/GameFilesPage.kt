package site.alrevo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The LazyItemScope receiver means this can only be called inside a lazy list item.
 */
@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.GameFilesSizeFooter() {
    // Two tr strings joined by a blank line, so each paragraph is translated separately. {arg0}
    // receives GameFiles.size(45_000_000_000L), which is 45,000,000,000 bytes.
    MenuFooter(
        tr(
            "Paste a direct link to your game archive (zip or rar): the app downloads it, unpacks it as it goes, checks every file and deletes the archive. It needs about {arg0} free, not double. Keep the app open while it works.",
            GameFiles.size(45_000_000_000L),
        ) + "\n\n" + tr(
            "A download page where you tap Download first works too: it opens here in a browser, and the app takes the download over.",
        ),
    )
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.GameFilesFolderFooter() {
    MenuFooter(
        tr(
            "Put your unpacked game folder, or the .zip or .rar it came in, into the AlreVo folder on your phone's storage (next to Download). When you come back, the app finds it by itself and unpacks an archive for you.",
        ),
    )
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.GameFilesSearchFooter() {
    MenuFooter(
        tr(
            "Somewhere else? Choose any folder above it, even the phone's storage itself, and the app searches everything inside. Folders outside the GTA V Port folder need All files access.",
        ),
    )
}
