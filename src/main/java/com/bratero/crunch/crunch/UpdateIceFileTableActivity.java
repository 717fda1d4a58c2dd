/*
 * Shows a square progress widget and a percentage while an UpdateIceFileTableLoader does its work.
 * The loader reports progress through ProgressListener. When it finishes, the activity sets
 * RESULT_OK and closes.
 */
package com.bratero.crunch.crunch;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.icedb.UpdateIceFileTableLoader;
import com.bratero.crunch.widget.SquareProgressWidget;

public class UpdateIceFileTableActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Void>,
        UpdateIceFileTableLoader.ProgressListener {

  Logger logger = Logger.getLogger(UpdateIceFileTableActivity.class);
  private static final int LOADER_ID = 1;
  private SquareProgressWidget mProgressWidget;
  private TextView mProgressTextView;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.crunch_analize_gallery_fragment);
    setTitle("Updating application");
    mProgressWidget = (SquareProgressWidget)findViewById(R.id.square_progress);
    mProgressTextView = (TextView)findViewById(R.id.progress_text);
    // initLoader returns the existing loader with this ID if there is one, such as after a
    // configuration change; forceLoad starts the work for a newly created loader.
    boolean isNewLoader = getLoaderManager().getLoader(LOADER_ID) == null;
    UpdateIceFileTableLoader loader = (UpdateIceFileTableLoader)getLoaderManager()
            .initLoader(LOADER_ID, null, this);
    // Set on every onCreate, so a loader kept from an earlier instance reports to this one.
    loader.setProgressListner(this);
    if (isNewLoader) {
      loader.forceLoad();
    }
  }

  @Override
  public void onProgresChanged(int progress, int max) {
    // Float division gives a fraction; for example, 37 of 200 gives 0.185 for the widget, and the
    // int cast truncates the text to "18%".
    float progressPercent = (float)progress / max;
    mProgressWidget.setProgress(progressPercent);
    mProgressTextView.setText(String.format("%d%%", ((int)(progressPercent * 100))));
  }

  @Override
  public Loader<Void> onCreateLoader(int i, Bundle bundle) {
    return new UpdateIceFileTableLoader(this);
  }

  @Override
  public void onLoadFinished(Loader<Void> loader, Void aVoid) {
    logger.debug("iceFileTableUpdated. Start loading cache");
    // The caller gets RESULT_OK only from this path; finishing any other way leaves the default
    // result.
    setResult(RESULT_OK);
    finish();
  }

  /**
   * The activity holds nothing from the loader, so nothing is released here.
   */
  @Override
  public void onLoaderReset(Loader<Void> loader) {

  }
}
