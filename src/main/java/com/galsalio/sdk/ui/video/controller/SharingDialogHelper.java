/*
 * Styles one share-target button per entry of the app list it was built with, chosen by list
 * position: icon image, icon size, background colour, title colour, and title text and size.
 * Entries with infoType 2, 3 or 4 are fixed actions with their own icon and colour; the rest are
 * styled by their app type, and types without a case fall back to the entry's own drawable and a
 * neutral colour. Icon and title sizes depend on which dialog the controller currently has open,
 * and a null controller is sized like the more-apps dialog. Every method indexes mData directly,
 * so position must be within that list.
 */
package com.galsalio.sdk.ui.video.controller;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.share.SharingAppInfo;
import com.galsalio.sdk.ui.video.views.ListSharingDialog;
import com.galsalio.sdk.ui.video.views.MoreAppListSharingDialog;

import java.util.List;

public class SharingDialogHelper {
    
    /**
     * Held by reference, not copied, so entries the caller adds or changes are seen by later
     * calls.
     */
    private List<SharingAppInfo> mData;
    private Context mContext;
    /**
     * May be null; setIconProperties and setAppText then use the more-dialog sizes.
     */
    private SharingDialogController mSharingDialogController;
    
    public SharingDialogHelper(List<SharingAppInfo> data,Context context ,SharingDialogController sharingDialogController) {
        this.mData=data;
        this.mContext = context;
        this.mSharingDialogController = sharingDialogController;
    }

    /**
     * Special infoTypes are checked before the app type, so an entry with infoType 3 gets the
     * copy-link icon whatever its type. Known types use bundled icons, and any other type shows
     * the drawable from getIcon.
     */
    public void setAppIcon(ImageButton view, int position) {

        // infoType: 2 = more, 3 = copy link, 4 = share to chat
        if (mData.get(position).infoType == 2) {
            view.setImageResource(R.drawable.sh_more);
        } else if (mData.get(position).infoType == 3) {
            view.setImageResource(R.drawable.sh_copylink);
        } else if (mData.get(position).infoType == 4) {
            view.setImageResource(R.drawable.n_chat_ic_enabled);
        } else {
            // The switch is on the enum value, so every entry outside the special infoTypes needs
            // a non-null type or the switch throws NullPointerException.
            switch (mData.get(position).getType()) {
                case WHATSAPP:
                    view.setImageResource(R.drawable.sh_whatsapp);
                    break;
                case FACEBOOK:
                    view.setImageResource(R.drawable.sh_facebook);
                    break;
                case FACEBOOK_MESSENGER:
                    view.setImageResource(R.drawable.sh_messenger);
                    break;
                case GOOGLEPLUS:
                    view.setImageResource(R.drawable.sh_gplus);
                    break;
                case KAKAO:
                    view.setImageResource(R.drawable.sh_kakao);
                    break;
                case KIK:
                    view.setImageResource(R.drawable.sh_kik);
                    break;
                case LINE:
                    view.setImageResource(R.drawable.sh_line);
                    break;
                case TWITTER:
                    view.setImageResource(R.drawable.sh_twitter);
                    break;
                case VIBER:
                    view.setImageResource(R.drawable.sh_viber);
                    break;
                case INSTAGRAM:
                    view.setImageResource(R.drawable.sh_instagram);
                    break;
                case YOUTUBE:
                    view.setImageResource(R.drawable.sh_youtube);
                    break;
                case VKONTAKTE:
                    view.setImageResource(R.drawable.sh_vkontakte);
                    break;
                case WECHAT:
                    view.setImageResource(R.drawable.sh_wechat);
                    break;
                case SMS:
                    view.setImageResource(R.drawable.sh_message);
                    break;
                case EMAIL:
                    view.setImageResource(R.drawable.sh_mail);
                    break;
                case DROPBOX:
                    view.setImageResource(R.drawable.sh_dropbox);
                    break;
                case SKYPE:
                    view.setImageResource(R.drawable.sh_skype);
                    break;
                case EVERNOTE:
                    view.setImageResource(R.drawable.sh_evernote);
                    break;
                case MAIL_RU:
                    view.setImageResource(R.drawable.sh_mailru);
                    break;
                case BLUETOOTH:
                    view.setImageResource(R.drawable.sh_bluetooth);
                    break;
                case GOOGLE_HANGOUTS:
                    view.setImageResource(R.drawable.sh_hangout);
                    break;
                // Clipboard as an app type uses a different icon from the infoType 3 copy-link
                // action.
                case CLIPBOARD:
                    view.setImageResource(R.drawable.sh_copyclipboard);
                    break;
                case OK:
                    view.setImageResource(R.drawable.sh_ok);
                    break;
                case GMAIL:
                    view.setImageResource(R.drawable.sh_gmail);
                    break;
                case PINTEREST:
                    view.setImageResource(R.drawable.sh_pinterest);
                    break;
                case GOOGLE_DRIVE:
                    view.setImageResource(R.drawable.sh_drive);
                    break;
                case VINE:
                    view.setImageResource(R.drawable.sh_vine);
                    break;
                case TUMBLR:
                    view.setImageResource(R.drawable.sh_tumblr);
                    break;
                // Types without a bundled icon show the drawable carried by the entry itself.
                default:
                    view.setImageDrawable(mData.get(position).getIcon());
                    break;
            }
        }

    }
    
    /**
     * Changes the button's existing layout params in place, so the view must already have them.
     * Bundled-icon types wrap their image; other types get a fixed size matching the dialog: list
     * sizes for ListSharingDialog, and more sizes for MoreAppListSharingDialog or a null
     * controller. Any other open dialog, such as the inline one, or no open dialog leaves the size
     * unchanged.
     */
    public void setIconProperties(ImageButton view, int position) {
           
        // The special actions keep whatever sizes their layout already gives them.
        if (mData.get(position).infoType == 2 || mData.get(position).infoType == 3 || mData.get(position).infoType == 4 ) {
            return;
          } else {
            switch (mData.get(position).getType()) {
                case WHATSAPP:
                case FACEBOOK:
                case FACEBOOK_MESSENGER:
                case GOOGLEPLUS:
                case KAKAO:
                case KIK:
                case LINE:
                case TWITTER:
                case VIBER:
                case INSTAGRAM:
                case YOUTUBE:
                case VKONTAKTE:
                case WECHAT:
                case SMS:
                case EMAIL:
                case DROPBOX:
                case SKYPE:
                case EVERNOTE:
                case MAIL_RU:
                case BLUETOOTH:
                case GOOGLE_HANGOUTS:
                case CLIPBOARD:
                case OK:
                case GMAIL:
                case PINTEREST:
                case GOOGLE_DRIVE:
                case VINE:
                case TUMBLR:
                    // With WRAP_CONTENT the drawn size comes from the bundled drawable itself.
                    view.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                    view.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                    break;
                default:
                    // With no controller there is no open dialog to inspect, so the more-dialog
                    // size is applied and the method returns before the instanceof checks would
                    // dereference the null controller.
                    if(mSharingDialogController==null){
                        // getDimension returns pixels and the cast truncates, so 47.5 px becomes
                        // 47.
                        view.getLayoutParams().height=(int)mContext.getResources().getDimension(R.dimen.sharing_more_dialog_icon_height);
                        view.getLayoutParams().width=(int)mContext.getResources().getDimension(R.dimen.sharing_more_dialog_icon_width);
                        return;
                    }
                    // instanceof is false for a null currentOpenShareDialog, so a controller with
                    // no open dialog falls through both checks and changes nothing.
                    if(mSharingDialogController.currentOpenShareDialog instanceof ListSharingDialog){
                        view.getLayoutParams().height=(int)mContext.getResources().getDimension(R.dimen.sharing_list_dialog_icon_height);
                        view.getLayoutParams().width=(int)mContext.getResources().getDimension(R.dimen.sharing_list_dialog_icon_width);
                    }else if(mSharingDialogController.currentOpenShareDialog instanceof MoreAppListSharingDialog){
                        view.getLayoutParams().height=(int)mContext.getResources().getDimension(R.dimen.sharing_more_dialog_icon_height);
                        view.getLayoutParams().width=(int)mContext.getResources().getDimension(R.dimen.sharing_more_dialog_icon_width);
                    }
                }
            }
    }
    
    /**
     * Inline buttons always get the inline size, whatever the app type or open dialog.
     */
    public void setInLineIconsProperties(ImageButton view) {
        view.getLayoutParams().height = (int) mContext.getResources().getDimension(R.dimen.sharing_inline_icon_height);
        view.getLayoutParams().width = (int) mContext.getResources().getDimension(R.dimen.sharing_inline_icon_width);
    }

    /**
     * Returns a resolved colour value for the caller to apply. Every branch assigns color, so the
     * starting 0 is never returned; unknown types get the same neutral colour as the more entry.
     */
    public int setAppIconBackground(int position){
        int color = 0;
        if (mData.get(position).infoType == 2 ) {
            color= mContext.getResources().getColor(R.color.neutral_medium_dark);
        } else if (mData.get(position).infoType == 3) {
            color= mContext.getResources().getColor(R.color.neutral_dark);
        } else if (mData.get(position).infoType == 4) {
            // The chat entry uses the brand accent colour rather than a neutral one.
            color= mContext.getResources().getColor(R.color.accent_brand);
        } else {
            switch (mData.get(position).getType()) {
                case WHATSAPP:
                    color= mContext.getResources().getColor(R.color.whatsapp_background);
                    break;
                case FACEBOOK:
                    color= mContext.getResources().getColor(R.color.facebook_background);
                    break;
                case FACEBOOK_MESSENGER:
                    color= mContext.getResources().getColor(R.color.fb_messenger_background);
                    break;
                case GOOGLEPLUS:
                    color= mContext.getResources().getColor(R.color.googel_plus_background);
                    break;
                case KAKAO:
                    color= mContext.getResources().getColor(R.color.kako_background);
                    break;
                // KIK uses a shared neutral colour instead of its own resource, the same one as
                // the copy-link entry.
                case KIK:
                    color= mContext.getResources().getColor(R.color.neutral_dark);
                    break;
                case LINE:
                    color= mContext.getResources().getColor(R.color.line_background);
                    break;
                case TWITTER:
                    color= mContext.getResources().getColor(R.color.twitter_background);

                    break;
                case VIBER:
                    color= mContext.getResources().getColor(R.color.viber_background);

                    break;
                case INSTAGRAM:
                    color= mContext.getResources().getColor(R.color.instagram_background);

                    break;
                case YOUTUBE:
                    color= mContext.getResources().getColor(R.color.youtube_background);
                    break;
                case VKONTAKTE:
                    color= mContext.getResources().getColor(R.color.vkontakte_background);
                    break;
                case WECHAT:
                    color= mContext.getResources().getColor(R.color.wechat_background);
                    break;
                case SMS:
                    color= mContext.getResources().getColor(R.color.sms_background);
                    break;
                case EMAIL:
                    color= mContext.getResources().getColor(R.color.samsung_mail_background);
                    break;
                case DROPBOX:
                    color= mContext.getResources().getColor(R.color.dropbox_background);

                    break;
                case SKYPE:
                    color= mContext.getResources().getColor(R.color.skype_background);

                    break;
                case EVERNOTE:
                    color= mContext.getResources().getColor(R.color.evernote_background);
                    break;
                case MAIL_RU:
                    color= mContext.getResources().getColor(R.color.mail_ur_background);
                    break;
                case BLUETOOTH:
                    color= mContext.getResources().getColor(R.color.bluetooth_background);
                    break;
                case GOOGLE_HANGOUTS:
                    color= mContext.getResources().getColor(R.color.hangouts_background);;
                    break;
                case OK:
                    color= mContext.getResources().getColor(R.color.ok_background);;
                    break;
                case GMAIL:
                    color= mContext.getResources().getColor(R.color.gmail_background);;
                    break;
                case PINTEREST:
                    color= mContext.getResources().getColor(R.color.pintrest_background);;
                    break;
                case GOOGLE_DRIVE:
                    color= mContext.getResources().getColor(R.color.google_drive_background);;
                    break;
                case VINE:
                    color= mContext.getResources().getColor(R.color.vine_background);
                    break;
                case TUMBLR:
                    color= mContext.getResources().getColor(R.color.tumblr_background);
                    break;
            default:
                    color= mContext.getResources().getColor(R.color.neutral_medium_dark);
                    break;
            }
        }
        return color;
    }
    
    /**
     * Only entries with infoType 1 are considered, and among them only KAKAO gets a dark title;
     * all others keep whatever colour the view already has.
     */
    public void setAppTextColour(TextView view,int position){
        if (mData.get(position).infoType == 1) {

            switch (mData.get(position).getType()) {
                // There is no break here, but the following default only breaks, so the
                // fall-through changes nothing.
                case KAKAO:
                    view.setTextColor(mContext.getResources().getColor(R.color.neutral_dark));
                default:
                    break;
            }
        }
    }
    /**
     * A null name leaves the view untouched. The size is turned into SP by dividing the
     * dimension's pixel value by the screen density: a 14dp dimension on a density-2.0 screen
     * reads as 28 px and is set as 14 sp. When the open dialog is neither list nor more, only the
     * text is set.
     */
    public void setAppText(RelativeLayout mBtnLayOut,int position){
        String text = mData.get(position).getName();
        if (text != null) {
            
            float density = mContext.getResources().getDisplayMetrics().density;
            // A null controller uses the more-dialog title sizes, the same as the
            // MoreAppListSharingDialog branch below.
            if(mSharingDialogController==null){
                float size;
                // Example: a 25-character name takes the small size, while a 19-character name
                // takes the normal one.
                if (text.length() >= 20) {
                     size = mContext.getResources().getDimension(R.dimen.sharing_more_icon_small_title_size);

                } else {
                     size = mContext.getResources().getDimension(R.dimen.sharing_more_icon_normal_title_size);
                }
                ((TextView) mBtnLayOut.findViewById(R.id.sharing_list_item_name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, size / density);
            }else if(mSharingDialogController.currentOpenShareDialog instanceof MoreAppListSharingDialog){
                float size;
                if (text.length() >= 20) {
                     size = mContext.getResources().getDimension(R.dimen.sharing_more_icon_small_title_size);

                } else {
                     size = mContext.getResources().getDimension(R.dimen.sharing_more_icon_normal_title_size);
                }
                ((TextView) mBtnLayOut.findViewById(R.id.sharing_list_item_name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, size / density);
            }else if(mSharingDialogController.currentOpenShareDialog instanceof ListSharingDialog){
                float size;
                if (text.length() >= 20) {
                     size = mContext.getResources().getDimension(R.dimen.sharing_list_icon_small_title_size);
                    
                } else {
                     size = mContext.getResources().getDimension(R.dimen.sharing_list_icon_normal_title_size);
                }
                ((TextView) mBtnLayOut.findViewById(R.id.sharing_list_item_name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, size / density);
            }
            ((TextView) mBtnLayOut.findViewById(R.id.sharing_list_item_name)).setText(text);
        }

    }
}
