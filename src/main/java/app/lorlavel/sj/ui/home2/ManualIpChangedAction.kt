/*
 * A function reference bound to one Home2ViewModel that forwards each new IP text to onIpChanged,
 * with its name and JVM signature recorded for reflection.
 */
package app.lorlavel.sj.ui.home2

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ManualIpChangedAction(viewModel: Home2ViewModel) : FunctionReferenceImpl(
    1, viewModel, Home2ViewModel::class.java, "onIpChanged", "onIpChanged(Ljava/lang/String;)V", 0
), (String) -> Unit {
    /**
     * The receiver is the view model given to the constructor, cast back so it can be called.
     */
    override fun invoke(ip: String) {
        (receiver as Home2ViewModel).onIpChanged(ip)
    }
}
