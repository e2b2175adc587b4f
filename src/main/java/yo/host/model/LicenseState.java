package yo.host.model;

import app.signal.Signal;
import app.event.Event;
import app.event.Listener;
import s.a.i0.time.DateUtils;

import yo.host.Host;
import yo.host.model.options.TrialOptions;
import yo.lib.model.repository.Options;

/**
 * Tracks whether the unlimited license is active and signals changeEvent when that flag, or the
 * options, change.
 */
public class LicenseState {
    private boolean unlimited;
    private Listener optionsListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            refreshLicensed();
            // Dispatches on every options change, even when refreshLicensed has already dispatched
            // because the flag flipped. Listeners can therefore be called twice.
            changeEvent.dispatch(null);
        }
    };
    public Signal changeEvent = new Signal();

    public int getRemainingDays() {
        if (isLicensed()) return -1;
        return -1;
    }

    public boolean isNotLicensed() {
        return !isLicensed();
    }

    public boolean isPlayStoreBuild() {
        return (HostModel.isFree() && (StoreInfo.storeType == HostModel.StoreType.PLAY_STORE || StoreInfo.storeType == HostModel.StoreType.BETA || StoreInfo.storeType == HostModel.StoreType.HUAWEI));
    }

    /**
     * The trial covers days 0 through 7 after first run, which makes eight days in all. When no
     * first-run time is recorded, the result is false.
     */
    public boolean isInTrial() {
        long daysAgo = getFirstRunMillis();
        if (daysAgo < 0) return false;
        long remaining = 7 - daysAgo;
        return remaining >= 0;
    }

    /**
     * Whether the licence comes from a subscription, as the store reports it. Only the free edition
     * has the store's licence (the host load starts its UpdateHelper); the unlimited one has none.
     */
    public boolean isSubscription() {
        return HostModel.isFree() && Host.getInstance().getUpdateHelper().getLicenseInfo().isSubscription();
    }

    /**
     * The full version can be bought: the free edition without a licence.
     */
    public boolean canGetFullVersion() {
        return HostModel.isFree() && isNotLicensed();
    }

    /**
     * The store sells a subscription: the remote config names its product (month_sku).
     */
    public boolean hasSubscriptions() {
        String sku = Host.getInstance().getSettings().getStringValue("month_sku");
        return sku != null && !sku.isEmpty();
    }

    public boolean isLicensed() {
        return unlimited;
    }

    /**
     * Despite the name, this returns whole days since first run, or -1 when the time was never set
     * (0).
     */
    private long getFirstRunMillis() {
        long t = TrialOptions.getFirstRunTime();
        if (t == 0) return -1;
        long duration  = DateUtils.daysBetween(DateUtils.now(), t);
        return duration;
    }

    public void setFirstRunTime() {
        TrialOptions.setFirstRunTime(DateUtils.now());
    }

    public void start() {
        Options.getRead().onChange.add(optionsListener);
        refreshLicensed();
    }

    public void refreshLicensed() {
        boolean unlimited = (HostModel.edition == HostModel.Edition.UNLIMITED);
        if (!unlimited) unlimited = Host.getInstance().getUpdateHelper().getLicenseInfo().isUnlimited();
        // Dispatches only when the state actually changes.
        if (this.unlimited == unlimited) return;
        this.unlimited = unlimited;
        changeEvent.dispatch(null);
    }

    /**
     * Ads show in the free app without a licence.
     */
    public boolean isAdsEnabled() {
        return canGetFullVersion();
    }
}
