/*
 * Draws a virtual remote and passes each tapped RemoteKey to an onPress callback.
 * RemoteControlScreen collects the view model's state and passes viewModel::press.
 * RemoteControlContent holds no state of its own, so the preview can drive it with a default state
 * and empty callbacks. File-level KeyAction lists define the button groups, and the direction pad
 * is built inline as a cross.
 */
package app.lorlavel.sj.ui.remote

import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.*
import androidx.compose.material.icons.automirrored.outlined.*
import androidx.compose.material.icons.outlined.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.tooling.preview.*
import androidx.compose.ui.unit.*
import androidx.lifecycle.viewmodel.compose.*
import app.lorlavel.sj.ui.components.*
import app.lorlavel.sj.ui.theme.*
import app.lorlavel.sj.ui.remote.RemoteControlScreenSingletons as S

/**
 * Each list gives its buttons in on-screen order. The lists are built once at file level, not on
 * every recomposition.
 */
private val common = listOf(
    KeyAction(RemoteKey.Home, Icons.Outlined.Home),
    KeyAction(RemoteKey.Back, Icons.AutoMirrored.Outlined.ArrowBack),
    KeyAction(RemoteKey.Menu, Icons.Outlined.Menu)
)
private val volume = listOf(
    KeyAction(RemoteKey.VolumeUp, Icons.AutoMirrored.Outlined.VolumeUp),
    KeyAction(RemoteKey.VolumeDown, Icons.AutoMirrored.Outlined.VolumeDown),
    KeyAction(RemoteKey.Mute, Icons.AutoMirrored.Outlined.VolumeOff)
)
private val media = listOf(
    KeyAction(RemoteKey.PlayPause, Icons.Outlined.PlayArrow),
    KeyAction(RemoteKey.Previous, Icons.Outlined.SkipPrevious),
    KeyAction(RemoteKey.Next, Icons.Outlined.SkipNext)
)
/**
 * A one-key list, so power uses the same Keys layout as the other groups.
 */
private val power = listOf(KeyAction(RemoteKey.Power, Icons.Outlined.PowerSettingsNew))

@Composable
fun RemoteControlScreen(bottomPadding: Dp, onBack: () -> Unit, viewModel: RemoteControlViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    // Keeping the content separate from the view model lets the preview render it without one.
    RemoteControlContent(state, onBack, viewModel::press, bottomPadding)
}

@Composable
fun RemoteControlContent(
    state: RemoteControlUiState,
    onBack: () -> Unit,
    onPress: (RemoteKey) -> Unit,
    bottomPadding: Dp = 0.dp
) {
    ToolPage(S.title, bottomPadding, onBack, S.backIcon) {
        item { StatusText(state.status) }
        // Passing the shared lambda as content avoids building a new lambda on each recomposition.
        item(content = S.commonSection)
        item { Keys(common, onPress) }
        item(content = S.directionSection)
        item {
            // Lays out a cross: Up on top, Left, Center and Right in the middle row, and Down
            // below, all centered horizontally.
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Key(KeyAction(RemoteKey.Up, Icons.Outlined.KeyboardArrowUp), onPress)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Key(KeyAction(RemoteKey.Left, Icons.AutoMirrored.Outlined.KeyboardArrowLeft), onPress)
                    // Center is a filled Button while every other key is outlined, which sets it
                    // apart visually.
                    Button({ onPress(RemoteKey.Center) }, content = S.centerKeyContent)
                    Key(KeyAction(RemoteKey.Right, Icons.AutoMirrored.Outlined.KeyboardArrowRight), onPress)
                }
                Key(KeyAction(RemoteKey.Down, Icons.Outlined.KeyboardArrowDown), onPress)
            }
        }
        item(content = S.volumeSection)
        item { Keys(volume, onPress) }
        item(content = S.mediaSection)
        item { Keys(media, onPress) }
        item(content = S.powerSection)
        item { Keys(power, onPress) }
    }
}

@Composable
private fun Keys(actions: List<KeyAction>, onPress: (RemoteKey) -> Unit) {
    // FlowRow moves keys to a new line when the row runs out of width.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(AppDimens.compactGap)) {
        actions.forEach { Key(it, onPress) }
    }
}

@Composable
private fun Key(action: KeyAction, onPress: (RemoteKey) -> Unit) {
    OutlinedButton({ onPress(action.key) }) {
        // The icon has no content description because the label text next to it already names the
        // key.
        Icon(action.icon, null)
        Text(action.key.label)
    }
}

@Preview
@Composable
private fun RemoteControlPreview() = S.previewContent()
