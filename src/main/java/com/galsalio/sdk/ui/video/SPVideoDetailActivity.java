/*
 * Opens the video detail screen in dialog mode, setting mDialogMode before the parent's setup.
 */
package com.galsalio.sdk.ui.video;

import android.os.Bundle;

public class SPVideoDetailActivity extends VideoDetailActivity {

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        mDialogMode = true;
        super.onSafeCreate(savedInstanceState);
    }

}
