/*
 * Shows crunch savings for one calendar month at a time, with back and forward buttons to step
 * between months. calendar holds the first instant of the shown month. A StatsDataLoader is built
 * for that month's range and restarted whenever the month changes. Its Bundle becomes StatsData
 * cards in a CrunchStatsAdapter with the monthly flag on. A FirstCrunchActivityLoader supplies the
 * month of the earliest crunch, which together with the current month bounds navigation through
 * checkButtonsState.
 */
package com.bratero.crunch.stats;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crunch.HomeActivityInerface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MonthlyStatsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Bundle>{

    private HomeActivityInerface homeActivity;
    
    private static final int STATS_DATA_LOADER_ID=0;
    private static final int FIRST_TIME_CRUNCH_LOADER_ID=1;
    private TextView title;
    private ListView mContent;
    private View viewBack;
    private View viewForward;

    /**
     * Always set to the 1st of the shown month. The buttons move it, and onCreateLoader reads it.
     */
    private Calendar calendar;
    private SimpleDateFormat df;
    
    private int currentMonth;

    /**
     * Earliest month that can be shown, stored as year*12+month. It stays 0 until the first-crunch
     * loader reports.
     */
    private int instalationMonth;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        calendar=Calendar.getInstance();
        
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        
        // Clearing before set drops the time of day and leaves midnight on the 1st, so the loader
        // range starts exactly at the start of the month.
        calendar.clear();
        calendar.set(year, month, 1);

        // Months become one increasing index, year*12 plus the 0-based month. December of year y
        // is 12y+11 and the next January is 12y+12, so plain comparison works across year ends.
        currentMonth = calendar.get(Calendar.MONTH)+(calendar.get(Calendar.YEAR))*12;
        
        df = new SimpleDateFormat("MMMM, yyyy", Locale.getDefault());
    }
    
    @Override
    public void onAttach(Activity activity) {
        homeActivity=(HomeActivityInerface)activity;
        super.onAttach(activity);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Ids 0 and 1 match STATS_DATA_LOADER_ID and FIRST_TIME_CRUNCH_LOADER_ID. The stats loader
        // is rebuilt for the shown month, and on later starts the forced first-crunch load returns
        // its cached result.
        getLoaderManager().restartLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this).forceLoad();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
      
        View v = inflater.inflate(R.layout.stats_montly2_fragment, container, false);
        title = (TextView) v.findViewById(R.id.tw_stats_title);
        mContent=(ListView) v.findViewById(R.id.content);
        
        viewBack=v.findViewById(R.id.crunch_back);
        viewBack.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Stepping the calendar and then restarting loader 0 makes onCreateLoader build a
                // range for the new month. The button state is updated first, so a button that
                // would pass a limit is hidden.
                calendar.add(Calendar.MONTH, -1);
                title.setText(df.format(calendar.getTime()));
                checkButtonsState();
                getLoaderManager().restartLoader(0, null, MonthlyStatsFragment.this);
            }
        });
        viewForward=v.findViewById(R.id.crunch_forward);
        viewForward.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                calendar.add(Calendar.MONTH, 1);
                 title.setText(df.format(calendar.getTime()));
                checkButtonsState();
                getLoaderManager().restartLoader(0, null, MonthlyStatsFragment.this);
            }
        });
        title.setText(df.format(calendar.getTime()));
        viewForward.setVisibility(View.INVISIBLE);
        
        // The cast expects the container to produce FrameLayout params. The top margin keeps the
        // page below the host's control panel.
        FrameLayout.LayoutParams lp=( FrameLayout.LayoutParams) v.getLayoutParams();
        lp.topMargin=homeActivity.getControllPanelHeight();
        v.setLayoutParams(lp);
        
        View footer=new View(getActivity());
        AbsListView.LayoutParams lpfooter=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, homeActivity.getBottomPannelHeight());
        footer.setLayoutParams(lpfooter);
        mContent.addFooterView(footer);
        
        // checkButtonsState runs while instalationMonth is still 0, which would show back. The
        // button is hidden again until the first-crunch result arrives and the state is checked
        // again.
        checkButtonsState();
        viewBack.setVisibility(View.INVISIBLE);
        return v;
    }   
    
    private void checkButtonsState() {
        int month = calendar.get(Calendar.MONTH)+((calendar.get(Calendar.YEAR))*12);
        // Forward is hidden at or after the current month, and back at or before the first-crunch
        // month. When the two are equal, neither button shows.
        if(month>=currentMonth){
            viewForward.setVisibility(View.INVISIBLE);
        }else{
            viewForward .setVisibility(View.VISIBLE);
        }
        if(month<=instalationMonth){
            viewBack.setVisibility(View.INVISIBLE);
        }else{
            viewBack.setVisibility(View.VISIBLE);
        }
    }

    private void updateContent(Bundle bundle) {        
        long originalPhotosSize = bundle.getLong("PHOTO_ORIGINAL_SIZE");
        long originalVideosSize = bundle.getLong("VIDEO_ORIGINAL_SIZE");

        long vacatedPhotosSize = bundle.getLong("PHOTO_VOCATED_SIZE");
        long vacatedVideosSize = bundle.getLong("VIDEO_VOCATED_SIZE");
        // The counts are read with -1 defaults, so a Bundle without a photo count leaves out the
        // photo card.
        int crunchedPhotoCount = bundle.getInt("PHOTO_COUNT",-1);
        int crunchedVideoCount = bundle.getInt("VIDEO_COUNT",-1);
        
        long origianlTotal = originalPhotosSize+originalVideosSize;
        long crunchedPhotosSize = originalPhotosSize-vacatedPhotosSize;
        long crunchedVieoSize = originalVideosSize-vacatedVideosSize;
        
        ArrayList<CrunchStatsAdapter.StatsData> dataArrayList=new ArrayList<CrunchStatsAdapter.StatsData>();
        CrunchStatsAdapter.StatsData total = new CrunchStatsAdapter.StatsData(origianlTotal, crunchedPhotosSize+crunchedVieoSize, getResources().getColor(R.color.main_gold), false, getString(R.string.stats_used));
        dataArrayList.add(total);
        
        if(crunchedPhotoCount>0){
            CrunchStatsAdapter.StatsData  photos = new CrunchStatsAdapter.StatsData(originalPhotosSize, crunchedPhotosSize, getResources().getColor(R.color.stats_circle_aqua), true, getString(R.string.stats_photos));
            dataArrayList.add(photos);
        }
        if(crunchedVieoSize>0){
            CrunchStatsAdapter.StatsData videos = new CrunchStatsAdapter.StatsData(originalVideosSize, crunchedVieoSize, getResources().getColor(R.color.stats_circle_pink), false, getString(R.string.stats_videos));
            dataArrayList.add(videos);
        }
        
        CrunchStatsAdapter.StatsData[] data = dataArrayList.toArray(new CrunchStatsAdapter.StatsData[0]);
        
         // The monthly flag makes the share action report MONTHLY_ALL.
         CrunchStatsAdapter adapter = new CrunchStatsAdapter(data,LayoutInflater.from(getActivity()), getActivity(),crunchedPhotoCount,crunchedVideoCount,true);       
         mContent.setAdapter(adapter);
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        AsyncTaskLoader loader=null;
        if(id==STATS_DATA_LOADER_ID){
            // A clone is moved so the shown month stays put. The start is the 1st of the shown
            // month and the end is the 1st of the next.
            Calendar nextCalendar = (Calendar)calendar.clone();
            long startTime=nextCalendar.getTimeInMillis();
            
            nextCalendar.add(Calendar.MONTH, 1);
            long endTime=nextCalendar.getTimeInMillis();            
            
            GalleryApp app=(GalleryApp) getActivity().getApplication();
            loader=new StatsDataLoader(getActivity(), app.getIceManager(), startTime, endTime);
        }else if(id==FIRST_TIME_CRUNCH_LOADER_ID){
            loader = new FirstCrunchActivityLoader(getActivity());
        }
        return loader;
    }    
    
    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
       if(loader.getId()==STATS_DATA_LOADER_ID){
           updateContent(data);
       }else{
           long firstTimeCrunchActivity = data.getLong(FirstCrunchActivityLoader.TIME_OF_FIRST_OPTIMIZATION_DATA);
           // When no crunch is recorded, the time counts as now. The first month is then the
           // current month, so back stays hidden.
           if(firstTimeCrunchActivity==0){
               firstTimeCrunchActivity=System.currentTimeMillis();
           }
           Calendar cal = Calendar.getInstance();
           cal.setTimeInMillis(firstTimeCrunchActivity);
           instalationMonth=  cal.get(Calendar.MONTH)+(cal.get(Calendar.YEAR))*12;
           checkButtonsState();
       }
    }

    @Override
    public void onLoaderReset(Loader<Bundle> loader) {
        
    }
}
