/*
 * Immutable video settings, defaulting to size 1280, 30 fps and a 4,000,000 bit rate.
 */
package app.lorlavel.sj.scrcpy

data class ScrcpyOptions(
    val maxSize: Int = 1280,
    val maxFps: Int = 30,
    val videoBitRate: Int = 4_000_000
) {
    /**
     * Joins all three values as key=value pairs, such as max_size=1280, max_fps=30,
     * video_bit_rate=4000000.
     */
    fun diagnosticText(): String {
        return "max_size=$maxSize, max_fps=$maxFps, video_bit_rate=$videoBitRate"
    }
}
