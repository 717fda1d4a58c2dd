/*
 * Shows all-time crunch savings as a list of stat cards. A CumulativeStatsLoader sums original and
 * vacated sizes and crunch counts per file type. onLoadFinished copies those results into fields,
 * and updateContent turns the fields into StatsData entries and a new CrunchStatsAdapter with the
 * monthly flag off. The list is inset at the top by the host's control panel height and ends with
 * a spacer footer as tall as its bottom panel.
 */
package com.bratero.crunch.stats;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.android.gallery3d.util.UpdateHelper;
import com.bratero.crunch.R;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.HomeActivityInerface;

import java.util.ArrayList;

public class CumulateStatsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Bundle>{

    static Logger logger=Logger.getLogger("Total Savings Stats Page");
    private HomeActivityInerface homeActivity;

    private ListView mContent;
    
    /**
     * These hold the totals from the last load. The sizes start at 0 and the counts at -1, so a
     * list built before any result has no photo card.
     */
    long originalPhotosSize;
    long originalVideosSize;
    long vacatedPhotosSize;
    long vacatedVideosSize;
    int crunchedPhotoCount=-1;
    int crunchedVideoCount=-1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
     
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onAttach(Activity activity) {
        homeActivity=(HomeActivityInerface)activity;
        super.onAttach(activity);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // Times only the inflation and loader setup, for the debug log.
        long start = System.currentTimeMillis();
        mContent=(ListView) inflater.inflate(R.layout.stats_cumulative, container, false);
        // onCreateLoader ignores the id, so this loader (1) and the one restarted in onStart (0)
        // are both CumulativeStatsLoader instances that report to the same onLoadFinished.
        getLoaderManager().initLoader(1, null, this);
        logger.debug("TIME TAKEN ="+(System.currentTimeMillis()-start));
        
        FrameLayout.LayoutParams lp=( FrameLayout.LayoutParams) mContent.getLayoutParams();
        lp.topMargin=homeActivity.getControllPanelHeight();
        mContent.setLayoutParams(lp);
        
        // The empty footer matches the bottom panel height, so the last card can scroll clear of
        // that panel.
        View footer=new View(getActivity());
        AbsListView.LayoutParams lpfooter=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, homeActivity.getBottomPannelHeight());
        footer.setLayoutParams(lpfooter);
        mContent.addFooterView(footer);

        return mContent;
    }  
    
    @Override
    public void onStart() {
        super.onStart();
        // Restarting on every start discards the previous loader 0 and queries the totals again.
        getLoaderManager().restartLoader(0, null, this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    private synchronized void updateContent() {
        
       // Crunched size is what remains after vacating: 100 MB of original photos with 60 MB
       // vacated leaves 40 MB. The total card pairs the summed originals with the summed remaining
       // sizes.
       long origianlTotal = originalPhotosSize+originalVideosSize;
       long crunchedPhotosSize = originalPhotosSize-vacatedPhotosSize;
       long crunchedVieoSize = originalVideosSize-vacatedVideosSize;
       
       ArrayList<CrunchStatsAdapter.StatsData> dataArrayList=new ArrayList<CrunchStatsAdapter.StatsData>();
       CrunchStatsAdapter.StatsData total = new CrunchStatsAdapter.StatsData(origianlTotal, crunchedPhotosSize+crunchedVieoSize, getResources().getColor(R.color.main_gold), false, getString(R.string.stats_used));
       dataArrayList.add(total);
       
       // The photo card needs a positive photo count, and the video card needs a positive
       // remaining video size. The total card is always first, which the adapter needs because it
       // gives position 0 the summary layout.
       if(crunchedPhotoCount>0){
           CrunchStatsAdapter.StatsData  photos = new CrunchStatsAdapter.StatsData(originalPhotosSize, crunchedPhotosSize, getResources().getColor(R.color.stats_circle_aqua), true, getString(R.string.stats_photos));
           dataArrayList.add(photos);
       }
       if(crunchedVieoSize>0){
           CrunchStatsAdapter.StatsData videos = new CrunchStatsAdapter.StatsData(originalVideosSize, crunchedVieoSize, getResources().getColor(R.color.stats_circle_pink), false, getString(R.string.stats_videos));
           dataArrayList.add(videos);
       }
       
       CrunchStatsAdapter.StatsData[] data = dataArrayList.toArray(new CrunchStatsAdapter.StatsData[0]);
       
        CrunchStatsAdapter adapter = new CrunchStatsAdapter(data,LayoutInflater.from(getActivity()), getActivity(),crunchedPhotoCount,crunchedVideoCount,false);       
        mContent.setAdapter(adapter);
        
    }
    
    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        return new CumulativeStatsLoader(getActivity());
    }
    
    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {        
        // Each field is passed through UpdateHelper. The list is rebuilt only when isUpdated()
        // reports a change or the list has no adapter yet, which avoids resetting it on identical reloads.
        if(data!=null){
            UpdateHelper uh = new UpdateHelper();
            originalPhotosSize=uh.update(originalPhotosSize, data.getLong(CumulativeStatsLoader.ORIGINAL_PHOTO_SIZE));
            originalVideosSize=uh.update(originalVideosSize, data.getLong(CumulativeStatsLoader.ORIGINAL_VIDEO_SIZE));
            vacatedPhotosSize=uh.update(vacatedPhotosSize, data.getLong(CumulativeStatsLoader.VACATED_PHOTO_SIZE));
            vacatedVideosSize=uh.update(vacatedVideosSize, data.getLong(CumulativeStatsLoader.VACATED_VIDEO_SIZE));
            crunchedPhotoCount=uh.update(crunchedPhotoCount, data.getInt(CumulativeStatsLoader.CRUNCHED_PHOTO_COUNT));
            crunchedVideoCount=uh.update(crunchedVideoCount, data.getInt(CumulativeStatsLoader.CRUNCHED_VIDEO_COUNT));
          
            if(uh.isUpdated() || mContent.getAdapter()==null){
                updateContent();
            }     
        }else{
            // Without data, the list is still built from the current field values.
            updateContent();
        }
    }
    
    @Override
    public void onLoaderReset(Loader<Bundle> arg0) {
        
    }
}
