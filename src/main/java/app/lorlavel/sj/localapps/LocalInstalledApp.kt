package app.lorlavel.sj.localapps

/** 手机上的用户应用；installable 表示单 APK，可推送到电视安装。 */
data class LocalInstalledApp(
    val packageName: String,
    val label: String,
    val apkPath: String,
    val versionName: String,
    val installable: Boolean,
    val sizeBytes: Long,
    val iconPath: String? = null,
)
