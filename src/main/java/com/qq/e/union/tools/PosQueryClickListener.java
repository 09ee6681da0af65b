/*
 * Starts a placement-id lookup from the fragment's edit text: earlier result rows are cleared, the
 * progress bar shown and the empty text hidden before the reply goes to PosQueryCallback.
 */
package com.qq.e.union.tools;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

public class PosQueryClickListener implements View.OnClickListener {

    public final LogUploadFragment fragment;

    public PosQueryClickListener(LogUploadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        String posId = fragment.posEdit.getText().toString();
        //合法性校验
        if (TextUtils.isEmpty(posId)) {
            // Only an empty string is rejected; whitespace is sent as typed, URL-encoded.
            Toast.makeText(fragment.getActivity(), "广告位不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // The container's first two children are kept and the rest, rows from an earlier lookup,
        // removed; with five children removeViews(2, 3) leaves two.
        if (fragment.posInfoContainer != null && fragment.posInfoContainer.getChildCount() > 2) {
            fragment.posInfoContainer.removeViews(2, fragment.posInfoContainer.getChildCount() - 2);
        }
        if (fragment.posProgressBar != null) {
            fragment.posProgressBar.setVisibility(View.VISIBLE);
        }
        if (fragment.emptyPosTextView != null) {
            fragment.emptyPosTextView.setVisibility(View.GONE);
        }
        NetworkRequestTask posTask = new NetworkRequestTask();
        posTask.callback = new PosQueryCallback(this);
        // Uri.encode escapes the id so spaces or symbols stay inside the query value.
        posTask.execute("https://tools-api.example/v2/query/pinfo?posid=" + Uri.encode(posId));
    }
}
