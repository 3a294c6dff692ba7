package com.galsalio.sdk.ui.intro;

/**
 * Progress indicators update both the intro text and the progress.
 */

public interface IProgressIndicator {

    void setProgress(int id);

    void setProgressText(String id);

    void setTitle(String title);

    void reset();
}
