/*
 * Supplies one Button for each label in data for a keyboard of text keys, such as letters and the
 * SPACE, 123 and Send keys. Each tap passes that key's label string to
 * GalsalioKeyboard.changeOutput, with no video or type attached.
 */
package com.galsalio.zoobecam.keyboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.galsalio.sdk.utils.UIUtils;

public class TextKeyboardAdapter extends BaseAdapter {
    Context context;
    String[] data;
    GalsalioKeyboard galsalioKeyboard;

    public TextKeyboardAdapter(Context context, String[] data, GalsalioKeyboard galsalioKeyboard) {
        this.context = context;
        this.data = data;
        this.galsalioKeyboard = galsalioKeyboard;

    }

    @Override
    public int getCount() {
        // One key per label, so the view lays out data.length buttons.
        return data.length;
    }

    /**
     * Items are not looked up through getItem or getItemId; the click handler reads the label
     * straight from data.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Builds a fresh Button and listener on every call instead of reusing convertView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int screenWidth = UIUtils.getScreenWidthDp(context);
        int cellWidth = (screenWidth / data.length) - 4;
        int cellHeight = 85;

        int cellPadding = 8;
        Button btn = new Button(context);
        btn.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        // The width depends on the label. SPACE is 230, "123", ABC and Send are 130, DE, CA and SM
        // are 80, and any other label, such as a single letter, is 70. Height is 85 for all keys.
        // AbsListView.LayoutParams takes these values as raw pixels.
        switch (data[position]) {
            case "SPACE":
                btn.setLayoutParams(new AbsListView.LayoutParams(230, cellHeight));
                break;
            case "DE":
                btn.setLayoutParams(new AbsListView.LayoutParams(80, cellHeight));
                break;
            case "123":
                btn.setLayoutParams(new AbsListView.LayoutParams(130, cellHeight));
                break;
            case "ABC":
                btn.setLayoutParams(new AbsListView.LayoutParams(130, cellHeight));
                break;
            case "CA":
                btn.setLayoutParams(new AbsListView.LayoutParams(80, cellHeight));
                break;
            case "SM":
                btn.setLayoutParams(new AbsListView.LayoutParams(80, cellHeight));
                break;
            case "Send":
                btn.setLayoutParams(new AbsListView.LayoutParams(130, cellHeight));
                break;
            default:
                btn.setLayoutParams(new AbsListView.LayoutParams(70, cellHeight));
        }
        btn.setText(data[position]);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("Letter clicked");
                // Sends only the label, with null video and type, whereas emoji taps pass a video
                // and "animoji".
                galsalioKeyboard.changeOutput(data[position], null, null);

            }
        });

        return btn;
    }
}
