package com.galsalio.zoobecam.config;

import android.content.Context;

import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.core.AppInit;
import com.galsalio.sdk.core.EnvData;
import com.galsalio.sdk.core.EnvReader;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.ui.settings.SecretSettingsActivity;
import com.galsalio.zoobecam.utils.Parse.ParsePushNotiManager;

/**
 * Start-up of the app: picks the server environment of res/xml/environment.xml, sets the constants
 * and error codes, builds the configuration (with the secret-menu overrides), initialises
 * GalsalioContext with the app's navigation, and starts Parse once per process.
 */
public class Galsalio2Init {

    private static boolean sParseStarted;

    /** Initialises with the production environment named by environment.xml. */
    public static void init(Context ctx) {
        EnvReader envReader = new EnvReader();
        envReader.readEnvironments(ctx);
        init(ctx, envReader.getProductionEnvironment());
    }

    public static void init(Context ctx, EnvData env) {
        Context appCtx = ctx.getApplicationContext();
        AppInit.initConstants(appCtx);

        GalsalioConfiguration config = AppInit.initConfig(appCtx, AppInit.getVersion(appCtx), env);
        SecretSettingsActivity.copySettingsToConfig(appCtx, config);
        GalsalioContext.isDebugMode = !config.inProduction;

        GalsalioContext.init(appCtx, config).setNavController(new GalsalioNavController());
        AppInit.logGreeting(appCtx, config);

        // Parse can be initialised once per process; a later init (other environment) keeps it.
        if (!sParseStarted) {
            sParseStarted = true;
            new ParsePushNotiManager(appCtx).init(GalsalioContext.isDebugMode);
        }
    }
}
