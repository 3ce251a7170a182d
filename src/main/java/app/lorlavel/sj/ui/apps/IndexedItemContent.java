/*
 * Draws one lazy-list row by index. It reads that AppInfo from items and passes it to AppItemCard
 * with the five callbacks fixed at construction. The untyped invoke unboxes its arguments for the
 * typed one, which checks change bits and either draws or skips.
 */
package app.lorlavel.sj.ui.apps;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import app.lorlavel.sj.model.AppInfo;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;

/**
 * items 的内容 lambda：按索引取条目并显示 AppItemCard。
 */
public final class IndexedItemContent implements Function4 {
    final List items;
    final Function1 onLaunchClick;
    final Function1 onStopClick;
    final Function2 onSetEnabledClick;
    final Function1 onExportClick;
    final Function1 onUninstallClick;

    public IndexedItemContent(List items, Function1 onLaunchClick, Function1 onStopClick,
            Function2 onSetEnabledClick, Function1 onExportClick, Function1 onUninstallClick) {
        this.items = items;
        this.onLaunchClick = onLaunchClick;
        this.onStopClick = onStopClick;
        this.onSetEnabledClick = onSetEnabledClick;
        this.onExportClick = onExportClick;
        this.onUninstallClick = onUninstallClick;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        // The index and changed values arrive boxed, so they are cast through Number back to int.
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty;
        // If the caller left the bits valued 2 and 4 unset, the composer is asked about scope: 4
        // if it changed, 2 if not.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // The same check runs for index in the bits valued 16 and 32: 32 if it changed, 16 if not.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Worked trace: changed = 0 with scope and index unchanged gives dirty = 18. Then 18 &
        // 0x93 = 18, which is not 146, so the row is drawn.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // The index must lie within items, or get throws.
            AppInfo app = (AppInfo) items.get(index);
            composer.startReplaceGroup(1038477972);
            ComposerKt.sourceInformation(composer, "CN(app)*196@7875L354:AppsScreen.kt#ea33u8");
            AppsScreenKt.AppItemCard(app, onLaunchClick, onStopClick, onSetEnabledClick, onExportClick,
                    onUninstallClick, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        // This runs only when shouldExecute returns false, and it keeps this group's earlier
        // output.
        composer.skipToGroupEnd();
    }
}
