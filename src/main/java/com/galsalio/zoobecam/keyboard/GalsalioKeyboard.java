/*
 * An input method whose panel shows one RecyclerView that switches between two adapters: mode 1
 * shows EmojiKeyboardAdapter and mode 2 shows the user's saved videos, which are queried from a
 * content provider into GalsalioKeyboardAdapter. keyboardMode is the shared state: the mode
 * buttons set it and then call switchKeyboard, which rebuilds the grid's layout manager, adapter,
 * scroll listener and button icons. The delete button and the video adapter's send buttons call
 * changeOutput. If the editor's app maps to a share target, changeOutput starts the Dummy activity
 * with a video, and otherwise it commits text to the current input connection. onCreateInputView
 * assigns every view and adapter that onWindowShown, switchKeyboard and changeOutput later read,
 * so it has to run first.
 */
package com.galsalio.zoobecam.keyboard;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.GalsalioTable;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.job.AssetType;
import com.galsalio.sdk.share.ShareApp;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.galsalio.sdk.ui.video.events.VideoFocusEvent;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.utils.permissions.AppPermissions;
import com.galsalio.zoobecam.R;
import com.galsalio.zoobecam.config.Galsalio2Init;

import java.util.Locale;

public class GalsalioKeyboard extends InputMethodService implements  KeyboardView.OnKeyboardActionListener {

    protected static final String TAG = DefaultLogger.makeLogTag(GalsalioKeyboard.class);

    private VideoRestAPI mRestApi;

    private RecyclerView galsalioGrid;

    private ImageButton open_app;
    private ImageButton emoji;
    private ImageButton galsalio;
    private ImageButton keyboard;
    private ImageButton delete;
    /**
     * Self reference that the anonymous click listener below uses to reach the service's system
     * services and window.
     */
    private GalsalioKeyboard galsalioKeyboard = this;
    private GalsalioKeyboardAdapter mAdapter;
    /**
     * 1 selects the emoji adapter and 2 the saved-video adapter; switchKeyboard and getNumColumns
     * have cases for these two values only.
     */
    public int keyboardMode = 1;

    /**
     * Both flags are reset in onCreateInputView. Above LOLLIPOP_MR1 changeOutput looks up the
     * editor's app only when both are true.
     */
    private boolean writePermission = false;
    private boolean trackingPermission;

    /**
     * Counts presses of the enable button; writePermission() shows the storage prompt only while
     * this is zero.
     */
    private int writePermissionCounter = 0;
    private View emptyView;
    private int permissionCounter;
    private Button enable;
    private Button create;
    private View writePermissionView;

    private EmojiKeyboardAdapter emojiKeyboardAdapter;
    /**
     * -1 means no UNFOCUS event has been posted yet; otherwise it holds the scroll offset at the
     * last one posted.
     */
    private int lastScrollEventPos = -1 ;

    /**
     * All KeyboardView key and swipe callbacks are empty, so input reaches the editor only through
     * the panel's own buttons and adapters.
     */
    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }

    @Override
    public View onCreateInputView() {
        // Each newly created input view opens on the emoji adapter.
        keyboardMode = 1;

        if (!GalsalioContext.isInitialized()){
            Galsalio2Init.init(getApplication());
        }

        // API levels above LOLLIPOP_MR1 grant permissions at runtime, so both flags start false
        // there and changeOutput sets them later; older levels start with both true.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
            writePermission = false;
            trackingPermission = false;
        }else{
            trackingPermission = true;
            writePermission = true;
        }

        View view = getLayoutInflater().inflate(R.layout.galsalio_keyboard, null);

        galsalioGrid = (RecyclerView)view.findViewById(R.id.zoobies_list);
        open_app = (ImageButton)view.findViewById(R.id.galsalio_app);
        emoji = (ImageButton)view.findViewById(R.id.emoji);
        galsalio = (ImageButton)view.findViewById(R.id.zoobes);
        keyboard = (ImageButton)view.findViewById(R.id.keyboard);
        delete = (ImageButton)view.findViewById(R.id.back);

        // Starting icons match mode 1: premade normal, profile disabled.
        emoji.setImageResource(R.drawable.keyboard_icon_premade_normal);
        galsalio.setImageResource(R.drawable.keyboard_icon_profile_disabled);

        // Overlay shown in place of the grid when storage permission is missing; its button opens
        // this app's settings page.
        writePermissionView = view.findViewById(R.id.write_permissions);
        enable =  (Button)writePermissionView.findViewById(R.id.create_button);
        enable.setClickable(true);
        enable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestWritePermission();
            }


        });

        // Both buttons are looked up by the same id, but each search starts from a different
        // parent view, so this one belongs to the empty-list view.
        emptyView = view.findViewById(R.id.empty_keyboard);
        create = (Button)emptyView.findViewById(R.id.create_button);
        create.setClickable(true);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

              openGalsalio();
            }

        });

        // Needs GalsalioContext set up first, which the init above guarantees.
        mRestApi = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());

        emojiKeyboardAdapter = new EmojiKeyboardAdapter(getApplicationContext(), GalsalioKeyboard.this);
        if(emojiKeyboardAdapter != null) {
            // The same loading bar is passed to mAdapter in setUpGalsalioAdapter, so both adapters
            // drive one view.
            emojiKeyboardAdapter.setLoadingView(view.findViewById(R.id.body_loading_bar));
            emojiKeyboardAdapter.init(mRestApi, "57161b8bb1fe2c7143a42dab", "test_zboard", false);
        }

        // Must come before switchKeyboard and before the window is shown, because both use
        // mAdapter.
        setUpGalsalioAdapter(view);

        // Replaces the layout manager and adapter that setUpGalsalioAdapter installed, so in mode
        // 1 the grid ends up holding emojiKeyboardAdapter.
        switchKeyboard(galsalioGrid);

        open_app.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GalsalioKeyboard.this.openGalsalio();
            }
        });

        emoji.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                keyboardMode = 1;
                switchKeyboard(galsalioGrid);
            }
        });

        galsalio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                keyboardMode = 2;
                switchKeyboard(galsalioGrid);
            }
        });

        keyboard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    InputMethodManager imManager = (InputMethodManager)galsalioKeyboard.getSystemService(INPUT_METHOD_SERVICE);
                    // The service's window is a Dialog; its Window's attributes carry the token
                    // that the input method manager needs to hand input back to the previous
                    // keyboard. Any failure is only logged and this keyboard stays up.
                    IBinder token = galsalioKeyboard.getWindow().getWindow().getAttributes().token;
                    imManager.switchToLastInputMethod(token);
                } catch (Throwable t) {
                    Log.e(TAG, "cannot set the previous input method:");
                    t.printStackTrace();
                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The sentinel comes with no video, so changeOutput always takes its text branch
                // here and clears the field.
                changeOutput("#EMPTY#", null, null);
            }
        });

        return view;

    }

    private void openGalsalio() {
        // Launches this package's own launcher activity; openApp does nothing if the package has
        // none.
        openApp(this, getPackageName());
    }

    @Override
    public void onWindowShown() {
        super.onWindowShown();
        // Reloads the saved videos each time the panel appears. The query is asynchronous, so the
        // list can change after switchKeyboard below has run.
        loadPrivateVideos();
        switchKeyboard(galsalioGrid);

        // Mode 1 keeps the video adapter from using its empty view, while mode 2 lets it show that
        // view when there are no videos.
        if(keyboardMode == 1){
            mAdapter.setUseEmpty(false);
        }
        if (keyboardMode == 2) {
            mAdapter.setUseEmpty(true);
        }
    }

    /**
     * Builds mAdapter, links the empty view and loading bar to it, attaches it to galsalioGrid and
     * starts the first video load.
     */
    private void setUpGalsalioAdapter(View v) {
        DefaultLogger.d(TAG, "setUpUI");
        RecyclerView listView = (RecyclerView) v.findViewById(R.id.list_view);
        mAdapter = new GalsalioKeyboardAdapter(getApplicationContext(), this);
        mAdapter.setUseEmpty(false);
        mAdapter.setEmptyView(emptyView);
        mAdapter.setLoadingView(v.findViewById(R.id.body_loading_bar));
        emptyView.setVisibility(View.INVISIBLE);
        initGalsalioListView(listView);
        loadPrivateVideos();
        emptyView.setVisibility(View.INVISIBLE);
    }

    protected void initGalsalioListView(RecyclerView listView) {

        Context context = getApplicationContext();

        // Uses the mode at call time; during onCreateInputView that is mode 1, so the card width
        // is 110 dp.
        int numColumns = getNumColumns(context);

        RecyclerView.LayoutManager layoutManager = null;

        // One column gets a plain vertical list, and two or more get a vertical grid.
        if (numColumns > 1) {
            layoutManager = new GridLayoutManager(context, numColumns, LinearLayoutManager.VERTICAL, false);

        } else {
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        }


        galsalioGrid.setLayoutManager(layoutManager);

        galsalioGrid.setAdapter(mAdapter);
        emptyView.setVisibility(View.INVISIBLE);
    }

    /**
     * Every call installs a new GridLayoutManager, even when there is one column. The scroll
     * listener is removed first so it is never attached twice, and only mode 2 attaches it again.
     * For example, on a 360 dp screen mode 1 gives 360/110 = 3 columns and mode 2 gives 360/175 =
     * 2.
     */
    protected void switchKeyboard(RecyclerView linearLayout) {
        Context context = getApplicationContext();

        int numColumns = getNumColumns(context);

        linearLayout.setHasFixedSize(true);
        linearLayout.setLayoutManager(new GridLayoutManager(this, numColumns));
        linearLayout.removeOnScrollListener(scrollListener);

        switch (keyboardMode) {
            case 1:
                linearLayout.setAdapter(emojiKeyboardAdapter);
                emptyView.setVisibility(View.INVISIBLE);
                emoji.setImageResource(0);
                emoji.setImageResource(R.drawable.keyboard_icon_premade_normal);
                galsalio.setImageResource(0);
                galsalio.setImageResource(R.drawable.keyboard_icon_profile_disabled);
                break;

            case 2:
                // Mode 2 hides the permission overlay and shows the grid again, undoing what
                // writePermission() showed. The empty view is only made visible here, never
                // hidden, and only when the list is empty right now.
                galsalioGrid.setVisibility(View.VISIBLE);
                writePermissionView.setVisibility(View.INVISIBLE);
                linearLayout.setAdapter(mAdapter);
                if(mAdapter.isEmptyList()) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            emoji.setImageResource(0);
            emoji.setImageResource(R.drawable.keyboard_icon_premade_disabled);
            galsalio.setImageResource(0);
            galsalio.setImageResource(R.drawable.keyboard_icon_profile_normal);

            linearLayout.addOnScrollListener(scrollListener);
                break;

        }
    }

    /**
     * Attached only while mode 2 is active.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // An UNFOCUS is posted on the first event and whenever the scroll offset has moved by
            // more than 50 since the last one posted.
            int offset = recyclerView.computeVerticalScrollOffset();
            if (lastScrollEventPos < 0 || Math.abs(offset - lastScrollEventPos) > 50) {
                VideoEventBus.get().post(new VideoFocusEvent(VideoFocusEvent.EventType.UNFOCUS));
                lastScrollEventPos = offset;
            }
        }
    };

    /**
     * Shared output path for the delete button and video send buttons: a share activity starts
     * only when both a video and a share target exist; every other call writes str into the
     * editor.
     */
    public void changeOutput(String str, VideoData videoData, String source){

        // If either flag is false, tracking is set true and the storage check runs. That check can
        // cover the grid with the permission overlay.
        if (!writePermission || !trackingPermission) {
            trackingPermissions();
            writePermission();
        }

        // 0 means no share target. Above LOLLIPOP_MR1 the editor's app is looked up only when both
        // permissions are set; on older levels it is always looked up.
        int messengerType = 0;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (trackingPermission) {
                if (writePermission) {
                    messengerType = getCurrentMessengerMarshmallow();
                }
            }
        }else{
            messengerType = getCurrentMeseengerBellowMarshmallow();
        }

        ShareApp app = null;
        // Codes 1 and 2 become ShareApp values; any other code leaves app null, so the text branch
        // runs.
        switch (messengerType){
            case 1:
                app = ShareApp.FACEBOOK_MESSENGER;
                break;
            case 2:
                app = ShareApp.WHATSAPP;
                break;
        }

        if(app != null && videoData != null) {
            // Dummy gets its data from static fields set just before it starts, not from intent
            // extras. FLAG_ACTIVITY_NEW_TASK is needed because a service is not an activity
            // context.
            Intent shareVideoIntent = new Intent(this, Dummy.class);
            Dummy.videoData = videoData;
            Dummy.shareApp = app;
            Dummy.source = source;
            shareVideoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(shareVideoIntent);

        }else{
            InputConnection ic = getCurrentInputConnection();

            // "#EMPTY#" clears the whole text field
            if(str.equals("#EMPTY#")){
                // Selecting everything and then committing an empty string replaces the whole
                // field with nothing.
                ic.performContextMenuAction(android.R.id.selectAll);
                ic.commitText("", 1);
            }else{
            // newCursorPosition 1 places the cursor after the inserted text. A share is tracked
            // only when a source is given; the delete button passes null, so it is never tracked.
            ic.commitText(str, 1);
                if(!TextUtils.isEmpty(source)){
                    GalsalioContext.getInstance()
                            .getTracker()
                            .trackLocalytics(LocalyticsEvent.KEYBOARD_SHARE(source));
                }
            }



        }
    }

    /**
     * Maps the editor's package name to a code: 1 for the first case, 2 for the second, and 0 for
     * any other name.
     */
    private int messenger(String current){
        int messengerType = 0;
        switch(current){
            case "com.facebook.orca":
                messengerType = 1;
                break;
            case "com.whatsapp":
                messengerType = 2;
                break;
        }
        return messengerType;
    }

    /**
     * Reads the package of the app that owns the focused editor from its EditorInfo and maps it
     * through messenger().
     */
    private int getCurrentMessengerMarshmallow(){
        EditorInfo current = getCurrentInputEditorInfo();
        String packageName = current.packageName;
        return messenger(packageName);
    }


    /**
     * Does the same lookup as the method above; changeOutput calls it on API levels up to
     * LOLLIPOP_MR1.
     */
    private int getCurrentMeseengerBellowMarshmallow(){
        EditorInfo current = getCurrentInputEditorInfo();
        String packageName = current.packageName;
        return messenger(packageName);
    }

    /**
     * If permission is granted, the flag becomes true. If not, and the enable button has not been
     * pressed yet, the grid is swapped for the overlay. After one press nothing happens and the
     * flag stays false, so above LOLLIPOP_MR1 messengerType stays 0 and text is committed.
     */
    private void writePermission(){

        if (hasWritePermission()) {
            writePermission = true;
        }else if(writePermissionCounter == 0){
            galsalioGrid.setVisibility(View.INVISIBLE);
            writePermissionView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasWritePermission(){
        return AppPermissions.hasPermissions(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

    }

    /**
     * The counter increase stops the overlay from coming back before the app details settings page
     * is opened. NEW_TASK is needed to start it from the application context. NO_HISTORY and
     * EXCLUDE_FROM_RECENTS keep that page out of the back stack and the recents list.
     */
    private void requestWritePermission(){
        writePermissionCounter++;
        writePermissionView.setVisibility(View.INVISIBLE);
        galsalioGrid.setVisibility(View.VISIBLE);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        getApplicationContext().startActivity(intent);
    }

    private void trackingPermissions(){
        trackingPermission = true;
    }

    /**
     * Runs the query off the main thread on the shared thread pool, so loads from setup and from
     * each onWindowShown can overlap. A null content URI skips loading.
     */
    protected void loadPrivateVideos() {
        DefaultLogger.d(TAG, "loadPrivateVideos");
        Uri uri = GalsalioTable.Video.getContentUri(getApplicationContext());
        DefaultLogger.d(TAG, "loadPrivateVideos " + uri);
        if (uri != null) {
            CursorLoadTask task = new CursorLoadTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
        }
    }


    /**
     * Divides the screen width in dp by the mode's card width and rounds down, with a minimum of
     * 1. For example, mode 2 on a 320 dp screen gives 320/175 = 1, so initGalsalioListView would
     * use a linear list.
     */
    private int getNumColumns(Context context){
        int numColumns = 1;
        int cardWidthDp = 1;
        switch (keyboardMode) {
            case 1:
                cardWidthDp = 110;
                break;
            case 2:
                cardWidthDp = 175;
                break;
        }
        numColumns = UIUtils.getScreenWidthDp(context) / cardWidthDp;

        if (numColumns < 1) {
            numColumns = 1;
        }

        return numColumns;
    }

    private class CursorLoadTask extends AsyncTask<Uri, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Uri... uris) {
            Uri uri = uris[0];

            ContentResolver cr = getApplicationContext().getContentResolver();

            // Builds "videoType = 'USER' AND saveState = 'YES' AND publishStatus = 0", which keeps
            // saved user videos that have publishStatus 0. Results are sorted newest first by
            // date. Locale.US keeps the formatted number in ASCII digits.
            String selection = String.format(Locale.US,
                    "%s = '%s' AND %s = '%s' AND %s = %d",
                    "videoType",
                    AssetType.USER.name(),
                    "saveState", VideoData.SaveState.YES.name(),
                    "publishStatus", 0);

            final Cursor cur = cr.query(uri, GalsalioTable.Video.getTable().getProjection(), selection, null, "date DESC");
            return cur;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // Runs on the main thread; the cursor is dropped if the adapter does not exist yet.
            if (mAdapter != null) {
                mAdapter.updateCursor(cursor);
            }
        }
    }

    @Override
    public boolean onShowInputRequested(int flags, boolean configChange) {
        // A launch event is tracked only when the SDK context and its tracker exist. The emoji
        // adapter is refreshed each time the keyboard is requested.
        if( GalsalioContext.getInstance() != null &&
            GalsalioContext.getInstance().getTracker() != null) {
            GalsalioContext.getInstance().getTracker().trackLocalytics(LocalyticsEvent.KEYBOARD_LAUNCH());
        }
        if(emojiKeyboardAdapter != null) {
            emojiKeyboardAdapter.refresh();
        }

        return super.onShowInputRequested(flags, configChange);
    }

    /**
     * Returns false and starts nothing when the package has no launch intent; otherwise starts it
     * and returns true.
     */
    public static boolean openApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        Intent i = manager.getLaunchIntentForPackage(packageName);
        if (i == null) {
            return false;
        }
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        context.startActivity(i);
        return true;
    }

}
