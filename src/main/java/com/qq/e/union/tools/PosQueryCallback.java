/*
 * Handles the placement-id lookup reply for the fragment reached through the click listener:
 * fillInfoLayout adds rows under "posid_info", and its result picks between the empty text and
 * hiding the keyboard, while the progress bar is hidden in every case.
 */
package com.qq.e.union.tools;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class PosQueryCallback implements NetworkRequestTask.ResultCallback {

    public final PosQueryClickListener listener;

    public PosQueryCallback(PosQueryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(String result) {
        // On failure the empty text appears; on success the soft keyboard, if a view has focus,
        // is hidden instead.
        if (!listener.fragment.fillInfoLayout(result, "posid_info", listener.fragment.posInfoContainer)) {
            if (listener.fragment.emptyPosTextView != null) {
                listener.fragment.emptyPosTextView.setVisibility(View.VISIBLE);
            }
        } else if (listener.fragment.getActivity() != null
                && listener.fragment.getActivity().getCurrentFocus() != null) {
            // 隐藏软键盘
            InputMethodManager imm = (InputMethodManager) listener.fragment.getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            // The keyboard is hidden through the focused view's window token, which is why focus
            // is checked first.
            imm.hideSoftInputFromWindow(listener.fragment.getActivity().getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        if (listener.fragment.posProgressBar != null) {
            listener.fragment.posProgressBar.setVisibility(View.GONE);
        }
    }
}
