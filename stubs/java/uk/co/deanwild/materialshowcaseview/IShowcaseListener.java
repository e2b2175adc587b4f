package uk.co.deanwild.materialshowcaseview;

/**
 * Stand-in for the MaterialShowcaseView library's listener (see MaterialShowcaseView).
 */
public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView showcase);

    void onShowcaseDismissed(MaterialShowcaseView showcase);
}
