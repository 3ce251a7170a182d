/*
 * Key function that ignores its item and always returns null; INSTANCE is one shared copy.
 */
package app.lorlavel.sj.ui.home2

class DeviceItemDefaultKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
    companion object { @JvmField val INSTANCE: DeviceItemDefaultKey = DeviceItemDefaultKey() }
}
