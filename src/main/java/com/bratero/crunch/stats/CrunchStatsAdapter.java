/*
 * Binds an array of StatsData entries to list rows for the savings screens. The entry at position
 * 0 becomes a summary card: a title built from the photo and video counts, the saved bytes, a
 * clamped percent saved and a share button. Every later entry becomes a card with two circle
 * charts. Both card kinds derive saved bytes and percent from the same pair, the original size
 * (sizeLeft) and the size left after crunching (seizeRigh). The counts and the monthly flag are
 * fixed for each adapter instance.
 */
package com.bratero.crunch.stats;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.iceutil.MixpanelHelper;
import com.bratero.crunch.stats.views.CircleChartView;

public class CrunchStatsAdapter extends BaseAdapter {

    /**
     * Values for one card. Callers pass the original total as sizeLeft and the size after
     * crunching as seizeRigh, so their difference is the space saved. color and circleText style
     * the circle charts, and isPhotos picks the background and the title text.
     */
    public static class StatsData{
        private long sizeLeft;
        private long seizeRigh;
        private int color;
        private boolean isPhotos;
        private String circleText;
        public StatsData(long sizeLeft, long seizeRigh, int color, boolean isPhotos, String circleText) {
            super();
            this.sizeLeft = sizeLeft;
            this.seizeRigh = seizeRigh;
            this.color = color;
            this.isPhotos=isPhotos;
            this.circleText=circleText;
        }
        
    }
    
    private final StatsData[] data;
    private final LayoutInflater mInflater;
    private final Context mContext;
    private final int mViodeCount;
    private final int mPhotoCount;
    private final boolean mIsMonthly;
    
    public CrunchStatsAdapter(StatsData[] data, LayoutInflater inflater, Context context,int photoCount,int viodeCount,boolean isMonthly) {
        super();
        this.data = data;
        this.mInflater = inflater;
        this.mContext=context;
        
        this.mViodeCount=viodeCount;
        this.mPhotoCount=photoCount;
        
        this.mIsMonthly=isMonthly;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public StatsData getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StatsData statsData = getItem(position);
        // convertView is never reused, because both builders inflate a fresh row on each call.
        // Position 0 therefore always gets the summary layout, and a recycled row of the other
        // kind cannot appear.
        return  position==0?getFirstCardView(convertView, parent,statsData):getVideoPhotoView(convertView, parent, statsData);
    }
    
    private View getFirstCardView(View convertView, ViewGroup parent,StatsData statsData) {
        View root = mInflater.inflate(R.layout.crunch_first_stat_item, parent, false);
        TextView title = (TextView) root.findViewById(R.id.tw_items_count);
      
       // Each count picks the plural form and also fills its placeholder. The two phrases are
       // inserted into the pattern, and the result is parsed as HTML so markup in the resources is
       // rendered.
       String photoCount=mContext.getResources().getQuantityString(R.plurals.stats_photo,mPhotoCount, mPhotoCount);
        String videoCount=mContext.getResources().getQuantityString(R.plurals.stats_video,mViodeCount, mViodeCount);
        String titileHtml = mContext.getString(R.string.stats_savings_pattern,photoCount,videoCount);
        title.setText(Html.fromHtml(titileHtml));

        // Percent of the original size still used: sizeLeft 200 MB and seizeRigh 50 MB give 25.
        // With sizeLeft 0 the float division yields NaN or infinity instead of throwing.
        float progressRight=(((float)statsData.seizeRigh*100f)/(float)statsData.sizeLeft);
        
        String savedText = StatsUtils.humanReadableByteCount(statsData.sizeLeft-statsData.seizeRigh);          
        TextView statsLeft=(TextView) root.findViewById(R.id.tw_stats_summary_left);
        TextView statsRigh=(TextView) root.findViewById(R.id.tw_stats_summary_right);
        
        // The saved percent is the remainder clamped to 0..100, so 25 used gives "75% Saved".
        // Infinity becomes negative infinity here and clamps to 0. NaN passes through min and max
        // unchanged, and the int cast turns it into 0.
        float savedSpace = 100f-progressRight;
        savedSpace = Math.min(100f, savedSpace);
        savedSpace = Math.max(0f, savedSpace);
        statsLeft.setText(savedText);
        statsRigh.setText(String.format("%d%% Saved",(int) savedSpace));
        // Shares a screenshot of the shown list, taken from its drawing cache.
        root.findViewById(R.id.crunch_button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.setDrawingCacheEnabled(true);
                // A monthly adapter reports MONTHLY_ALL and a cumulative one reports SAVINGS_ALL.
                // The saved text and the current title text are passed along with the screenshot.
                StatsUtils.makeScreenshot((Activity) mContext, parent, v, mIsMonthly ? MixpanelHelper.StatsType.MONTHLY_ALL
                        : MixpanelHelper.StatsType.SAVINGS_ALL, savedText, title.getText().toString());
            }
        });
        return root;
    }

    /**
     * The left circle is always full (100) and shows the original size. The right circle shows the
     * remaining size, with progress equal to its share of the original.
     */
    private View getVideoPhotoView(View convertView, ViewGroup parent,
            StatsData statsData) {
        View root = mInflater.inflate(R.layout.crunch_stat_item, parent, false);
        
        TextView title =(TextView)root.findViewById(R.id.tw_title_total);
        
        ImageView imageView = (ImageView) root.findViewById(R.id.bg);
        if(statsData.isPhotos){
            imageView.setImageResource(R.drawable.stats_bg_2);
        }else{
            imageView.setImageResource(R.drawable.stats_bg_3);
        }
        
        CircleChartView cvLeft=(CircleChartView) root.findViewById(R.id.circleChartView_left);
        CircleChartView cvRight=(CircleChartView) root.findViewById(R.id.circleChartView_right);
        float progressLeft=100;
        
        TextView statsLeft=(TextView) root.findViewById(R.id.tw_stats_summary_left);
        TextView StateRigh=(TextView) root.findViewById(R.id.tw_stats_summary_right);
        
        // Uses the same ratio as the summary card: 80 MB left of 100 MB gives 80, so the right
        // ring is 80% full and the label reads 20%.
        float progressRight=((float)statsData.seizeRigh*100f/(float)statsData.sizeLeft);
        setupCircle(cvLeft, statsData.circleText, statsData.sizeLeft, statsData.color, progressLeft);
        setupCircle(cvRight, statsData.circleText,statsData.seizeRigh, statsData.color, progressRight);
        
        String savedText = StatsUtils.humanReadableByteCount(statsData.sizeLeft-statsData.seizeRigh);
        savedText=savedText.replace(" ", "");
        statsLeft.setText(savedText);
        float savedSpace = 100f-progressRight;
        savedSpace = Math.min(100f, savedSpace);
        savedSpace = Math.max(0f, savedSpace);
        StateRigh.setText(String.format("%d%%",(int) savedSpace));
        
        if(statsData.isPhotos){
            String text = mContext.getResources().getQuantityString(R.plurals.crunch_photos_savings,mPhotoCount,mPhotoCount);
            title.setText(Html.fromHtml(text));
        }else{
            String text = mContext.getResources().getQuantityString(R.plurals.crunch_videos_savings,mViodeCount,mViodeCount);
            title.setText(Html.fromHtml(text));
        }
        return root;
    }
    
    /**
     * The formatted size is split at spaces, with the first part as the center text and the second
     * as the bottom text. The string must therefore contain a space, or index 1 is out of range.
     */
    private void setupCircle(CircleChartView view,String header,long size,int color,float progress){
        view.setTopText(header);
        String[] circleText = StatsUtils.humanReadableByteCount(size).split(" ");
        view.setCenterText(circleText[0]);
        view.setBottomText(circleText[1]);
        view.setProgress(progress);
        view.setColors(color);
    }
    
    
}
