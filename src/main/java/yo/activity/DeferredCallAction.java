/*
 * Kotlin no-argument callback that opens the named page on its owner when invoked, unless the
 * owner is premium at that moment.
 */
package yo.activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

class DeferredCallAction implements Function0<Unit> {
    final PageOwner owner;
    final String pageName;

    DeferredCallAction(PageOwner pageOwner, String pageName) {
        this.owner = pageOwner;
        this.pageName = pageName;
    }

    @Override
    public Unit invoke() {
        if(owner.isPremium) return null;
        owner.openPage(pageName);
        return null;
    }
}
