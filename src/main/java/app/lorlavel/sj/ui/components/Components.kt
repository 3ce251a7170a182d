/*
 * Shared page pieces used by the screens: a top bar, section headers, an empty-list message, a
 * tool-page scaffold and a line of status text. ToolPage combines AppTopBar with a LazyColumn
 * whose bottom padding leaves room for the bottom bar. StatusText maps each OperationStatus case
 * to plain, green or error-coloured text.
 */
package app.lorlavel.sj.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.lorlavel.sj.model.OperationStatus
import app.lorlavel.sj.ui.theme.AppDimens
import app.lorlavel.sj.ui.theme.primaryGreen

/** 页面顶栏。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(
    title: @Composable () -> Unit,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Passes the three slots straight through. The empty defaults leave no navigation icon and no
    // actions.
    TopAppBar(title = title, navigationIcon = navigationIcon, actions = actions)
}

/** 分区标题，可带一行说明。 */
@Composable
fun SectionHeader(title: String, subtitle: String? = null) {
    // The subtitle line appears only when subtitle is not null.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        subtitle?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** 列表为空时的提示。 */
@Composable
fun EmptyState(title: String, message: String) {
    // Centres both lines horizontally with 6 dp between them, inside 24 dp padding.
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** 工具页骨架：带返回的顶栏，下面是留出底栏的列表。 */
@Composable
internal fun ToolPage(
    title: @Composable () -> Unit,
    bottomPadding: Dp,
    onBack: () -> Unit,
    backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") },
    actions: @Composable RowScope.() -> Unit = {},
    content: LazyListScope.() -> Unit
) {
    // Fills the screen: the top bar first, then the list takes the rest.
    Column(Modifier.fillMaxSize()) {
        // Wraps backIcon in an IconButton, so tapping the icon calls onBack.
        AppTopBar(title, { IconButton(onBack, content = backIcon) }, actions)
        val pad = AppDimens.screenPadding
        // The extra bottomPadding is added only at the bottom. With a screen padding of 16 dp and
        // a bottomPadding of 56 dp, the last item stops 72 dp above the edge.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(pad, pad, pad, pad + bottomPadding),
            verticalArrangement = Arrangement.spacedBy(AppDimens.itemSpacing),
            content = content
        )
    }
}

/** 操作状态：进行中、成功，或失败及处理建议。 */
@Composable
internal fun StatusText(status: OperationStatus) {
    // Idle draws nothing. A Failed status shows its message in the error colour and, below it, the
    // suggestion in smaller text.
    when (status) {
        OperationStatus.Idle -> Unit
        is OperationStatus.Running -> Text(status.text)
        is OperationStatus.Success -> Text(status.text, color = primaryGreen)
        is OperationStatus.Failed -> Column {
            Text(status.text, color = MaterialTheme.colorScheme.error)
            Text(status.suggestion, style = MaterialTheme.typography.bodySmall)
        }
    }
}
