/*
 * Enables or disables a view and, recursively, every descendant of a ViewGroup. The public
 * shortcuts choose between plain enable or disable and an editing mode.
 */
package com.quabelix.android.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

public class ViewHelper{

    private static void enableDisableView(View v, boolean enabled, boolean editingMode, View exceptView) {
        if (v == null) {
            return;
        }

        // The excepted view keeps its state, but its children are still visited and changed.
        if (exceptView != v) {
            // In editing mode, an EditText has only its focusability toggled and its enabled state
            // untouched. A view whose class is exactly TextView, not a subclass such as Button, is
            // always enabled.
            if (editingMode) {
                if (v instanceof EditText) {
                    EditText eT = (EditText) v;
                    eT.setFocusable(enabled);
                } else if (v.getClass() == TextView.class) {
                    v.setEnabled(true);
                } else {    
                    v.setEnabled(enabled);
                }
            } else {
                v.setEnabled(enabled);
            }
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                enableDisableView(vg.getChildAt(i), enabled, editingMode, exceptView);
            }
        }
    }

    public static void enableViewEditing(View v) {
        enableDisableView(v, true, true, null);
    }

    public static void disableViewEditing(View v) {
        enableDisableView(v, false, true, null);
    }

    public static void disableView(View v, View except) {
        enableDisableView(v, false, false, except);
    }

    public static void disableView(View v) {
        enableDisableView(v, false, false, null);
    }

    public static void enableView(View v) {
        enableDisableView(v, true, false, null);
    }
}
