/*
 * Callbacks for the landscape action bar: one for each action, plus one for when the bar closes.
 */
package yo.host.ui.landscape.actionmodeui;

/**
 * The actions of the action bar on the user's own landscapes.
 */
public interface ActionModeListener {
    void onEditItemClick();

    void onDeleteItemClick();

    void onOpenItemPropsClick();

    void onShareItemClick();

    void onDestroyActionMode();
}
