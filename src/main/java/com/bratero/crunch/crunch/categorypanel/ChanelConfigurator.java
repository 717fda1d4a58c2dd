/*
 * Builds the three built-in chanels that ChanelManager registers. Photos and videos become
 * CrunchAlbumChanel instances, each with a fixed "all" stream that shows PhotoSetListFragment
 * under a base path. Statistics becomes a plain CrunchChanel with two fixed fragment streams. The
 * class also holds two shared constants: the name length limit used by CrunchStream and the
 * private folder name used by CrunchChanel for saved order and visibility.
 */
package com.bratero.crunch.crunch.categorypanel;

import android.content.Context;
import android.os.Bundle;

import com.bratero.crunch.R;
import com.bratero.crunch.crunch.listviews.PhotoSetListFragment;
import com.bratero.crunch.stats.CumulateStatsFragment;
import com.bratero.crunch.stats.MonthlyStatsFragment;

/**
 * Class for dceclare and configure default chanels.
 */
public class ChanelConfigurator {

    /**
     * CrunchStream.getName cuts longer names to this many characters, counting the trailing dots.
     */
    public static final int MAX_TEXT_FIELD_LENDTH = 20;

    static final String DATA_FOLDER_NAME = "categories";

    public static CrunchChanel photo(Context c, int chanellId) {
        CrunchStream photo = new CrunchStream(c.getString(R.string.crunch_category_all),
                getContentBundle("/local/callimages/", c.getString(R.string.empty_image_album)),
                PhotoSetListFragment.class);

        // With no default stream, the "all" stream is a regular stream keyed "<id>/default/0". The
        // value 2 is passed on to CrunchTabsLoader when the chanel loads its albums.
        return new CrunchAlbumChanel(c, chanellId, c.getString(R.string.crunch_title_photos),
                2, null, photo);
    }

    public static CrunchChanel video(Context c, int id) {
        CrunchStream video = new CrunchStream(c.getString(R.string.crunch_category_all),
                getContentBundle("/local/callvideos/", c.getString(R.string.empty_video_album)),
                PhotoSetListFragment.class);

        return new CrunchAlbumChanel(c, id, c.getString(R.string.crunch_title_videos),
                4, null, video);
    }

    public static CrunchChanel stats(Context c, int id) {
        CrunchStream cumulative = new CrunchStream(c.getString(R.string.cumulative),
                null,
                CumulateStatsFragment.class);

        CrunchStream monthly = new CrunchStream(c.getString(R.string.monthly),
                null,
                MonthlyStatsFragment.class);

        // A plain CrunchChanel reports no loader, so these two streams are its only content. The
        // null Bundle means the fragments get no arguments.
        return new CrunchChanel(c, id, c.getString(R.string.crunch_title_stat),
                null,
                cumulative, monthly);
    }

    public static int getChanelDefaultBackGround(){
        return R.drawable.crunch_header_button_background;
    }

    public static int getChanelSelectedBackGround(){
        return R.drawable.crunch_header_button_background_selected;
    }

    /**
     * The "basePath" key is the same one CrunchAlbumChanel puts on streams it builds from loaded
     * rows.
     */
    private static Bundle getContentBundle(String basePath, String emptyText) {
        Bundle b = new Bundle();
        b.putString("basePath", basePath);
        b.putString("emptyText", emptyText);
        return b;
    }
}
