/*
 * Asks the host model's config store on each call, so the answer follows the current licence and
 * nothing is cached here.
 */
package yo.host.model.options;

import yo.host.Host;

/**
 * Whether the app shows ads: not with a licence (the unlimited edition or a subscription).
 */
public final class AdPreferences {
    private AdPreferences() {
    }

    public static boolean isAdFree() {
        return Host.getInstance().getModel().getConfigStore().isLicensed();
    }
}
