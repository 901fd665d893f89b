/*
 * Stand-in for the WheelPicker library (com.aigestudio.wheelpicker), which is not served: a small
 * working picker built on android.widget.NumberPicker. It shows the given list, and when the user
 * picks another item it tells the OnItemSelectedListener (setting the position in code does not).
 */
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends NumberPicker {

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private List data = new ArrayList();
    private OnItemSelectedListener onItemSelectedListener;

    public WheelPicker(Context context) {
        super(context);
        init();
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWrapSelectorWheel(false);
        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(WheelPicker.this, data.get(newVal), newVal);
                }
            }
        });
    }

    /**
     * Shows the items' text. The current position is kept when the new list still has it, else it
     * becomes the last item.
     */
    public void setData(List data) {
        this.data = data;
        String[] values = new String[data.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.valueOf(data.get(i));
        }
        // The old labels must go first: NumberPicker checks them against the new range.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(values.length - 1);
        setDisplayedValues(values);
    }

    public void setSelectedItemPosition(int position) {
        setValue(position);
    }

    public int getCurrentItemPosition() {
        return getValue();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }
}
