/*
 * Holds ready-made composable lambdas as vals on a single object, so each one is created once and
 * the same instance is handed to every caller. They cover a loading row for lazy lists, a 3×3
 * logo, icon-plus-label button bodies, dialog title, message and button labels, and an empty slot.
 * Button bodies take a RowScope receiver so they can be passed straight into button content slots.
 * None of them hold state, so they can be used in any order.
 */
package app.lorlavel.sj.ui.newhome

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lorlavel.sj.ui.theme.primaryGreen
import app.lorlavel.sj.ui.theme.textGray
import app.lorlavel.sj.ui.theme.textPrimary

object NewHomeScreenSingletons {
    /**
     * The LazyItemScope receiver lets this be passed directly as an item's content in a lazy list.
     * The full-width box with 16dp padding keeps the 24dp spinner centred in its own row.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = primaryGreen, strokeWidth = 2.dp)
        }
    }
    
    /**
     * Draws three rows of three 12dp rounded squares with 4dp gaps. Each row is 3×12 + 2×4 = 44dp
     * wide, and the grid is 44dp tall. fillMaxSize plus Top/Start alignment pin the grid to the
     * top-left corner of whatever space it is given, inset by 8dp.
     */
    internal val gridLogo: @Composable () -> Unit = {
        Column(modifier = Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                repeat(times = 3, action = {
                    Box(modifier = Modifier.size(12.dp).clip(shape = RoundedCornerShape(2.dp)).background(color = primaryGreen))
                })
            }
            // This 4dp spacer matches the rows' horizontal spacedBy, so the vertical and
            // horizontal gaps are equal.
            Spacer(modifier = Modifier.height(height = 4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                repeat(times = 3, action = {
                    Box(modifier = Modifier.size(12.dp).clip(shape = RoundedCornerShape(2.dp)).background(color = primaryGreen))
                })
            }
            Spacer(modifier = Modifier.height(height = 4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                repeat(times = 3, action = {
                    Box(modifier = Modifier.size(12.dp).clip(shape = RoundedCornerShape(2.dp)).background(color = primaryGreen))
                })
            }
        }
    }
    
    /**
     * This is the main call-to-action body: a 20dp icon and 16sp bold text, larger than the 12sp
     * labels used for the smaller buttons below.
     */
    internal val downloadButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Download, contentDescription = "下载", modifier = Modifier.size(20.dp))
        Spacer(modifier = Modifier.width(width = 8.dp))
        Text(text = "立即下载", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
    
    /**
     * softWrap = false with maxLines = 1 keeps the label on one line inside narrow buttons. The
     * icon's contentDescription repeats the visible label.
     */
    internal val installOnDeviceButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Smartphone, contentDescription = "本设备安装", modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(width = 4.dp))
        Text(text = "本设备安装", fontSize = 12.sp, softWrap = false, maxLines = 1)
    }
    
    internal val installOnTvButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Tv, contentDescription = "电视安装", modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(width = 4.dp))
        Text(text = "电视安装", fontSize = 12.sp, softWrap = false, maxLines = 1)
    }
    
    /**
     * The delete and cancel bodies use 14dp icons, against 16dp for the two install bodies, while
     * their text stays at 12sp.
     */
    internal val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Delete, contentDescription = "删除", modifier = Modifier.size(14.dp))
        Spacer(modifier = Modifier.width(width = 4.dp))
        Text(text = "删除", fontSize = 12.sp, softWrap = false, maxLines = 1)
    }
    
    internal val cancelIconButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "取消", modifier = Modifier.size(14.dp))
        Spacer(modifier = Modifier.width(width = 4.dp))
        Text(text = "取消", fontSize = 12.sp, softWrap = false, maxLines = 1)
    }
    
    /**
     * Title and message for the "connect the TV first" dialog. They take colours from textPrimary
     * and textGray rather than from the dialog defaults.
     */
    internal val hintTitle: @Composable () -> Unit = {
        Text(text = "提示", color = textPrimary, style = MaterialTheme.typography.titleMedium)
    }
    
    internal val connectFirstMessage: @Composable () -> Unit = {
        Text(text = "请先连接电视后再使用此功能", color = textGray, style = MaterialTheme.typography.bodyMedium)
    }
    
    /**
     * Fixed to white. By contrast, cancelButtonContent sets no colour, so its text takes whatever
     * content colour the enclosing button provides.
     */
    internal val goConnectButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "去连接", color = Color.White)
    }
    
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }
    
    internal val okButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "确定", color = Color.White)
    }
    
    /**
     * An empty composable for slots that require a lambda but should draw nothing.
     */
    internal val noContent: @Composable () -> Unit = {}
}
