/*
 * Holds the app-wide services as lateinit properties that only init can set, all built from the
 * application context. init must run before any property is read, because reading an unset
 * lateinit property throws. A repeat call with the same application returns early, so existing
 * flows and the ADB connection are kept; a different context rebuilds every service.
 */
package app.lorlavel.sj

import android.content.Context
import app.lorlavel.sj.data.AppSettingsStore
import app.lorlavel.sj.diagnostics.DiagnosticLog
import app.lorlavel.sj.discovery.LanAdbScanner
import app.lorlavel.sj.discovery.NetworkInfoProvider
import app.lorlavel.sj.repository.AdbRepository

/** 应用级单例：由应用上下文创建一次，交给各 ViewModel 使用。 */
object AppServices {
    lateinit var context: Context
        private set
    lateinit var settingsStore: AppSettingsStore
        private set
    lateinit var diagnosticLog: DiagnosticLog
        private set
    lateinit var adbRepository: AdbRepository
        private set
    lateinit var networkInfoProvider: NetworkInfoProvider
        private set
    lateinit var lanAdbScanner: LanAdbScanner
        private set

    /** Creates the singletons for this application; a later call with the same application keeps them. */
    fun init(context: Context) {
        val app = context.applicationContext
        if (this::context.isInitialized && this.context === app) return
        this.context = app
        settingsStore = AppSettingsStore(app)
        diagnosticLog = DiagnosticLog()
        // Built after settingsStore and diagnosticLog because it takes both.
        adbRepository = AdbRepository(app, settingsStore, diagnosticLog)
        networkInfoProvider = NetworkInfoProvider(app)
        lanAdbScanner = LanAdbScanner()
    }
}
