package com.galsalio.zoobecam.ui;

import com.galsalio.sdk.core.ChooseEnvDialog;
import com.galsalio.sdk.core.EnvData;
import com.galsalio.sdk.ui.settings.SecretSettingsActivity;
import com.galsalio.zoobecam.config.Galsalio2Init;
import com.galsalio.zoobecam.utils.Hotfix302Task;

/**
 * The app's splash (launcher, push and re-entry target, string splashActivityClass): the start of
 * GalsalioSplashActivityMain, plus the 3.0.2 data hotfix once the context is set up. With the
 * secret menu enabled, the server environment is chosen first from environment.xml.
 */
public class GalsalioSplashActivity extends GalsalioSplashActivityMain implements ChooseEnvDialog.ChooseEnvDialogListener {

    @Override
    protected void openSettingsDialogIfNecessary() {
        if (SecretSettingsActivity.isSecretEnabled(this)) {
            new ChooseEnvDialog().show(getFragmentManager(), "choose_env");
        } else {
            super.openSettingsDialogIfNecessary();
            new Hotfix302Task(this).execute();
        }
    }

    @Override
    public void onChosenEnvironment(EnvData env) {
        Galsalio2Init.init(this, env);
        loadAppData();
        new Hotfix302Task(this).execute();
    }
}
