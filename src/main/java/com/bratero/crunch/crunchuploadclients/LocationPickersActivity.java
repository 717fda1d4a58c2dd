/*
 * Screen that hosts the place picker. It builds its presenter around a new GetLocationInteractor
 * and offers a button that opens the system location settings. It switches between the result list
 * and a "no search data" view depending on what the presenter reports.
 */
package com.bratero.crunch.crunchuploadclients;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crunch.mvp.Presenter;

import java.util.List;

public class LocationPickersActivity extends PickerActivity {

    private View mNoSearchDataView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before bindCommonViews and the findViewById calls, because they
        // look up views in it.
        setContentView(R.layout.crunch_location_pickers_layout);
        mNoSearchDataView = findViewById(R.id.no_search_query);
        bindCommonViews();
        
        Button button = (Button) findViewById(R.id.turn_on_location);
        button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // If no activity handles the location settings action, the failure is logged and
                // the click does nothing.
                try {
                    Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException ex) {
                    logger.warn("setup location, no ACTION_LOCATION_SOURCE_SETTINGS" + ex);
                }
            }
        });

        TextView emptyView = (TextView) findViewById(R.id.empty);
        // The list shows this view only when the adapter reports isEmpty, which means a loaded but
        // empty result.
        getListView().setEmptyView(emptyView);

    }
    
    @Override
    public void showError(UILoadingError error) {
        switch (error.getErrorCode()) {
        // With neither a location nor a query, the list is hidden and the prompt is shown. Other
        // codes go to the base class, which closes the picker on the no-network code.
        case NO_LOCATION_AND_SEATCH_QUERY:
            getListView().setVisibility(View.GONE);
            mNoSearchDataView.setVisibility(View.VISIBLE);
            break;

        default:
            super.showError(error);
            break;
        }
    }
    
    @Override
    protected Presenter onCreatePresenter() {
        // Assumes the application object is a GalleryApp; the cast throws otherwise.
        GalleryApp app = (GalleryApp) getApplicationContext();
        return new LocationPickerPresenter(app, new GetLocationInteractor(app));
    }
    
    @Override
    public void showToast(String text) {
        super.showToast(text);
        // Any toast hides the prompt again.
        mNoSearchDataView.setVisibility(View.GONE);
    }
    
    @Override
    public void show(List<UIBasicListItem> data, boolean hasNext) {
        super.show(data, hasNext);
        // Showing data also hides the prompt; the base call has already made the list visible.
        mNoSearchDataView.setVisibility(View.GONE);
    }

}
