/*
 * Keeps a show flag for each sticky card in the SharedPreferences returned by GalsalioContext
 * config, and uses those flags to insert sticky cards into a list of VideoListItem. Five public
 * cards are built from string and drawable resources and spliced in at fixed positions by
 * initPublicStickyCards. Two private cards are appended near the end by initPrivateStickyCards,
 * which also reports each insertion to the adapter. A card's flag starts true and turns false
 * through setStickyShown or hideStickyCard, after which the init methods skip that card. Dismissed
 * card ids are kept as one comma-separated preference string, which prepareDismissedCardsList
 * turns back into card objects.
 */
package com.galsalio.sdk.ui.video.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.video.AbstractStickyCard;
import com.galsalio.sdk.models.video.StickyCardData;
import com.galsalio.sdk.models.video.VideoListItem;
import com.galsalio.sdk.ui.video.adapters.BaseVideoListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StickyCardController {

    /**
     * Preference keys for each card's show flag. A missing key reads as true, so a card shows
     * until its flag is written false.
     */
    private String showPublic1 = "stickycard_showPublic1";
    private String showPublic2 = "stickycard_showPublic2";
    private String showPublic3 = "stickycard_showPublic3";
    private String showPublic4 = "stickycard_showPublic4";
    private String showPublic5 = "stickycard_showPublic5";

    private String showPrivate1 = "stickycard_showPrivate1";
    private String showPrivate2 = "stickycard_showPrivate2";

    /**
     * Key of a string of dismissed card ids, each followed by a comma; updateDismissedList appends
     * to it and prepareDismissedCardsList reads it.
     */
    private String dismissedListTAG = "stickycard_dismissedListTAG";
    /**
     * Key of a flag that is set once the second private card has been inserted;
     * initPrivateStickyCards checks it before putting that card into an empty list.
     */
    private String wasAddedPrivate2SC = "stickycard_wasAddedPrivate2SC";

    private SharedPreferences mSharedPref;
    /**
     * Editor kept from the last hideStickyCard call; only that method writes through it.
     */
    private SharedPreferences.Editor mSharedPrefsEditor;
    /**
     * Adapter told about private card insertions. It is null after the one-argument constructor,
     * so initPrivateStickyCards needs the two-argument constructor whenever it inserts a card.
     */
    private BaseVideoListAdapter mAdapter;

    /**
     * Card type codes: public cards use 1 to 5 and private cards 11 and 12. Each code maps to one
     * preference key in the switches below.
     */
    public static final int STICKY_CARD_PUBLIC_1 = 1;
    public static final int STICKY_CARD_PUBLIC_2 = 2;
    public static final int STICKY_CARD_PUBLIC_3 = 3;
    public static final int STICKY_CARD_PUBLIC_4 = 4;
    public static final int STICKY_CARD_PUBLIC_5 = 5;

    public static final int STICKY_CARD_PRIVATE_1 = 11;
    public static final int STICKY_CARD_PRIVATE_2 = 12;

    /**
     * Leaves mAdapter null, which suits callers that only read or write flags or build card lists.
     */
    public StickyCardController( Context context ){
        mSharedPref = GalsalioContext.config().getSharedPrefs( context );
    }

    public StickyCardController( Context context, BaseVideoListAdapter adapter ){
        mAdapter = adapter;
        mSharedPref = GalsalioContext.config().getSharedPrefs( context );
    }

    /*
    * Check which Sticky Card should be displayed
    * */
    public boolean showStickyOfType( int stickyType ){
        // An unknown type returns false, so an unrecognised card is never shown. Known types
        // default to true when no flag has been stored yet.
        switch ( stickyType ) {
            case STICKY_CARD_PUBLIC_1:
                return mSharedPref.getBoolean( showPublic1, true );

            case STICKY_CARD_PUBLIC_2:
                return mSharedPref.getBoolean( showPublic2, true );

            case STICKY_CARD_PUBLIC_3:
                return mSharedPref.getBoolean( showPublic3, true );

            case STICKY_CARD_PUBLIC_4:
                return mSharedPref.getBoolean( showPublic4, true );

            case STICKY_CARD_PUBLIC_5:
                return mSharedPref.getBoolean( showPublic5, true );

            case STICKY_CARD_PRIVATE_1:
                return mSharedPref.getBoolean( showPrivate1, true );

            case STICKY_CARD_PRIVATE_2:
                return mSharedPref.getBoolean( showPrivate2, true );

            default:
                return false;
        }
    }

    /**
     * Writes false to the type's flag in its own edit-and-apply; an unknown type writes nothing.
     */
    public void setStickyShown( int stickyType ){
        switch (stickyType) {
            case STICKY_CARD_PUBLIC_1:
                mSharedPref.edit().putBoolean( showPublic1, false ).apply();
                break;
            case STICKY_CARD_PUBLIC_2:
                mSharedPref.edit().putBoolean( showPublic2, false ).apply();
                break;
            case STICKY_CARD_PUBLIC_3:
                mSharedPref.edit().putBoolean( showPublic3, false ).apply();
                break;
            case STICKY_CARD_PUBLIC_4:
                mSharedPref.edit().putBoolean( showPublic4, false ).apply();
                break;
            case STICKY_CARD_PUBLIC_5:
                mSharedPref.edit().putBoolean( showPublic5, false ).apply();
                break;

            case STICKY_CARD_PRIVATE_1:
                mSharedPref.edit().putBoolean( showPrivate1, false ).apply();
                break;
            case STICKY_CARD_PRIVATE_2:
                mSharedPref.edit().putBoolean( showPrivate2, false ).apply();
                break;
        }
    }

    /**
     * Makes the same flag change as setStickyShown, but through the shared editor field. For an
     * unknown type the editor is applied with no changes.
     */
    public void hideStickyCard( int stickyType ){
        mSharedPrefsEditor = mSharedPref.edit();

        switch (stickyType) {
            case STICKY_CARD_PUBLIC_1:
                mSharedPrefsEditor.putBoolean( showPublic1, false );
                break;
            case STICKY_CARD_PUBLIC_2:
                mSharedPrefsEditor.putBoolean( showPublic2, false );
                break;
            case STICKY_CARD_PUBLIC_3:
                mSharedPrefsEditor.putBoolean( showPublic3, false );
                break;
            case STICKY_CARD_PUBLIC_4:
                mSharedPrefsEditor.putBoolean( showPublic4, false );
                break;
            case STICKY_CARD_PUBLIC_5:
                mSharedPrefsEditor.putBoolean( showPublic5, false );
                break;

            case STICKY_CARD_PRIVATE_1:
                mSharedPrefsEditor.putBoolean( showPrivate1, false );
                break;
            case STICKY_CARD_PRIVATE_2:
                mSharedPrefsEditor.putBoolean( showPrivate2, false );
                break;
        }

        mSharedPrefsEditor.apply();
    }

    /**
     * Returns the same list object it was given, now with the visible public cards inserted.
     */
    public List<VideoListItem> initPublicStickyCards( Context context, List<VideoListItem> mainList ){
        ArrayList<AbstractStickyCard> stickyList = preparePublicList( context.getResources() );

        ArrayList<AbstractStickyCard> publicStickyList = new ArrayList<>();
        // The first pass keeps only cards whose position lies inside the list as it was before any
        // insertion. With 12 items, a card at position 10 passes (12 > 10) and one at 15 is
        // dropped. Nothing is inserted until the second pass.
        for( int i = 0; i < stickyList.size(); i++ ){
            StickyCardData card = stickyList.get( i ).normalStickyCard;
            if( mainList.size() > card.getNormalStickyPosition() ){
                // Loading card from list
                AbstractStickyCard item = new AbstractStickyCard( card );
                publicStickyList.add( item );
            }
        }

        // Cards are inserted in list order, and each insert shifts the items after it. If
        // positions ascend, a card's position becomes its index in the final list: after a card
        // goes in at 0, the card at 4 lands at index 4, counting that first card.
        for( AbstractStickyCard item : publicStickyList ){
            if( showStickyOfType( item.normalStickyCard.getNormalStickyType() ) ){
                Integer position = item.normalStickyCard.getNormalStickyPosition();
                // List.add(index, ...) throws IndexOutOfBoundsException when the index exceeds the
                // current size. The first pass keeps positions below the original size, and the
                // list only grows here.
                mainList.add( position, new VideoListItem( item.normalStickyCard ) );
            }
        }

        return mainList;
    }

    /**
     * Builds fresh card objects from resources on every call. The id strings are what
     * updateDismissedList records and prepareDismissedCardsList matches, so changing an id stops
     * earlier stored dismissals from matching.
     */
    private ArrayList<AbstractStickyCard> preparePublicList( Resources resources ){
        ArrayList<AbstractStickyCard> stickyList = new ArrayList<>();

        StickyCardData stickyCardIntro = new StickyCardData(
                "sticky.Public.1",
                STICKY_CARD_PUBLIC_1,
                false,
                0,
                resources.getString( R.string.sticky_public_1_title ),
                resources.getString( R.string.sticky_public_1_txt ),
                resources.getString( R.string.sticky_public_1_btn_ok ),
                R.drawable.z_vl_sc_illu_welcome_insp );
        AbstractStickyCard item = new AbstractStickyCard( stickyCardIntro );
        stickyList.add( item );

        StickyCardData stickyCardIntro1 = new StickyCardData(
                "sticky.Public.2",
                STICKY_CARD_PUBLIC_2,
                false,
                4,
                resources.getString( R.string.sticky_public_2_title ),
                resources.getString( R.string.sticky_public_2_txt ),
                resources.getString( R.string.sticky_public_2_btn_ok ),
                R.drawable.z_vl_sc_illu_create );
        AbstractStickyCard item1 = new AbstractStickyCard( stickyCardIntro1 );
        stickyList.add( item1 );

        StickyCardData stickyCardIntro2 = new StickyCardData(
                "sticky.Public.3",
                STICKY_CARD_PUBLIC_3,
                false,
                10,
                resources.getString( R.string.sticky_public_3_title ),
                resources.getString( R.string.sticky_public_3_txt ),
                resources.getString( R.string.sticky_public_3_btn_ok ),
                R.drawable.z_vl_sc_illu_clone );
        AbstractStickyCard item2 = new AbstractStickyCard( stickyCardIntro2 );
        stickyList.add( item2 );

        StickyCardData stickyCardIntro3 = new StickyCardData(
                "sticky.Public.4",
                STICKY_CARD_PUBLIC_4,
                false,
                15,
                resources.getString( R.string.sticky_public_4_title ),
                resources.getString( R.string.sticky_public_4_txt ),
                resources.getString( R.string.sticky_public_4_btn_ok ),
                R.drawable.z_vl_sc_illu_share );
        AbstractStickyCard item3 = new AbstractStickyCard( stickyCardIntro3 );
        stickyList.add( item3 );

        StickyCardData stickyCardIntro4 = new StickyCardData(
                "sticky.Public.5",
                STICKY_CARD_PUBLIC_5,
                false,
                18,
                resources.getString( R.string.sticky_public_5_title ),
                resources.getString( R.string.sticky_public_5_txt ),
                resources.getString( R.string.sticky_public_5_btn_ok ),
                R.drawable.z_vl_sc_illu_search );
        AbstractStickyCard item4 = new AbstractStickyCard( stickyCardIntro4 );
        stickyList.add( item4 );

        return stickyList;
    }

    /**
     * Maps the stored dismissed ids back to card objects taken from both the public and private
     * lists, with the most recent dismissal first.
     */
    public List<AbstractStickyCard> prepareDismissedCardsList( Context context ){
        List<AbstractStickyCard> finalList = new ArrayList<>();

        ArrayList<AbstractStickyCard> stickyList = new ArrayList<>();
        stickyList.addAll( preparePublicList( context.getResources() ) );
        stickyList.addAll( preparePrivateList( context.getResources() ) );

        String dismissedList = mSharedPref.getString( dismissedListTAG, "" );
        // With no stored ids the result is an empty list.
        if( dismissedList.length() == 0 ){
            finalList = new ArrayList<>();
        } else {
            // split drops the trailing empty piece left by the final comma, so
            // "sticky.Public.2,sticky.Private.1," gives two ids.
            List<String> newList = Arrays.asList( dismissedList.split( "," ) );

            for ( int i = 0; i < newList.size(); i++ ){
                String dismissedID = newList.get( i );

                // An id with no matching card is skipped, and break stops the search at the first
                // match.
                for ( int x = 0; x < stickyList.size(); x++ ){
                    if ( stickyList.get( x ).normalStickyCard.getNormalStickyId().equals( dismissedID ) ){
                        finalList.add( stickyList.get( x ) );
                        break;
                    }
                }
            }

            // Ids are stored oldest first, so reversing puts the latest dismissal first: the two
            // ids above give Private.1 and then Public.2.
            Collections.reverse( finalList );
        }

        return finalList;
    }

    /**
     * Inserts the visible private cards near the end of the list and reports each insertion to
     * mAdapter at the same index.
     */
    public List<VideoListItem> initPrivateStickyCards( Context context, List<VideoListItem> mainList ){
        List<AbstractStickyCard> privateList = preparePrivateList( context.getResources() );
        int pos = 0;

        // The second private card goes just before the current last item. It goes into an empty
        // list only if it was inserted on an earlier call; otherwise it is skipped.
        if( showStickyOfType( STICKY_CARD_PRIVATE_2 ) ){
            boolean addSC2 = false;
            boolean addedAlready = mSharedPref.getBoolean( wasAddedPrivate2SC, false );

            if( mainList.size() == 0 && addedAlready ){
                pos = 0;
                addSC2 = true;
            } else if( mainList.size() >= 1 ){
                // Example: with 3 items the card goes to index 2, which pushes the old last item
                // to index 3.
                pos = mainList.size() - 1;
                addSC2 = true;
            }

            if( addSC2 ){
                // Index 0 of the private list holds the second private card.
                StickyCardData stickyCardPriv2 = privateList.get( 0 ).normalStickyCard;
                stickyCardPriv2.setNormalStickyPosition( pos );
                mainList.add( pos, new VideoListItem( stickyCardPriv2 ) );
                mAdapter.notifyItemInserted( pos );
                // remember that this card has been added
                mSharedPref.edit().putBoolean( wasAddedPrivate2SC, true ).apply();
            }
        }

        // The first private card goes at the end, after any second card inserted above; both
        // branches give the current size. After the example above the size is 4, so the card lands
        // at index 4 and the list ends with 5 items.
        if( showStickyOfType( STICKY_CARD_PRIVATE_1 ) ){
            if( mainList.size() > 0 ){
                pos = mainList.size();
            } else {
                pos = 0;
            }

            StickyCardData stickyCardIntro = privateList.get( 1 ).normalStickyCard;
            stickyCardIntro.setNormalStickyPosition( pos );
            mainList.add( pos, new VideoListItem( stickyCardIntro ) );
            mAdapter.notifyItemInserted( pos );
        }

        return mainList;
    }

    /**
     * The order is fixed, second private card first and then the first, because
     * initPrivateStickyCards reads these cards by index.
     */
    public List<AbstractStickyCard> preparePrivateList( Resources resources ){
        StickyCardData stickyCardData1 = new StickyCardData(
                "sticky.Private.2",
                STICKY_CARD_PRIVATE_2,
                true,
                0,
                resources.getString( R.string.sticky_private_2_title ),
                resources.getString( R.string.sticky_private_2_txt ),
                resources.getString( R.string.sticky_private_2_btn_ok ),
                R.drawable.z_vl_sc_illu_expire );

        StickyCardData stickyCardData2 = new StickyCardData(
                "sticky.Private.1",
                STICKY_CARD_PRIVATE_1,
                true,
                0,
                resources.getString( R.string.sticky_private_1_title ),
                resources.getString( R.string.sticky_private_1_txt ),
                resources.getString( R.string.sticky_private_1_btn_ok ),
                R.drawable.z_vl_sc_illu_welcome_myzoobe );

        ArrayList<AbstractStickyCard> mainList = new ArrayList<>();
        mainList.add( new AbstractStickyCard( stickyCardData1 ));
        mainList.add( new AbstractStickyCard( stickyCardData2 ));

        return mainList;
    }

    /**
     * Appends the id and a comma unless the stored text already contains that id anywhere, so
     * dismissing the same card again adds nothing. The string is written back in both cases.
     */
    public void updateDismissedList( String dismissedVideoID ){
        String dismissedList = mSharedPref.getString( dismissedListTAG, "" );
        if( !dismissedList.contains( dismissedVideoID ) )
            dismissedList += ( dismissedVideoID + "," );

        mSharedPref.edit().putString( dismissedListTAG, dismissedList ).apply();
    }

}
