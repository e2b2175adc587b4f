package yo.host.update;

/**
 * Stand-in for the store's licence check, which cannot be had here: the licence it reports is never
 * the unlimited one.
 */
public final class UpdateHelper {
    private final LicenseInfo licenseInfo = new LicenseInfo();

    /**
     * Would ask the store for the licence; here no store is asked and the licence stays the one
     * that is not unlimited.
     */
    public void start() {
    }

    public LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    public static final class LicenseInfo {
        public boolean isUnlimited() {
            return false;
        }

        public boolean isSubscription() {
            return false;
        }
    }
}
