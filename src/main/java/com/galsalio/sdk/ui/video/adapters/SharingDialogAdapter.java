/*
 * Supplies share targets to a RecyclerView, using one layout for every row chosen at construction.
 * The layout is either the round "more" button grid or the plain list row. SharingDialogHelper is
 * built over the same list and fills each row's icon, text and colour by position. A normal row's
 * click goes to the registered onRecyclerViewItemClickListener with its SharingAppInfo. Pseudo
 * entries with info type 2, 3 or 4 (show more, copy link, chat) get a listener from
 * SharingDialogController instead. The add methods change the list but do not notify the adapter
 * themselves.
 */
package com.galsalio.sdk.ui.video.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.share.SharingAppInfo;
import com.galsalio.sdk.ui.video.controller.SharingDialogController;
import com.galsalio.sdk.ui.video.controller.SharingDialogHelper;

import java.util.List;

public class SharingDialogAdapter extends RecyclerView.Adapter<SharingDialogAdapter.ViewHolder> {

    /**
     * The same list reference is handed to SharingDialogHelper, so positions used by the helper
     * and by this adapter refer to the same entries.
     */
    private List<SharingAppInfo> mData;
    private Context mContext;
    private SharingDialogController mSharingDialogController;
    private SharingDialogHelper mSharingDialogHelper;

    /**
     * onBindViewHolder compares this with MORE_LAYOUT and LIST_LAYOUT; any other layout id is
     * inflated but nothing is bound into it.
     */
    private int mLayoutID;


    public static final int MORE_LAYOUT = R.layout.view_sharing_more_btn;
    public static final int LIST_LAYOUT = R.layout.view_sharing_list_item;

    /**
     * Set through onItemClickListener and used in ViewHolder.onClick without a null check, so it
     * must be set before a normal row can be clicked.
     */
    onRecyclerViewItemClickListener onRecyclerViewItemClickListener;

    public SharingDialogAdapter(Context context, SharingDialogController sharingDialogController, List<SharingAppInfo>appInfoList, int layoutID) {
        mSharingDialogController = sharingDialogController;
        mContext = context;
        mData = appInfoList;
        mLayoutID = layoutID;
        mSharingDialogHelper = new SharingDialogHelper(mData, context, mSharingDialogController);

    }


    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        // The cast requires the chosen layout's root to be a RelativeLayout.
        RelativeLayout btnLayout = (RelativeLayout) inflater.inflate(mLayoutID, null);
        ViewHolder vh = new ViewHolder(btnLayout);

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if(mLayoutID == MORE_LAYOUT) {
            bindMoreSharingDialog(holder, position);

        } else if(mLayoutID == LIST_LAYOUT) {
            bindListSharingDialog(holder, position);
        }
    }

    // info types: 2 = show more, 3 = copy link, 4 = galsalio chat
    private void bindListSharingDialog(ViewHolder holder, int position) {

        ImageButton sharing_list_imageBtn = (ImageButton) holder.mBtnLayOut.findViewById(R.id.sharing_list_item_img);
        mSharingDialogHelper.setAppIcon(sharing_list_imageBtn, position);
        mSharingDialogHelper.setAppText(holder.mBtnLayOut, position);
        TextView textView = (TextView) holder.mBtnLayOut.findViewById(R.id.sharing_list_item_name);
        mSharingDialogHelper.setAppTextColour(textView, position);
        // One colour from the helper is applied to both the row and its icon.
        int Color = mSharingDialogHelper.setAppIconBackground(position);
        holder.mBtnLayOut.findViewById(R.id.sharing_list_item).setBackgroundColor(Color);
        holder.mBtnLayOut.findViewById(R.id.sharing_list_item_img).setBackgroundColor(Color);

        // The holder is the default click target; a view keeps only one click listener, so the
        // info-type checks below replace it. For example, an infoType 3 row calls copyLink and
        // never reaches the item click listener.
        holder.mBtnLayOut.setOnClickListener(holder);
        if(mData.get(position).infoType == 2) {
            holder.mBtnLayOut.setOnClickListener(mSharingDialogController.moreListener);

        } else if(mData.get(position).infoType == 3) {
            holder.mBtnLayOut.setOnClickListener(mSharingDialogController.copyLink);

        } else if (mData.get(position).infoType == 4) {
            holder.mBtnLayOut.setOnClickListener(mSharingDialogController.shareToGalsalioChat);

        }

    }

    //creates the UI from the more layout xml
    private void bindMoreSharingDialog(ViewHolder holder, int position) {

        ImageButton sharing_imageBtn = (ImageButton) holder.mBtnLayOut.findViewById(R.id.sharing_item_img);
        mSharingDialogHelper.setIconProperties(sharing_imageBtn, position);
        mSharingDialogHelper.setAppIcon(sharing_imageBtn, position);
        mSharingDialogHelper.setAppText(holder.mBtnLayOut, position);
        int Color = mSharingDialogHelper.setAppIconBackground(position);
        RelativeLayout btnLayout = (RelativeLayout) holder.mBtnLayOut.findViewById(R.id.btn_layout);
        // The round background is set again on each bind before its colour is changed, and the
        // cast requires that drawable to be a GradientDrawable.
        btnLayout.setBackgroundResource(R.drawable.sharing_btn_round_view);
        GradientDrawable drawable = (GradientDrawable) btnLayout.getBackground();
        drawable.setColor(Color);

        holder.mBtnLayOut.setOnClickListener(holder);
        if (mData.get(position).infoType == 3) {
            holder.mBtnLayOut.setOnClickListener(mSharingDialogController.copyLink);
        }

        if (mData.get(position).infoType == 4) {
            holder.mBtnLayOut.setOnClickListener(mSharingDialogController.shareToGalsalioChat);
        }

    }

    @Override
    public int getItemCount() {
        return  mData.size();
    }



    /* Add "show more" button */
    public void addShowMoreButton() {
        // Show more is always appended at the end, with info type 2.
        SharingAppInfo mInfo = new SharingAppInfo(mContext.getResources().getDrawable(R.drawable.ic_selector_like), mContext.getResources().getString(R.string.share_btn_show_more), 2);
        mData.add(mInfo);
    }

    /* Add "Copy Link" button */
    public void addCopyLinkButton(int position) {
        SharingAppInfo mInfo = new SharingAppInfo(mContext.getResources().getDrawable(R.drawable.ic_selector_like), mContext.getResources().getString(R.string.share_btn_copy_link), 3);

        // Positions from 0 to size inclusive are inserted; anything else appends. With five
        // entries, position 5 and position 9 both add at the end, and position 2 pushes the old
        // third entry down.
        if(position >= 0 && position <= mData.size()) {
            mData.add(position,mInfo);

        } else {
            mData.add(mInfo);
        }

    }

    /** Add "To Galsalio Chat" button */
    public void addGalsalioChatButton(int position) {
        SharingAppInfo mInfo = new SharingAppInfo(mContext.getResources().getDrawable(R.drawable.n_chat_ic_enabled), mContext.getResources().getString(R.string.share_btn_galsalio_chat),
                4);

        // Same bounds rule as addCopyLinkButton, with info type 4.
        if(position >= 0 && position <= mData.size()) {
            mData.add(position, mInfo);

        } else {
            mData.add(mInfo);
        }

    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public RelativeLayout mBtnLayOut;
        public ViewHolder(RelativeLayout btnLayout) {
            super(btnLayout);
            mBtnLayOut = btnLayout;
            mBtnLayOut.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it reflects entries added after the row was
            // bound.
            int position = getAdapterPosition();
            onRecyclerViewItemClickListener.onItemClickListener(view, mData.get(position));
        }
    }

    public void onItemClickListener(onRecyclerViewItemClickListener onRecyclerViewItemClickListener) {
        this.onRecyclerViewItemClickListener = onRecyclerViewItemClickListener;

    }

    /** Item on Click Listener interface */
    public interface onRecyclerViewItemClickListener {
        public void onItemClickListener(View view, SharingAppInfo sharingAppInfo);

    }
}
