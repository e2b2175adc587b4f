/*
 * A package-private base: subclasses implement openPage, and isPremium is a plain field they set.
 */
package yo.activity;

/**
 * Opens the pages of the app by name; a premium owner shows no offer pages (DeferredCallAction).
 */
abstract class PageOwner {
    boolean isPremium;

    abstract void openPage(String pageName);
}
