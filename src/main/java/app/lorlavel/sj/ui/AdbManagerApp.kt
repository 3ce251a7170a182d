/*
 * Builds the app's single navigation graph inside a Scaffold whose bottom bar switches between
 * five top-level destinations. When a tab whose route is in requiresConnection is tapped, the
 * active ADB connection state collected from AppServices.adbRepository is checked, and if it is
 * not Connected a dialog opens instead of navigating. Screens hand results to each other through
 * back stack savedStateHandle keys. Discovery writes a host and port into the entry below it, or
 * into a newly pushed Pairing entry, and each receiver removes the keys once it has used them. The
 * bar is hidden on the mirror route, and the other screens receive only the Scaffold's bottom
 * padding.
 */
package app.lorlavel.sj.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import app.lorlavel.sj.AppServices
import app.lorlavel.sj.model.ConnectionState
import app.lorlavel.sj.ui.apps.AppsScreen
import app.lorlavel.sj.ui.device.DeviceScreen
import app.lorlavel.sj.ui.diagnostics.DiagnosticLogScreen
import app.lorlavel.sj.ui.discovery.DeviceDiscoveryScreen
import app.lorlavel.sj.ui.download.OnlineDownloadScreen
import app.lorlavel.sj.ui.files.FileTransferScreen
import app.lorlavel.sj.ui.home2.Home2Screen
import app.lorlavel.sj.ui.install.InstallApkScreen
import app.lorlavel.sj.ui.localapps.LocalAppsScreen
import app.lorlavel.sj.ui.logs.SystemLogScreen
import app.lorlavel.sj.ui.mirror.MirrorScreen
import app.lorlavel.sj.ui.newhome.NewHomeScreen
import app.lorlavel.sj.ui.pairing.PairingScreen
import app.lorlavel.sj.ui.remote.RemoteControlScreen
import app.lorlavel.sj.ui.screenshot.ScreenshotScreen
import app.lorlavel.sj.ui.settings.SettingsScreen
import app.lorlavel.sj.ui.shell.ShellScreen
import app.lorlavel.sj.ui.theme.lightBackground
import app.lorlavel.sj.ui.theme.primaryGreen
import app.lorlavel.sj.ui.theme.textGray

/**
 * Routes whose bottom-bar items are gated on an active connection. The check runs only in the
 * bottom bar's onClick; navigate calls made from other screens reach these routes without it.
 */
private val requiresConnection = setOf(
    AppDestination.InstallApk.route,
    AppDestination.RemoteControl.route,
    AppDestination.Device.route
)

/**
 * Owns the NavController, the dialog flags and the bottom bar, and declares every route of the
 * graph. It recomposes when the back stack entry or the connection state changes.
 */
@Composable
fun AdbManagerApp() {
    val nav = rememberNavController()
    // Observed as State so that the bottom bar's selection and visibility recompose after each
    // navigation.
    val back = nav.currentBackStackEntryAsState()
    val currentDestination = back.value?.destination
    // Until the repository's flow emits, the value is Disconnected, so a gated tab tapped at that
    // moment opens the dialog.
    val connectionState by AppServices.adbRepository.activeConnectionState.collectAsState(initial = ConnectionState.Disconnected)

    // Both flags use plain remember rather than saveable state, so they start over if the activity
    // is recreated.
    var showNotConnectedDialog by remember { mutableStateOf(false) }
    // Holds the route the user tried to open while disconnected; the bottom bar sets it and both
    // dialog buttons reset it to null.
    var pendingRoute by remember { mutableStateOf<String?>(null) }

    // Shown only while the flag is true; a tap outside the dialog or a back press closes it
    // through onDismissRequest.
    if (showNotConnectedDialog) {
        AlertDialog(
            onDismissRequest = { showNotConnectedDialog = false },
            containerColor = Color.White,
            shape = RoundedCornerShape(16.dp),
            title = {
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                    Spacer(Modifier.height(8.dp))
                    // Green square icon with WiFi icon
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFFEAF2EF),
                        modifier = Modifier.size(48.dp)
                    ) {
                        Icon(Icons.Default.Wifi, null, tint = primaryGreen, modifier = Modifier.padding(12.dp))
                    }
                    Spacer(Modifier.height(12.dp))
                    // Dialog title and subtitle, telling the user that a connected device on the
                    // same local network is needed.
                    Text("请连接设备", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(4.dp))
                    Text("使用此功能，需连接至同一局域网设备", style = MaterialTheme.typography.bodySmall, color = textGray)
                    Spacer(Modifier.height(12.dp))
                }
            },
            text = {
                Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFE7F6EF)) {
                    Text(
                        "在需要在线升级，远程控制，安装应用的用户群多数都有路由器，所以局域网连接手机是方便快捷的，如果您想分享控制也很方便，简单修改密码就可以了",
                        modifier = Modifier.padding(10.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = primaryGreen
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        showNotConnectedDialog = false
                        pendingRoute = null
                        nav.navigate(AppDestination.Home2.route) {
                            // Same tab-switch options as the bottom bar: pop up to the graph's
                            // start destination while saving state, avoid a duplicate Home2 on
                            // top, and restore Home2's saved state if there is any.
                            popUpTo(nav.graph.startDestinationId) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primaryGreen)
                ) { Text("OK") }
            },
            dismissButton = {
                Button(
                    onClick = { showNotConnectedDialog = false; pendingRoute = null },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF5F5F5), contentColor = textGray)
                ) { Text("Cancel") }
            }
        )
    }

    Scaffold(
        containerColor = lightBackground,
        bottomBar = {
            if (currentDestination?.route != MirrorRoute) {
                // Not composed at all on MirrorRoute, so no tab bar is shown while mirroring.
                NavigationBar(containerColor = Color.White, tonalElevation = 2.dp) {
                    bottomDestinations.forEach { dest ->
                        val selected = currentDestination?.hierarchy?.any { it.route == dest.route } == true
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                if (dest.route in requiresConnection && connectionState != ConnectionState.Connected) {
                                    pendingRoute = dest.route
                                    showNotConnectedDialog = true
                                } else {
                                    // popUpTo the start destination removes the previous tab's
                                    // screens and saves their state, so only Home plus one tab
                                    // stack remain. launchSingleTop prevents a second copy when
                                    // the current tab is tapped again. restoreState brings back a
                                    // tab's earlier stack and screen state.
                                    nav.navigate(dest.route) {
                                        popUpTo(nav.graph.startDestinationId) { saveState = true }
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                }
                            },
                            icon = { Icon(dest.icon, dest.label, tint = if (selected) Color.White else textGray) },
                            label = { Text(dest.label, color = if (selected) primaryGreen else textGray, style = MaterialTheme.typography.labelSmall) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = Color.White,
                                selectedTextColor = primaryGreen,
                                indicatorColor = primaryGreen,
                                unselectedIconColor = textGray,
                                unselectedTextColor = textGray
                            )
                        )
                    }
                }
            }
        }
    ) { padding ->
        val bottomPadding = padding.calculateBottomPadding()
        // Home is the start destination, so the popUpTo(startDestinationId) used in tab switches
        // always leaves Home at the bottom of the stack.
        NavHost(nav, startDestination = AppDestination.Home.route, modifier = Modifier.fillMaxSize()) {
            composable(AppDestination.Home.route) {
                NewHomeScreen(
                    nav,
                    innerPadding = bottomPadding
                )
            }
            composable(AppDestination.Home2.route) {
                // Reads the controller's current entry at composition time. While Home2 is on top,
                // this is the Home2 entry that Discovery later reaches through
                // previousBackStackEntry.
                val backEntry = nav.currentBackStackEntry
                // getStateFlow yields "" while the key is absent. If there is no entry at all, a
                // remembered empty-string state is used so the screen still receives a String.
                val discoveryHost = backEntry?.savedStateHandle?.getStateFlow(DiscoveryHostKey, "")?.collectAsState()
                    ?: remember { mutableStateOf("") }
                val discoveryPort = backEntry?.savedStateHandle?.getStateFlow(DiscoveryPortKey, "")?.collectAsState()
                    ?: remember { mutableStateOf("") }
                // Wrapped in remember(nav) so that the same lambda instance is passed on each
                // recomposition while the controller is unchanged.
                val onPair = remember(nav) { { nav.navigate(AppDestination.Pairing.route) } }
                val onWireless = remember(nav) { { nav.navigate(AppDestination.Discovery.route) } }
                val pairHost = discoveryHost.value
                val pairPort = discoveryPort.value
                // Keyed on the entry so the lambda clears the handle it was read from. Once the
                // keys are removed, both flows return to "", so a later recomposition does not see
                // the same result again.
                val clearDiscoveryResult: () -> Unit = remember(backEntry) {
                    {
                        backEntry?.savedStateHandle?.remove<String>(DiscoveryHostKey)
                        backEntry?.savedStateHandle?.remove<String>(DiscoveryPortKey)
                    }
                }
                val onGoHome: () -> Unit = remember(nav) {
                    {
                        // inclusive = false keeps Home itself and removes everything above it. If
                        // Home is not on the stack, the call returns false and nothing is popped.
                        nav.popBackStack(AppDestination.Home.route, inclusive = false)
                    }
                }
                Home2Screen(
                    innerPadding = bottomPadding,
                    onPairWirelessDebugging = onPair,
                    onDiscoverDevices = onWireless,
                    discoveryHost = pairHost,
                    discoveryPort = pairPort,
                    onDiscoveryResultConsumed = clearDiscoveryResult,
                    onGoHome = onGoHome
                )
            }
            // Settings opens the diagnostics log through a plain string route rather than an
            // AppDestination.
            composable(AppDestination.Settings.route) { SettingsScreen(bottomPadding, onDiagnostics = remember(nav) { { nav.navigate(DiagnosticsRoute) } }) }
            composable(AppDestination.Pairing.route) {
                // As in Home2, this is the Pairing entry while it is on top; Discovery's pair
                // callback writes the prefill keys into it.
                val backEntry = nav.currentBackStackEntry
                val pairingHost = backEntry?.savedStateHandle?.getStateFlow(PairingHostKey, "")?.collectAsState()
                    ?: remember { mutableStateOf("") }
                val pairingPort = backEntry?.savedStateHandle?.getStateFlow(PairingPortKey, "")?.collectAsState()
                    ?: remember { mutableStateOf("") }
                val onPairingBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
                val prefillHost = pairingHost.value
                val prefillPort = pairingPort.value
                // Called by PairingScreen once it has applied the prefill. Removing the keys turns
                // both flows back to "", so the same values are not offered again.
                val onPairingPrefillConsumed: () -> Unit = remember(backEntry) {
                    {
                        backEntry?.savedStateHandle?.remove<String>(PairingHostKey)
                        backEntry?.savedStateHandle?.remove<String>(PairingPortKey)
                    }
                }
                PairingScreen(bottomPadding, onBack = onPairingBack, initialHost = prefillHost, initialPairingPort = prefillPort, onPrefillConsumed = onPairingPrefillConsumed)
            }
            composable(AppDestination.Discovery.route) {
                val onDiscoveryBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
                val onDiscoveryConnect: (String, Int) -> Unit = remember(nav) {
                    { host: String, connectPort: Int ->
                        nav.previousBackStackEntry?.savedStateHandle?.set(DiscoveryHostKey, host)
                        nav.previousBackStackEntry?.savedStateHandle?.set(DiscoveryPortKey, connectPort.toString())
                        // Popping after both writes means Home2 comes back with host and port
                        // already set in its handle.
                        nav.popBackStack()
                    }
                }
                val onDiscoveryPair: (String, Int) -> Unit = remember(nav) {
                    { host: String, pairPort: Int ->
                        nav.navigate(AppDestination.Pairing.route)
                        nav.currentBackStackEntry?.savedStateHandle?.set(PairingHostKey, host)
                        nav.currentBackStackEntry?.savedStateHandle?.set(PairingPortKey, pairPort.toString())
                    }
                }
                DeviceDiscoveryScreen(bottomPadding, onBack = onDiscoveryBack, onConnectResolved = onDiscoveryConnect, onPairResolved = onDiscoveryPair)
            }
            // Each leaf screen gets a pop-back callback that returns to whichever entry opened it.
            composable(AppDestination.Shell.route) { ShellScreen(bottomPadding, onBack = remember(nav) { { nav.popBackStack() } }) }
            composable(AppDestination.Apps.route) { AppsScreen(bottomPadding, onBack = remember(nav) { { nav.popBackStack() } }) }
            composable(AppDestination.LocalApps.route) { LocalAppsScreen(bottomPadding, onBack = remember(nav) { { nav.popBackStack() } }) }
            composable(AppDestination.Download.route) { OnlineDownloadScreen(bottomPadding, onBack = remember(nav) { { nav.popBackStack() } }) }
            composable(AppDestination.InstallApk.route) { InstallApkScreen(bottomPadding, onBackClick = remember(nav) { { nav.popBackStack() } }) }
            composable(AppDestination.Files.route) { FileTransferScreen(bottomPadding, onBack = remember(nav) { { nav.popBackStack() } }) }
            composable(AppDestination.Screenshot.route) { ScreenshotScreen(bottomPadding, onBack = remember(nav) { { nav.popBackStack() } }) }
            // RemoteRoute and AppDestination.RemoteControl.route are separate destinations that
            // both show RemoteControlScreen; only the latter is listed in requiresConnection.
            composable(RemoteRoute) { RemoteControlScreen(bottomPadding, onBack = remember(nav) { { nav.popBackStack() } }) }
            // MirrorScreen takes no padding argument, which fits the bottom bar being left out on
            // this route.
            composable(MirrorRoute) { MirrorScreen(onBack = remember(nav) { { nav.popBackStack() } }) }
            composable(LogsRoute) { SystemLogScreen(bottomPadding, onBack = remember(nav) { { nav.popBackStack() } }) }
            composable(DiagnosticsRoute) { DiagnosticLogScreen(bottomPadding, onBack = remember(nav) { { nav.popBackStack() } }) }
            composable(AppDestination.RemoteControl.route) { RemoteControlScreen(bottomPadding, onBack = remember(nav) { { nav.popBackStack() } }) }
            composable(AppDestination.Device.route) {
                // This hub opens the tool screens with plain navigate. That pushes them onto the
                // current stack, so their onBack pops return here.
                DeviceScreen(
                    innerPadding = bottomPadding,
                    onOpenApps = remember(nav) { { nav.navigate(AppDestination.Apps.route) } },
                    onOpenLocalApps = remember(nav) { { nav.navigate(AppDestination.LocalApps.route) } },
                    onOpenOfflineDownload = remember(nav) { { nav.navigate(AppDestination.Download.route) } },
                    onOpenFiles = remember(nav) { { nav.navigate(AppDestination.Files.route) } },
                    onOpenScreenshot = remember(nav) { { nav.navigate(AppDestination.Screenshot.route) } },
                    onOpenShell = remember(nav) { { nav.navigate(AppDestination.Shell.route) } },
                    onOpenLogs = remember(nav) { { nav.navigate(LogsRoute) } },
                    onOpenMirror = remember(nav) { { nav.navigate(MirrorRoute) } },
                    onOpenSettings = remember(nav) { { nav.navigate(AppDestination.Settings.route) } }
                )
            }
        }
    }
}

/**
 * The order of this list is the left-to-right order of the bottom bar items.
 */
private val bottomDestinations = listOf(AppDestination.Home, AppDestination.Home2, AppDestination.InstallApk, AppDestination.RemoteControl, AppDestination.Device)
/**
 * savedStateHandle keys. The pairing keys carry a prefill from Discovery into Pairing, and the
 * discovery keys carry a resolved connect target from Discovery back to Home2; all of the values
 * are strings.
 */
private const val PairingHostKey = "pairing_host"
private const val PairingPortKey = "pairing_port"
private const val DiscoveryHostKey = "discovery_host"
private const val DiscoveryPortKey = "discovery_port"
/**
 * Routes declared only as strings, outside AppDestination, and reached only by navigate calls
 * inside this graph.
 */
private const val LogsRoute = "logs"
private const val MirrorRoute = "mirror"
private const val RemoteRoute = "remote"
private const val DiagnosticsRoute = "diagnostics"
