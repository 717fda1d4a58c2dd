/*
 * Runs the launch as a small state machine kept in mStep: the analysis step shows a loader's
 * gallery counts, then the backup step and the optional SD-card step each put a fragment into
 * crunch_splash_container and call back into this activity when done. The database check comes
 * before all of it, through a child activity whose result decides between going on and finishing.
 * mStep and the analysis result are saved across recreation, so a restored activity resumes its
 * step instead of starting over. The first-run path ends in finishFirstRun, which clears the
 * first-start flag before openHome, so later launches go straight home.
 */
package com.bratero.crunch.app;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.HomeActivity;
import com.bratero.crunch.crunch.UpdateIceFileTableActivity;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunch.loaders.CrunchAnalyzeGalleryLoader;
import com.bratero.crunch.crunch.loaders.OptimizedResult;
import com.bratero.crunch.crunch.storage.SafPickerFragment;
import com.bratero.crunch.crunch.storage.StorageManager;
import com.bratero.crunch.crunch.storage.StorageVolume;
import com.bratero.crunch.icedb.IceFilesTable;
import com.bratero.crunch.icemanagement.IceManager;
import com.bratero.crunch.iceoptimization.InitialBackupConnectionFragment;
import com.bratero.crunch.iceutil.FlurryHelper;
import com.bratero.crunch.iceutil.MixpanelHelper;
import com.bratero.crunch.messaging.ShowMessageDialogHellper;
import com.bratero.crunch.settings.IceGalleryPreferences;
import com.bratero.crunch.stats.StatsUtils;

/**
 * The launcher. Its start is what the application's lifecycle handler reports as the start of a
 * session. It repairs the ice file table first when the database is not consistent; on the first
 * start it runs the first-run steps (gallery analysis, backup set-up, and SD-card access where a
 * removable volume can't be written); then it opens HomeActivity and finishes.
 */
public class CrunchSplashActivity extends ActionBarActivity implements
        LoaderManager.LoaderCallbacks<OptimizedResult>,
        InitialBackupConnectionFragment.InitialBackupConnectionListener,
        SafPickerFragment.OnSafSetupedListener {

    private static final Logger logger = Logger.getLogger(CrunchSplashActivity.class);

    /**
     * Request code of UpdateIceFileTableActivity, matched again in onActivityResult.
     */
    private static final int REQUEST_UPDATE_DB = 1;
    /**
     * initLoader called with this id again after a recreation returns the loader that already
     * exists instead of building a new one.
     */
    private static final int LOADER_ANALYZE = 1;
    /** The analysis shows for at least this long. */
    private static final long ANALYZE_MIN_TIME = 2000L;

    /**
     * STEP_START means no first-run step is on screen yet; the other values name the step to
     * resume after recreation.
     */
    private static final int STEP_START = 0;
    private static final int STEP_ANALYZE = 1;
    private static final int STEP_BACKUP = 2;
    private static final int STEP_SAF = 3;

    private static final String KEY_STEP = "splashStep";
    private static final String KEY_ANALYZE_RESULT = "splashAnalyzeResult";

    private int mStep = STEP_START;
    private OptimizedResult mAnalyzeResult;
    /**
     * Set only by onCreateLoader, which initLoader calls only when no loader with LOADER_ANALYZE
     * exists yet. This lets showAnalyzeStep tell a new loader from one kept across recreation.
     */
    private boolean mLoaderCreated;

    private View mAnalyzeView;
    private View mAnalyzeProgress;
    private TextView mAnalyzeResultText;
    private View mAnalyzeNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crunch_splash_activity);
        mAnalyzeView = findViewById(R.id.crunch_splash_analyze);
        mAnalyzeProgress = findViewById(R.id.crunch_splash_analyze_progress);
        mAnalyzeResultText = (TextView) findViewById(R.id.crunch_splash_analyze_result);
        mAnalyzeNext = findViewById(R.id.crunch_splash_analyze_next);
        // The Next button of the analysis step sends the initial optimization settings event to
        // both analytics helpers, then moves to the backup step.
        mAnalyzeNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixpanelHelper.trackInitOptimizSettings(CrunchSplashActivity.this, false);
                FlurryHelper.trackInitOptimizSettings(false);
                showBackupStep();
            }
        });

        // Returning here skips the launch analytics and the database check, so each launch counts
        // and checks once and not once per recreation. The analysis step is plain views rather
        // than a fragment, so it has to be shown again by hand.
        if (savedInstanceState != null) {
            // The fragment manager restores the backup or SD-card step.
            mStep = savedInstanceState.getInt(KEY_STEP);
            mAnalyzeResult = (OptimizedResult) savedInstanceState.getSerializable(KEY_ANALYZE_RESULT);
            if (mStep == STEP_ANALYZE) {
                showAnalyzeStep();
            }
            return;
        }

        // Without external storage the app was not configured and cannot run.
        if (((GalleryAppImpl) getApplication()).getExternalCacheNotAvaible()) {
            // The dialog is the only thing left on screen; no step and no home screen follow.
            ShowMessageDialogHellper.showExternalStorrageNotAvaibleDialog(this);
            return;
        }

        // The same flag that finishFirstRun clears later decides between the first-launch event
        // and the follow-up-launch event.
        if (IceGalleryPreferences.isFirstStart(this)) {
            MixpanelHelper.trackFirstLaunch(this);
            FlurryHelper.trackFirstLaunch();
        } else {
            MixpanelHelper.trackFollowAppLaunch(this);
            FlurryHelper.trackFollowAppLaunch();
        }

        if (!IceFilesTable.isDataBaseConsistance(this)) {
            logger.debug("database is not consistent: updating the ice file table");
            // The flow continues in onActivityResult once the repair activity returns.
            startActivityForResult(new Intent(this, UpdateIceFileTableActivity.class), REQUEST_UPDATE_DB);
        } else {
            startFirstRunOrHome();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null result is saved while the analysis is still running; a saved result lets a
        // recreated activity show it without analysing again.
        outState.putInt(KEY_STEP, mStep);
        outState.putSerializable(KEY_ANALYZE_RESULT, mAnalyzeResult);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_UPDATE_DB) {
            if (resultCode == RESULT_OK) {
                // The table is marked consistent so the next launch skips the repair, and the ice
                // files are loaded from the repaired table before the first run or home uses them.
                IceFilesTable.setDataBaseConsistance(this, true);
                IceManager.from(this).loadIceFiles();
                startFirstRunOrHome();
            } else {
                // The table was not repaired; the app can't run on it.
                finish();
            }
        }
    }

    private void startFirstRunOrHome() {
        // The flag stays true until finishFirstRun, so a user who leaves in the middle of the
        // first run starts it again from the analysis on the next launch.
        if (IceGalleryPreferences.isFirstStart(this)) {
            showAnalyzeStep();
        } else {
            openHome();
        }
    }

    // ---- gallery analysis

    private void showAnalyzeStep() {
        // mStep is set before initLoader because an existing loader that already holds data can
        // deliver onLoadFinished from inside that call, and onLoadFinished shows the result only
        // in this step.
        mStep = STEP_ANALYZE;
        mAnalyzeView.setVisibility(View.VISIBLE);
        if (mAnalyzeResult != null) {
            showAnalyzeResult();
        } else {
            // Reset right before initLoader, so only an onCreateLoader call made inside this
            // initLoader can set it.
            mLoaderCreated = false;
            Loader<OptimizedResult> loader = getLoaderManager().initLoader(LOADER_ANALYZE, null, this);
            // The loader adds to its totals on every load, so only a new one is started.
            if (mLoaderCreated) {
                loader.forceLoad();
            }
        }
    }

    @Override
    public Loader<OptimizedResult> onCreateLoader(int id, Bundle args) {
        mLoaderCreated = true;
        return new CrunchAnalyzeGalleryLoader(this, ANALYZE_MIN_TIME);
    }

    @Override
    public void onLoadFinished(Loader<OptimizedResult> loader, OptimizedResult data) {
        // The result is kept even when another step is on screen, so it is saved with the state;
        // it is drawn only while the analysis step is current.
        mAnalyzeResult = data;
        if (mStep == STEP_ANALYZE) {
            showAnalyzeResult();
        }
    }

    @Override
    public void onLoaderReset(Loader<OptimizedResult> loader) {
    }

    private void showAnalyzeResult() {
        OptimizedResult r = mAnalyzeResult;
        mAnalyzeProgress.setVisibility(View.GONE);
        // The format arguments are, in order: photo count, photo bytes, video count, video bytes,
        // and the sum of vacated photo and video bytes. Vacated sizes of 300 and 200 bytes, for
        // example, show as a single byte count of 500.
        mAnalyzeResultText.setText(getString(R.string.crunch_splash_analyze_result,
                r.getPhotoCount(), StatsUtils.humanReadableByteCount(r.getPhotoOriginalSize()),
                r.getVideoCount(), StatsUtils.humanReadableByteCount(r.getVideoOriginalSize()),
                StatsUtils.humanReadableByteCount(r.getVacatedPhotoSize() + r.getVacatedVideoSize())));
        mAnalyzeResultText.setVisibility(View.VISIBLE);
        mAnalyzeNext.setVisibility(View.VISIBLE);
    }

    // ---- backup set-up

    private void showBackupStep() {
        mStep = STEP_BACKUP;
        // The analysis views sit outside the fragment container, so they are hidden here.
        mAnalyzeView.setVisibility(View.GONE);
        getFragmentManager().beginTransaction()
                .replace(R.id.crunch_splash_container, new InitialBackupConnectionFragment())
                .commit();
    }

    @Override
    public void onBackupSetuped() {
        // The SD-card step runs at most once, since onSafSetuped records that it was shown. It
        // runs only when a removable volume can't be written; unwritable volumes that are not
        // removable never trigger it.
        if (!IceGalleryPreferences.wasSAFShown(this) && hasRemovableVolumeWithoutAccess()) {
            showSafStep();
        } else {
            finishFirstRun();
        }
    }

    // ---- SD-card access

    private boolean hasRemovableVolumeWithoutAccess() {
        // Returns true at the first removable volume that StorageManager reports as not writable;
        // an empty list gives false.
        for (StorageVolume volume : StorageManager.from(this).getCanNotWriteVolumes()) {
            if (volume.isIsRemovable()) {
                return true;
            }
        }
        return false;
    }

    private void showSafStep() {
        mStep = STEP_SAF;
        getFragmentManager().beginTransaction()
                .replace(R.id.crunch_splash_container, new SafPickerFragment())
                .commit();
    }

    @Override
    public void onSafSetuped() {
        // The flag is recorded before finishing, so a first run that restarts later does not ask
        // for SD-card access again.
        IceGalleryPreferences.setSafWasShown(this, true);
        finishFirstRun();
    }

    // ---- end

    private void finishFirstRun() {
        // Cleared only here, after every first-run step has finished, so an interrupted first run
        // repeats in full on the next launch.
        IceGalleryPreferences.setFirstStart(this, false);
        CrunchConfiguration configuration = CrunchConfiguration.from(this);
        // The last argument is the inverse of automatic mode, so manual mode is reported as true.
        MixpanelHelper.trackInitialSettings(this, configuration.getCrunchState(),
                configuration.getAutobackupState(), configuration.getConnectionType(),
                !configuration.isAutomaticMode());
        FlurryHelper.trackInitialSettings(configuration.getCrunchState(),
                configuration.getAutobackupState(), configuration.getConnectionType(),
                !configuration.isAutomaticMode());
        openHome();
    }

    /**
     * Opens the home screen, or brings back the one already open, with this intent's action and
     * extras, so that a notification's intent reaches it.
     */
    private void openHome() {
        Intent home = new Intent(this, HomeActivity.class);
        Intent intent = getIntent();
        if (intent != null) {
            home.setAction(intent.getAction());
            if (intent.getExtras() != null) {
                home.putExtras(intent.getExtras());
            }
        }
        // Together these flags make an existing HomeActivity at the top of the task receive the
        // intent through onNewIntent instead of being created again, and they clear any activities
        // above it.
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(home);
        // Finishing keeps the splash out of the back stack, so Back from the home screen does not
        // return to it.
        finish();
    }
}
