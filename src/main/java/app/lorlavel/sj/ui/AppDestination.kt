/*
 * Defines a closed set of screen destinations. Each is a singleton object carrying a route string,
 * a display label and an outlined Material icon. Because the class is sealed, a when over
 * AppDestination can cover every case without an else branch.
 */
package app.lorlavel.sj.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Android
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * All fourteen route strings are distinct, so a route identifies exactly one object. A new
 * destination needs an unused route to keep that true.
 */
sealed class AppDestination(val route: String, val label: String, val icon: ImageVector) {
    data object Pairing : AppDestination("pairing", "配对", Icons.Outlined.PhoneAndroid)
    data object Discovery : AppDestination("discovery", "扫描", Icons.Outlined.Devices)
    /**
     * Icons are not unique: PhoneAndroid is reused by many entries, so destinations cannot be told
     * apart by icon.
     */
    data object Apps : AppDestination("apps", "应用", Icons.Outlined.PhoneAndroid)
    data object Screenshot : AppDestination("screenshot", "截图", Icons.Outlined.PhoneAndroid)
    data object Shell : AppDestination("shell", "Shell", Icons.Outlined.PhoneAndroid)
    data object RemoteControl : AppDestination("remote_control", "电视遥控器", Icons.Outlined.SportsEsports)
    data object Settings : AppDestination("settings", "设置", Icons.Outlined.Settings)
    data object LocalApps : AppDestination("local_apps", "本机应用", Icons.Outlined.PhoneAndroid)
    data object InstallApk : AppDestination("install_apk", "应用安装", Icons.Outlined.Download)
    data object Files : AppDestination("files", "文件", Icons.Outlined.PhoneAndroid)
    data object Device : AppDestination("device", "设备详情", Icons.Outlined.Android)
    data object Download : AppDestination("download", "下载", Icons.Outlined.PhoneAndroid)
    data object Home : AppDestination("home", "主页", Icons.Outlined.PhoneAndroid)
    /**
     * Home and Home2 routes differ only by a trailing digit, so a prefix match on home would hit
     * both.
     */
    data object Home2 : AppDestination("home2", "连接电视", Icons.Outlined.Devices)
}
