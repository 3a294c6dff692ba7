package com.galsalio.sdk.ui.video.list;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Empty page for a category tab whose type has no video list.
 */
public class DummyVideoFragment extends Fragment {

    public static DummyVideoFragment newInstance() {
        return new DummyVideoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
