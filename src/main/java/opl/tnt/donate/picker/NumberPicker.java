/*
 * Builds a horizontal minus, number, plus control in code and keeps its value in one field. Every
 * change goes through setCurrent, so the shown text matches the field and values below 0 become 0.
 * There is no upper limit and no change callback; callers read getCurrent.
 */
package opl.tnt.donate.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import opl.tnt.donate.util.MetricConversion;

/**
 * Shows a number between a "-" and a "+" button, which step it by one. It does not go below 0.
 */
public class NumberPicker extends LinearLayout {
    private final TextView text;
    private int current;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        Button decrement = new Button(context);
        decrement.setText("-");
        decrement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At 0 this asks for -1, which setCurrent turns back into 0.
                setCurrent(current - 1);
            }
        });

        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        // 64dp converted to pixels for the screen density.
        text.setMinWidth((int) MetricConversion.dpToPx(context, 64));

        Button increment = new Button(context);
        increment.setText("+");
        increment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrent(current + 1);
            }
        });

        addView(decrement);
        addView(text);
        addView(increment);
        // Sets the initial text to "0"; text must already exist, since setCurrent writes to it.
        setCurrent(0);
    }

    public void setCurrent(int value) {
        // Clamps only from below; very large values are kept as given.
        current = Math.max(0, value);
        text.setText(String.valueOf(current));
    }

    public int getCurrent() {
        return current;
    }
}
