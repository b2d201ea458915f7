/*
 * Defines the app's shared colors and small Compose building blocks for a menu-style UI. Label is
 * the common text primitive, and KeyCap, MenuButton and MenuTab all draw their text through it.
 * MenuButton and MenuTab get click handling and pressed state from pressable. Because pressable
 * turns off the default indication, each component shows presses by swapping background and text
 * colors from MenuStyle. Picture and shade cover images and gradient backgrounds.
 */
package site.alrevo.app

import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Shared colors and links. */
object Theme {
    val accent = Color(1f, 0.62f, 0.18f)
    val accentDeep = Color(0.95f, 0.36f, 0.16f)
    val ok = Color(0.30f, 0.85f, 0.47f)
    val warning = Color(1f, 0.78f, 0.26f)
    val problem = Color(1f, 0.42f, 0.38f)
    val night = Color(0.03f, 0.05f, 0.11f)
    /**
     * Colors are RGB fractions from 0 to 1. The row colors are translucent white (alpha 0.07 and
     * 0.14), so they lighten whatever lies beneath them.
     */
    val rowBackground = Color(1f, 1f, 1f, 0.07f)
    val rowSelected = Color(1f, 1f, 1f, 0.14f)

    const val discordURL = "https://discord.gg/exampleinvite"
    const val supportURL = "https://app.example/support"
    const val telegramURL = "https://t.me/exampleapp"

    /** "v" + release version. */
    val appVersion: String get() = "v${BuildConfigVersion.name}"
}

@Composable
fun KeyCap(glyph: String) {
  Box(
    modifier = Modifier
      .background(MenuStyle.selected, RoundedCornerShape(4.dp))
      .padding(horizontal = 5.dp, vertical = 1.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    // The glyph is drawn at size 14 in selected-text color on the rounded selected fill.
    Label(glyph, MenuStyle.heading(14f, MenuStyle.selectedText))
  }
}

@Composable
fun Label(
  text: String,
  style: TextStyle,
  modifier: Modifier = Modifier,
  maxLines: Int = 1,
) {
  // Text that runs past maxLines is cut with an ellipsis, so by default every label stays on one
  // line.
  BasicText(
    text = text,
    modifier = modifier,
    style = style,
    maxLines = maxLines,
    overflow = TextOverflow.Ellipsis,
  )
}

/** Makes the modifier clickable without indication and returns it with the current pressed state. */
@Composable
fun Modifier.pressable(enabled: Boolean = true, onClick: () -> Unit): Pair<Modifier, Boolean> {
  // The remembered source survives recomposition; a new source on each pass would drop a press
  // that is still in progress.
  val interaction = remember { MutableInteractionSource() }
  val pressed by interaction.collectIsPressedAsState()
  // The caller must apply the returned modifier, or the pressed flag can never become true.
  return clickable(
    interactionSource = interaction,
    indication = null,
    enabled = enabled,
    role = Role.Button,
    onClick = onClick,
  ) to pressed
}

@Composable
fun MenuButton(
  title: String,
  modifier: Modifier = Modifier,
  filled: Boolean = true,
  enabled: Boolean = true,
  contentPadding: PaddingValues = PaddingValues(horizontal = 22.dp, vertical = 9.dp),
  onClick: () -> Unit,
) {
  // The click modifier is chained after background and border, so the content padding added after
  // it lies inside the clickable area.
  val (clickModifier, pressed) = Modifier.pressable(enabled, onClick)
  Box(
    modifier = modifier
      .background(
        if (filled) {
          // For filled buttons, disabled is checked before pressed. Outlined buttons use the panel
          // color, take the selected color only while pressed, and get a 1 dp half-transparent
          // white border.
          when {
            !enabled -> Color.White.copy(alpha = 0.12f)
            pressed -> Color(0.78f, 0.78f, 0.78f)
            else -> MenuStyle.selected
          }
        } else if (pressed) MenuStyle.selected else MenuStyle.panel,
      )
      .then(if (filled) Modifier else Modifier.border(1.dp, Color.White.copy(alpha = 0.5f)))
      .then(clickModifier)
      .padding(contentPadding),
    contentAlignment = Alignment.Center,
  ) {
    Label(
      MenuStyle.caps(title),
      MenuStyle.heading(
        19f,
        when {
          // Text color follows the background. An outlined button that is not pressed uses normal
          // text on the panel, and every other enabled case sits on a light fill and uses selected
          // text.
          !enabled -> MenuStyle.disabledText
          !filled && !pressed -> MenuStyle.text
          else -> MenuStyle.selectedText
        },
      ),
    )
  }
}

@Composable
fun MenuTab(
  title: String,
  selected: Boolean = false,
  compact: Boolean = false,
  enabled: Boolean = true,
  onClick: () -> Unit,
) {
  val (clickModifier, pressed) = Modifier.pressable(enabled, onClick)
  // Pressing a tab previews the selected look, so a pressed tab and a selected tab draw the same
  // way.
  val active = selected || pressed
  Box(
    modifier = Modifier
      .background(if (active) MenuStyle.selected else Color.Transparent)
      .then(clickModifier)
      .padding(horizontal = if (compact) 8.dp else 12.dp, vertical = 4.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    Label(
      MenuStyle.caps(title),
      MenuStyle.heading(
        if (compact) 15f else 19f,
        when {
          active -> MenuStyle.selectedText
          // Active is checked first, so a selected but disabled tab keeps selected text. Compact
          // tabs that are not active use dim text.
          !enabled -> MenuStyle.disabledText
          compact -> MenuStyle.dimText
          else -> MenuStyle.text
        },
      ),
    )
  }
}

@Composable
fun Picture(name: String, modifier: Modifier = Modifier, alpha: Float = 1f) {
  // The bitmap is looked up once per name. If none is found, nothing is drawn, so the modifier's
  // size takes no space.
  val image = remember(name) { Pictures.get(name) } ?: return
  Image(
    bitmap = image,
    contentDescription = null,
    contentScale = ContentScale.Crop,
    modifier = modifier,
    alpha = alpha,
  )
}

/**
 * Each stop is a (fraction, color) pair; for example, shade(false, 0f to Color.Transparent, 1f to
 * Theme.night) fades from top to bottom into night.
 */
fun Modifier.shade(horizontal: Boolean, vararg stops: Pair<Float, Color>): Modifier =
  background(if (horizontal) Brush.horizontalGradient(*stops) else Brush.verticalGradient(*stops))
