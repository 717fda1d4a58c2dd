/*
 * AsyncTaskLoader that fetches the photosets of the FlickrSession user through the flickrj
 * photosets interface on a background thread. A fetched list is kept in the loader. Null is
 * returned when the session is not authorized, the response is null or the call throws, and
 * CSFlickrAlbumPicker treats null as a failure.
 */
package com.bratero.crunch.crunchshare.flickr;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.photosets.Photoset;
import com.googlecode.flickrjandroid.photosets.Photosets;
import com.bratero.crunch.crunchuploadclients.flickr.FlickrSession;

import java.util.Collection;

import org.apache.log4j.Logger;

public class FlickrGallaryLoader extends AsyncTaskLoader<Collection<Photoset>> {

    private Collection<Photoset> mPhotoSetColection;
    static Logger logger = Logger.getLogger("FlickrGallaryLoader");

    public FlickrGallaryLoader(Context context) {
        super(context);
    }

    @Override
    public Collection<Photoset> loadInBackground() {
        // A repeated forced load reuses the kept list instead of calling Flickr again.
        if(mPhotoSetColection != null) {
            return mPhotoSetColection;
        }
        try {
            logger.debug("loadInBackground: start loading albums");
            FlickrSession session = FlickrSession.getActiveSession();
            if(!session.isAuthorized()) {
               return null;
            }
            Flickr flickr = session.getAuthorizedFlickr();
            String user_id = session.getUser().getId();
            Photosets photoset = flickr.getPhotosetsInterface().getList(user_id);
            if (photoset != null) {
                mPhotoSetColection = photoset.getPhotosets();
            }
        } catch (Exception e) {
            mPhotoSetColection = null;
            logger.error("albumLoading: Error " + e.getMessage());
        }
        return mPhotoSetColection;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
    }
}
