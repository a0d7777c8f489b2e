// Stand-in for Umeng one-key login (UMVerify): the callback of a custom layout on the auth page.
package com.umeng.umverify.view;

import android.view.View;

public abstract class UMAbstractPnsViewDelegate {
    /** The inflated custom layout; the auth page never shows here, so it stays null. */
    private View rootView;

    public abstract void onViewCreated(View view);

    public View findViewById(int id) {
        return rootView.findViewById(id);
    }
}
