/*
 * Drives validateDownload with a URL without scheme, a blank URL and a relative target folder,
 * checking each error text, and accepts an https URL with an absolute folder.
 */
package app.lorlavel.sj.ui.download

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DownloadValidationTest {
    @Test fun rejectsMissingSchemeBlankUrlAndRelativeTarget() {
        assertEquals("链接需以 http:// 或 https:// 开头", validateDownload("127.0.0.1/a.apk", "/sdcard/").urlError)
        // A URL of a single space counts as blank here.
        assertEquals("请输入下载链接", validateDownload(" ", "/sdcard/").urlError)
        val relative = validateDownload("http://127.0.0.1/a.apk", "sdcard/Download")
        assertEquals(DownloadValidation(null, "目标目录需为绝对路径，如 /sdcard/Download/", false), relative)
        assertTrue(validateDownload("https://127.0.0.1/a.apk", "/sdcard/").valid)
    }
}
