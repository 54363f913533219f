/*
 * An immutable holder for one popup action. QuickAction reads the title and icon to build the
 * action's row and passes the id back to its click listener.
 */
package opl.tnt.donate.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One action of a QuickAction popup: its id, title and icon.
 */
public class ActionItem {
    private final int actionId;
    private final String title;
    private final Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
