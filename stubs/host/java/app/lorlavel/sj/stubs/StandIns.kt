// Stand-in start: brings up the TV stand-in and the Lorlavel API stand-in on 127.0.0.1 once per JVM,
// for the start (Launcher) and the tests. Not part of the app.
package app.lorlavel.sj.stubs

import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import app.lorlavel.sj.AppServices
import app.lorlavel.sj.model.AdbOperationResult
import app.lorlavel.sj.network.LorlavelApiClient
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowEnvironment

object StandIns {
    val tv: TvStandIn by lazy { TvStandIn().start() }
    val api: LorlavelApiStandIn by lazy { LorlavelApiStandIn().start().also { LorlavelApiClient.baseUrl = it.baseUrl } }

    /** Creates the app's singletons for this run's application, as MainActivity does. */
    fun initApp() {
        api
        // A phone keeps the public folders (Download ...) inside its external storage; Robolectric keeps them apart.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        AppServices.init(ApplicationProvider.getApplicationContext())
    }

    /** Connects the app's repository to the TV stand-in. */
    fun connectTv() {
        initApp()
        val result = runBlocking { AppServices.adbRepository.connect("127.0.0.1", tv.adbPort) }
        check(result is AdbOperationResult.Success) { "connect failed: $result" }
    }
}
