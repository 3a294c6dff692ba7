/*
 * Placeholder card for the shop settings screen, shown when no bundle has been purchased. A tap
 * anywhere on the card asks the host activity to show the shop.
 */
package com.galsalio.sdk.ui.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.R;

/**
 * The card the shop settings screen shows when no bundle is purchased; a tap asks for the shop.
 */
public class EmptySettingsFragment extends Fragment {

    /**
     * Implemented by the host activity; nothing else is notified.
     */
    public interface OnHeadlineSelectedListener {
        void onShopSelected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_empty, container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A host that does not implement the interface is tolerated: the tap does nothing.
                if (getActivity() instanceof OnHeadlineSelectedListener)
                    ((OnHeadlineSelectedListener) getActivity()).onShopSelected();
            }
        });
        return view;
    }
}
