package app.lorlavel.sj.ui.logs

/**
 * Sentinel that turns off level filtering; must differ from real level letters.
 */
const val LogLevelAll = "全部"

val LogLineLimits = listOf(100, 300, 1_000)

val LogLevels = listOf(LogLevelAll, "E", "W", "I")
