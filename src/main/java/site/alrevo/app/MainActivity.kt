package site.alrevo.app

import android.net.Uri
import android.view.MotionEvent
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Plays the intro video bundled in res/raw. [onFinished] is called once,
 * on completion, on a playback error or when the video is tapped.
 */
@Composable
private fun IntroVideo(onFinished: () -> Unit) {
    var started by remember { mutableStateOf(false) }
    // Completion, error and tap can all fire, so the flag lets only the first of them call
    // onFinished.
    val finish: () -> Unit = { if (!started) { started = true; onFinished() } }

    AndroidView(
        factory = { ctx ->
            VideoView(ctx).apply {
                setVideoURI(Uri.parse("android.resource://${ctx.packageName}/raw/intro"))
                setOnCompletionListener { finish() }
                // Returning true marks the error handled, so VideoView shows no error dialog of
                // its own and the completion listener is not invoked as well.
                setOnErrorListener { _, _, _ -> finish(); true }
                // Any tap skips.
                setOnTouchListener { v, ev ->
                    if (ev.action == MotionEvent.ACTION_UP) { v.performClick(); finish() }
                    // Consuming every event, ACTION_DOWN included, is what lets ACTION_UP arrive,
                    // and it keeps VideoView's own touch handling from running.
                    true
                }
                // The factory runs once per view, so playback starts once.
                start()
            }
        },
        modifier = Modifier.fillMaxSize().background(Color.Black),
    )
}

/** Coming-soon placeholder for sections not built yet. */
@Composable
private fun PendingPage(title: String, onBack: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0f, 0f, 0f, 0.85f))
            .padding(24.dp),
    ) {
        Column(modifier = Modifier.align(Alignment.TopStart)) {
            Box(Modifier.background(MenuStyle.headerBlue).padding(horizontal = 12.dp, vertical = 2.dp)) {
                // A blank label gives the blue strip its height without text.
                Label(" ", MenuStyle.body(4f))
            }
            Label(MenuStyle.caps(title), MenuStyle.heading(32f), modifier = Modifier.padding(top = 8.dp))
            Label(tr("Coming soon"), MenuStyle.body(16f, MenuStyle.dimText), modifier = Modifier.padding(top = 8.dp))
        }
        Box(modifier = Modifier.align(Alignment.BottomEnd)) {
            MenuButton(tr("Back"), onClick = onBack)
        }
    }
}
