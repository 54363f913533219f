/*
 * Builds a PopupWindow around a LinearLayout that gains one TextView per added action, and shows
 * it as a drop-down under an anchor. Each row captures its position and its ActionItem when added.
 * A tap reports them to whichever item listener is set at that moment, then dismisses the popup.
 * Every dismissal, from a tap on an action or a touch outside, goes through the window's own
 * dismiss listener to the optional OnDismissListener. Both listeners are read at each event, so
 * they can be set before or after items are added.
 */
package opl.tnt.donate.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import opl.tnt.donate.util.MetricConversion;

/**
 * A popup of icon and title actions shown under an anchor view. A tap on an action reports its
 * position and id to the item click listener and closes the popup.
 */
public class QuickAction {
    private final Context context;
    private final LinearLayout track;
    private final PopupWindow window;
    private OnActionItemClickListener itemClickListener;
    private OnDismissListener dismissListener;

    /**
     * The orientation is LinearLayout's: 0 horizontal, 1 vertical.
     */
    public QuickAction(Context context, int orientation) {
        this.context = context;
        track = new LinearLayout(context);
        track.setOrientation(orientation);
        // The final true makes the window focusable, so it takes key events while shown.
        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A non-null background lets outside touches close the popup on older platform versions,
        // as well as giving it its colour.
        window.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        window.setOutsideTouchable(true);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The listener is optional; without one, dismissal still happens.
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
    }

    public void addActionItem(final ActionItem action) {
        // The child count before adding, so the first action reports 0 and the second reports 1.
        final int pos = track.getChildCount();
        int padding = (int) MetricConversion.dpToPx(context, 10);
        TextView item = new TextView(context);
        item.setText(action.getTitle());
        item.setTextColor(Color.WHITE);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
        item.setCompoundDrawablePadding(padding);
        item.setPadding(padding, padding, padding, padding);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap still closes the popup.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
                }
                // Dismissed after the callback, so the listener runs while the popup is still
                // showing.
                window.dismiss();
            }
        });
        track.addView(item);
    }

    public void show(View anchor) {
        window.showAsDropDown(anchor);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }
}
