package app.lorlavel.sj.model

/** 应用条目：电视上的已装应用，或口令拉取到的可下载应用。 */
data class AppInfo(
    val packageName: String,
    val label: String,
    val isSystem: Boolean = false,
    val enabled: Boolean = true,
    val isInstalled: Boolean = true,
    val isHighlighted: Boolean = false,
    val version: String = "",
    val size: String = "",
    val downloadUrl: String = "",
    val iconUrl: String = "",
    val rating: Int = 0,
    val category: String = "",
    val androidVersion: String = "",
    val downloadCount: String = "",
    val hitCount: String = "",
    val updateTime: String = "",
    val status: String = ""
)
