/*
 * Builds the sticky-card lists for the tutorial and welcome screens and records whether their
 * video should autoplay. Each list built here holds one video card, and each build sets
 * videoAutoPlay. Whether the intro video is enabled is decided once, when the helper is
 * constructed, from the configured locale, so GalsalioContext must already hold a configuration.
 * prepareWelcomeCard builds welcome-card data from string and drawable resources through the
 * context given to the constructor.
 */
package com.galsalio.sdk.ui.intro;

import android.content.Context;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.video.AbstractStickyCard;
import com.galsalio.sdk.models.video.StickyCardData;
import com.galsalio.sdk.models.video.VideoStickyCard;
import com.galsalio.sdk.ui.video.controller.StickyCardController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TutorialHelper
{
    private StickyCardController stickyCardController;
    /**
     * Overwritten by whichever prepare method ran last.
     */
    protected boolean videoAutoPlay = true;
    /**
     * This initializer runs during construction and reads the locale from GalsalioContext, so the
     * configuration must exist before a TutorialHelper is created.
     */
    protected final boolean isIntroVideoEnabled = isIntroVideoEnabled();
    private Context context;

    public TutorialHelper(Context aContext)
    {
        stickyCardController = new StickyCardController(aContext);
        context = aContext;
    }

    public List<AbstractStickyCard> prepareTutorialList(Context context)
    {
        List<AbstractStickyCard> stickyListItems = new ArrayList<>();

        // Intro Video
        AbstractStickyCard item = new AbstractStickyCard(new VideoStickyCard());
        stickyListItems.add(item);

        // True here, because the list holds exactly one card.
        videoAutoPlay = stickyListItems.size() == 1;
        return stickyListItems;
    }

    public List<AbstractStickyCard> prepareWelcomeList(Context context)
    {
        List<AbstractStickyCard> stickyListItems = new ArrayList<>();

        // Intro Video
        AbstractStickyCard item = new AbstractStickyCard(new VideoStickyCard());
        stickyListItems.add(item);

        // The welcome list always autoplays.
        videoAutoPlay = true;
        return stickyListItems;
    }

    private StickyCardData prepareWelcomeCard()
    {
        StickyCardData stickyCardIntro;

        // Reads its strings through the context stored by the constructor, not through a method
        // parameter.
        stickyCardIntro = new StickyCardData(
            "sticky.Public.2",
            100,
            false,
            4,
            context.getResources().getString(R.string.sticky_tutorial_welcome_title),
            context.getResources().getString(R.string.sticky_tutorial_welcome_txt),
            context.getResources().getString(R.string.sticky_tutorial_welcome_btn_ok),
            R.drawable.z_vl_sc_illu_emptytutorial);

        return stickyCardIntro;
    }

    /**
     * To disable or enable intro video.
     *
     * @return true if the locale language is English
     */
    private boolean isIntroVideoEnabled()
    {
        Locale locale = GalsalioContext.getInstance().getConfiguration().getLocale();
        // True only when the language code is exactly "en"; getLanguage ignores the region, so
        // every English region gives true and "fr" gives false.
        return !locale.getLanguage().equals("en") ? false : true;
    }
}
