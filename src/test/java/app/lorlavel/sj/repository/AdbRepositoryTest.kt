/*
 * Drives AppServices.adbRepository against the TV set up by StandIns.connectTv. It checks
 * connection state, shell output and exit codes, and a push followed by a pull of the same random
 * file. It also checks that connecting to a closed port fails with a suggestion and leaves the
 * state Disconnected.
 */
package app.lorlavel.sj.repository

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lorlavel.sj.AppServices
import app.lorlavel.sj.model.AdbOperationResult.Failure
import app.lorlavel.sj.model.AdbOperationResult.Success
import app.lorlavel.sj.model.ConnectionState
import app.lorlavel.sj.model.ShellOutput
import app.lorlavel.sj.stubs.StandIns
import java.io.File
import java.net.ServerSocket
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AdbRepositoryTest {
    @Test
    fun connectsRunsShellAndTransfersFiles() = runBlocking {
        StandIns.connectTv()
        val repo = AppServices.adbRepository
        assertEquals(ConnectionState.Connected, repo.activeConnectionState.value)
        assertEquals(Success(ShellOutput("Stand-in TV\n", 0)), repo.shell("getprop ro.product.model"))
        // An unknown command still yields Success; the 127 exit code is part of the data rather
        // than a Failure.
        assertEquals(127, (repo.shell("frobnicate") as Success).data.exitCode)
        val dir = AppServices.context.cacheDir
        // Seeding Random with 7 makes the 300,000 bytes the same on every run, so a failing
        // round-trip is repeatable.
        val local = File(dir, "up.bin").apply { writeBytes(Random(7).nextBytes(300_000)) }
        assertEquals(Success("/sdcard/up.bin"), repo.push(local, "/sdcard/up.bin"))
        val pulled = repo.pull("/sdcard/up.bin", File(dir, "down.bin")) as Success
        assertArrayEquals(local.readBytes(), pulled.data.readBytes())
    }

    @Test
    fun connectToClosedPortFailsWithSuggestion() = runBlocking {
        StandIns.initApp()
        // Binding port 0 gets a free port, and closing it at once leaves a port with no listener,
        // so the connect attempt is refused.
        val port = ServerSocket(0).use { it.localPort }
        val result = AppServices.adbRepository.connect("127.0.0.1", port)
        assertTrue(result is Failure && result.suggestion.isNotBlank())
        assertEquals(ConnectionState.Disconnected, AppServices.adbRepository.activeConnectionState.value)
    }
}
