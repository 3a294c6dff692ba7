/*
 * Supplies the per-entry visuals of a sharing dialog: icon drawable, icon size, background color,
 * text color and label text for the sharing entry at a given list position. Each method first
 * separates entries by infoType (2 is the MORE entry, 3 is COPY LINK, anything else an app entry)
 * and then switches app entries on getType(). Known app types use bundled drawables and brand
 * colors, and other types use the entry's own icon and a neutral color. Icon and label sizes also
 * depend on the runtime class of sharingDialogController.currentOpenShareDialog. All methods share
 * the list, Context and controller given to the constructor.
 */
package com.galsalio.sdk.ui.video.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.share.SharingAppInfo;
import com.galsalio.sdk.ui.video.views.ListSharingDialog;
import com.galsalio.sdk.ui.video.views.MoreAppListSharingDialog;

import java.util.List;

public class SharingDialogHelper {

	/**
	 * Sharing entries indexed by the position argument of every method; each method calls
	 * data.get(position), so position must be a valid index into this list.
	 */
	List<SharingAppInfo> data;
	Context context;
	/**
	 * Supplies currentOpenShareDialog, whose runtime class selects the icon dimensions and label
	 * sizes for the dialog now showing.
	 */
	SharingDialogController sharingDialogController;
	
	public SharingDialogHelper(List<SharingAppInfo> data, Context context, SharingDialogController sharingDialogController) {
		this.data = data;
		this.context = context;
		this.sharingDialogController = sharingDialogController;
	}

	/**
	 * Picks the icon in three tiers: a fixed drawable for MORE or COPY LINK chosen by infoType,
	 * then a bundled drawable chosen by app type, and otherwise the drawable carried by the entry
	 * itself.
	 */
	public void setAppIcon(ImageButton button, int position) {
		if(data.get(position).infoType == 2) { //MORE
			button.setImageResource(R.drawable.sh_more);
		} else if(data.get(position).infoType == 3) { //COPY LINK
			button.setImageResource(R.drawable.sh_copylink);
		} else {
			switch (data.get(position).getType()) { //switch by type for apps
				case WHATSAPP: button.setImageResource(R.drawable.sh_whatsapp); break;
				case FACEBOOK: button.setImageResource(R.drawable.sh_facebook); break;
				case FACEBOOK_MESSENGER:  button.setImageResource(R.drawable.sh_messenger); break;
				case GOOGLEPLUS: button.setImageResource(R.drawable.sh_gplus); break;
				case KAKAO: button.setImageResource(R.drawable.sh_kakao); break;
				case KIK: button.setImageResource(R.drawable.sh_kik); break;
				case LINE: button.setImageResource(R.drawable.sh_line); break;
				case TWITTER: button.setImageResource(R.drawable.sh_twitter); break;
				case VIBER: button.setImageResource(R.drawable.sh_viber); break;
				case INSTAGRAM: button.setImageResource(R.drawable.sh_instagram); break;
				case YOUTUBE: button.setImageResource(R.drawable.sh_youtube); break;
				case VKONTAKTE: button.setImageResource(R.drawable.sh_vkontakte); break;
				case WECHAT: button.setImageResource(R.drawable.sh_wechat); break;
				case SMS: button.setImageResource(R.drawable.sh_message); break;
				case EMAIL: button.setImageResource(R.drawable.sh_mail); break;
				case DROPBOX: button.setImageResource(R.drawable.sh_dropbox); break;
				case SKYPE: button.setImageResource(R.drawable.sh_skype); break;
				case EVERNOTE: button.setImageResource(R.drawable.sh_evernote); break;
				case MAIL_RU: button.setImageResource(R.drawable.sh_mailru); break;
				case BLUETOOTH: button.setImageResource(R.drawable.sh_bluetooth); break;
				case GOOGLE_HANGOUTS: button.setImageResource(R.drawable.sh_hangout); break;
				case CLIPBOARD: button.setImageResource(R.drawable.sh_copyclipboard); break;
				case OK: button.setImageResource(R.drawable.sh_ok); break;
				case GMAIL: button.setImageResource(R.drawable.sh_gmail); break;
				case PINTEREST: button.setImageResource(R.drawable.sh_pinterest); break;
				case GOOGLE_DRIVE: button.setImageResource(R.drawable.sh_drive); break;
				case VINE: button.setImageResource(R.drawable.sh_vine); break;
				// App types with no bundled drawable listed above show whatever the entry's
				// getIcon returns.
				default: button.setImageDrawable(data.get(position).getIcon()); break;
			}
		}
	}
	
	/**
	 * Resizes by mutating the button's existing layout params in place, so the button must already
	 * have layout params. MORE and COPY LINK entries keep whatever size they already have.
	 */
	public void setIconProperties(ImageButton button, int position) {
		
		if((data.get(position).infoType == 2) || (data.get(position).infoType == 3)) { //MORE or COPY LINK
		} else { //APPS
			switch (data.get(position).getType()) { //switch by type for apps, as those icons already have correct size and background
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
				// Bundled app drawables are shown at their intrinsic size.
				button.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				button.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
				break;
			// Entries showing their own icon get a fixed size from dimens picked by the open
			// dialog's class; when the open dialog is neither class, the params are left as they
			// were.
			default: 
				if(sharingDialogController.currentOpenShareDialog instanceof ListSharingDialog) {
					button.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.sharing_list_dialog_icon_height);
					button.getLayoutParams().width = (int) context.getResources().getDimension(R.dimen.sharing_list_dialog_icon_width);
				}
				else if (sharingDialogController.currentOpenShareDialog instanceof MoreAppListSharingDialog) {
					button.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.sharing_more_dialog_icon_height);
					button.getLayoutParams().width = (int) context.getResources().getDimension(R.dimen.sharing_more_dialog_icon_width);	
				}
			}
		}
	}
	
	/**
	 * Applies the inline icon dimensions to any entry, with the same in-place change of existing
	 * layout params as setIconProperties.
	 */
	public void setInLineIconsProperties(ImageButton button) {
		
		button.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.sharing_inline_icon_height);
		button.getLayoutParams().width = (int) context.getResources().getDimension(R.dimen.sharing_inline_icon_width);
	}
	
	/**
	 * Returns a resolved color int instead of applying it, so the caller chooses the view it
	 * colors. MORE gets neutral_medium_dark and COPY LINK gets neutral_dark.
	 */
	public int setAppIconBackground(int position) {
		
		int color;
		
		if(data.get(position).infoType == 2) { //MORE
			color = context.getResources().getColor(R.color.neutral_medium_dark);
		} else if(data.get(position).infoType == 3) { //COPY LINK
			color = context.getResources().getColor(R.color.neutral_dark);
		} else { //APPS
			switch (data.get(position).getType()) { //switch by type for apps
			
				case WHATSAPP: color = context.getResources().getColor(R.color.whatsapp_background); break;
				case FACEBOOK: color = context.getResources().getColor(R.color.facebook_background); break;
				case FACEBOOK_MESSENGER: color = context.getResources().getColor(R.color.fb_messenger_background); break;
				case GOOGLEPLUS: color = context.getResources().getColor(R.color.googel_plus_background); break;
				case KAKAO: color = context.getResources().getColor(R.color.kako_background); break;
				// KIK reuses the neutral_dark color instead of its own background color resource.
				case KIK: color = context.getResources().getColor(R.color.neutral_dark); break;
				case LINE: color = context.getResources().getColor(R.color.line_background); break;
				case TWITTER: color = context.getResources().getColor(R.color.twitter_background); break;
				case VIBER: color = context.getResources().getColor(R.color.viber_background); break;
				case INSTAGRAM: color = context.getResources().getColor(R.color.instagram_background); break;
				case YOUTUBE: color = context.getResources().getColor(R.color.youtube_background); break;
				case VKONTAKTE: color = context.getResources().getColor(R.color.vkontakte_background); break;
				case WECHAT: color = context.getResources().getColor(R.color.wechat_background); break;
				case SMS: color = context.getResources().getColor(R.color.sms_background); break;
				case EMAIL: color = context.getResources().getColor(R.color.samsung_mail_background); break;
				case DROPBOX: color = context.getResources().getColor(R.color.dropbox_background); break;
				case SKYPE: color = context.getResources().getColor(R.color.skype_background); break;
				case EVERNOTE: color = context.getResources().getColor(R.color.evernote_background); break;
				case MAIL_RU: color = context.getResources().getColor(R.color.mail_ur_background); break;
				case BLUETOOTH: color = context.getResources().getColor(R.color.bluetooth_background); break;
				case GOOGLE_HANGOUTS: color = context.getResources().getColor(R.color.hangouts_background); break;
				case OK: color = context.getResources().getColor(R.color.ok_background); break;
				case GMAIL: color = context.getResources().getColor(R.color.gmail_background); break;
				case PINTEREST: color = context.getResources().getColor(R.color.pintrest_background); break;
				case GOOGLE_DRIVE: color = context.getResources().getColor(R.color.google_drive_background); break;
				case VINE: color = context.getResources().getColor(R.color.vine_background); break;
																													
				// Every type without a case here, CLIPBOARD included, gets neutral_medium_dark,
				// the same color as the MORE entry.
				default: color = context.getResources().getColor(R.color.neutral_medium_dark); break;
			}
		}
		return color;
	}
	
	/**
	 * Only app entries with infoType 1 and type KAKAO get a text color change, to neutral_dark;
	 * every other entry leaves the TextView's color as it was.
	 */
	public void setAppTextColour(TextView textView, int position) {
		
		if (data.get(position).infoType == 1) {
			switch(data.get(position).getType()) {
				case KAKAO: textView.setTextColor(context.getResources().getColor(R.color.neutral_dark)); break;
				default : break;
			}
		}	
	}
	
	/**
	 * Sets the label from the entry name and sizes it by dialog class and name length; a null name
	 * leaves the label untouched.
	 */
	public void setAppText(SharingDialogAdapter.ViewHolder holder, int position) {
		
		String name = data.get(position).getName();
		if (name != null) {
			// getDimension returns pixels, so dividing by the display density gives a
			// density-independent number that is then passed as sp; for example a 24 px dimension
			// at density 2.0 becomes 12 sp.
			float scaledDensity = context.getResources().getDisplayMetrics().density;
			float textSize;
			
			// When the open dialog is neither of the two classes, the text size is not changed and
			// only the name is set.
			if(sharingDialogController.currentOpenShareDialog instanceof MoreAppListSharingDialog) {
			
				// Names of 20 or more characters, such as a 22-character name, get the small title
				// size; a 19-character name still uses the normal size.
				if (name.length() >= 20) {
					textSize = context.getResources().getDimension(R.dimen.sharing_more_icon_small_title_size);
				}
				else {
					textSize = context.getResources().getDimension(R.dimen.sharing_more_icon_normal_title_size);
				}
				
				((TextView) holder.mBtnLayOut.findViewById(R.id.sharing_list_item_name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize/scaledDensity);
			}
			else if(sharingDialogController.currentOpenShareDialog instanceof ListSharingDialog) {
				// Same 20-character threshold, using the list dialog's own small and normal title
				// sizes.
				if (name.length() >= 20) {
					textSize = context.getResources().getDimension(R.dimen.sharing_list_icon_small_title_size);
				}
				else {
					textSize = context.getResources().getDimension(R.dimen.sharing_list_icon_normal_title_size);
				}
				
				((TextView) holder.mBtnLayOut.findViewById(R.id.sharing_list_item_name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize/scaledDensity);
			}
			
			((TextView) holder.mBtnLayOut.findViewById(R.id.sharing_list_item_name)).setText(name);
		}
	}
	

}
