package app.lorlavel.sj.model

/** 从电视读取的设备信息。 */
data class DeviceInfo(
    val manufacturer: String = "",
    val model: String = "",
    val androidVersion: String = "",
    val sdk: String = "",
    val abi: String = "",
    val resolution: String = "",
    val batteryHint: String = ""
)
