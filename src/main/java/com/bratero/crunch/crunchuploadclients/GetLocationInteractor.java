/*
 * Loads places from the Facebook Graph API one page at a time for the location picker. Setting a
 * location, coordinates or query calls dirtyRequest, which resets paging and tells the base class
 * the data is dirty. fetchDataInternal then runs either a first places-search request or the
 * stored next-page request. An inner callback records the next-page request, parses the JSON array
 * into FacebookCommonGraphObject items, and posts the result or error to the listener on the main
 * thread. A generation number captured by each callback stops a late response to an older search
 * from overwriting the current paging state.
 */
package com.bratero.crunch.crunchuploadclients;

import android.location.Location;
import android.text.TextUtils;

import com.android.gallery3d.util.MainThreadHandler;
import com.android.gallery3d.util.ThreadPool;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.mvp.LocationPresenterModule;
import com.bratero.crunch.crunch.mvp.SearchQueryPresentersModule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLocationInteractor extends AbstractInteractor<FacebookCommonGraphObject> implements LocationPresenterModule.LocationChangedListener, SearchQueryPresentersModule.SearchQueryListener {

    private static Logger logger = Logger.getLogger(GetLocationInteractor.class);

    /**
     * Starts true so that the first fetch is allowed. A callback writes this field and
     * mNextRequest only when its captured generation still equals mRequestGeneration.
     */
    private boolean mHasNext = true;
    private GraphRequest mNextRequest;
    /**
     * Bumped on every reset so responses to older searches leave paging alone.
     */
    private int mRequestGeneration;

    private Location mLocation;
    private String searchQuery;
    private boolean mIsLocationProviderEnabled;



    public static class NoSearchParams extends LoadingException {

        public NoSearchParams() {
            super("Either location or searchText must be specified.");
        }
    }

    /**
     * Radius in meters and page size for the first places-search request; the fields below start
     * from these values.
     */
    private final int DEFAULT_RADIUS_IN_METERS = 2000;
    private final int DEFAULT_RESULTS_LIMIT = 100;

    private int mRadiusInMeters = DEFAULT_RADIUS_IN_METERS;
    private int mResultLimit = DEFAULT_RESULTS_LIMIT;
    private AccessToken mAccessToken;

    public GetLocationInteractor(ThreadPool mThreadPool, MainThreadHandler mainThreadHandler, GalleryApp galleryApp) {
        super(mThreadPool, mainThreadHandler, galleryApp);

        // The token is read once, when the interactor is built. Requests from this instance keep
        // using it even if the current token changes later.
        mAccessToken = AccessToken.getCurrentAccessToken();
    }

    public GetLocationInteractor(GalleryApp app) {
        this(app.getThreadPool(), new MainThreadHandler(), app);
    }

    @Override
    public void setSearchQuery(String query) {
        this.searchQuery = query;
        dirtyRequest();
    }

    public void setLatLon(double lat, double lon) {
        // "custom" is only the provider name of this synthetic Location; only latitude and
        // longitude are set on it.
        mLocation = new Location("custom");
        mLocation.setLatitude(lat);
        mLocation.setLongitude(lon);
        dirtyRequest();
    }

    public void setLocation(Location location) {
        // Copying the Location means later changes to the caller's object don't alter the search.
        // Passing null clears the location and leaves a text-only search.
        this.mLocation = location != null ? new Location(location) : null;
        dirtyRequest();
    }

    @Override
    public boolean hasNext() {
        return mHasNext;
    }

    @Override
    public void fetchDataInternal(LoadingListener<FacebookCommonGraphObject> listener, JobContext jc) {
        // With no location and a null or empty query, the listener gets NoSearchParams, marked not
        // canceled, and no request is sent.
        if (mLocation == null && TextUtils.isEmpty(searchQuery)) {
            notifyErrorIfNeeded(listener, new NoSearchParams(), false);
        } else if (mNextRequest != null) {
                mNextRequest.setCallback(new MyGraphJSONArrayCallback(false, jc, listener, getMainThreadHandler()));
                mNextRequest.executeAsync();
            } else {
                // First page. mLocation may be null here when only a query is set.
                GraphRequest.newPlacesSearchRequest(mAccessToken, mLocation, mRadiusInMeters, mResultLimit, searchQuery, new MyGraphJSONArrayCallback(
                        true, jc, listener, getMainThreadHandler())).executeAsync();
            }
    }

    /**
     * Resets paging so that the next fetch starts again from the first page. Bumping the
     * generation leaves in-flight callbacks unable to touch paging. For example, a callback made
     * at generation 3 that completes after a reset to 4 still delivers its data to its own
     * listener, but leaves mNextRequest and mHasNext alone.
     */
    private void dirtyRequest() {
        mHasNext = true;
        mNextRequest = null;
        mRequestGeneration++;
        notifyDataIsDirty();
    }

    /**
     * A null listener is skipped quietly.
     */
    private static void notifyErrorIfNeeded(LoadingListener<?> callback, LoadingException ex, boolean isCanceled) {
        if (callback != null) {
            callback.onError(ex, isCanceled);
        }
    }

    private static void notifySuccessIfNeeded(LoadingListener<FacebookCommonGraphObject> callback, List<FacebookCommonGraphObject> data, boolean isFirstPage,
                                              boolean mHasNext, boolean isCanceled) {
        if (callback != null) {
            callback.onLoaded(data, isFirstPage, mHasNext, isCanceled);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        setLocation(location);
    }

    /**
     * Handles both kinds of Graph callback. The untyped onCompleted pulls the "data" array out of
     * the response and hands it to the array overload.
     */
    private class MyGraphJSONArrayCallback implements GraphRequest.Callback, GraphRequest.GraphJSONArrayCallback {

        private final MainThreadHandler mMainThreadHandler;
        private final LoadingListener<FacebookCommonGraphObject> mListener;
        private final JobContext mJobContext;
        private final boolean mIsFirstPage;
        /**
         * Captured when fetchDataInternal creates the callback, so it names the search this
         * request belongs to.
         */
        private final int mGeneration = mRequestGeneration;

        public MyGraphJSONArrayCallback(boolean isFirstPage, JobContext jc, LoadingListener<FacebookCommonGraphObject> listener, MainThreadHandler mainThreadHandler) {
            mListener = listener;
            mMainThreadHandler = mainThreadHandler;
            mIsFirstPage = isFirstPage;
            mJobContext = jc;
        }

        @Override
        public void onCompleted(JSONArray objects, GraphResponse response) {
            // Paging state is updated before the error check, so it also changes on a failed
            // response, unless paging was reset since this request was made.
            GraphRequest next = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
            if (mGeneration == mRequestGeneration) {
                mNextRequest = next;
                // No next-page request means the last page has arrived, so hasNext turns false.
                mHasNext = next != null;
            }
            FacebookRequestError error = response.getError();
            if (error != null) {
                notifyError(error);
            } else {
                List<FacebookCommonGraphObject> data = fromJson(objects);
                // The listener's hasNext comes from this response alone, whatever the generation.
                notifySuccess(data, next != null);
            }
        }

        /**
         * A null array gives an empty list. Entries that are not JSON objects are skipped, and
         * entries that fail to parse are logged and dropped. For example, an array of 3 with one
         * bad entry yields 2 items.
         */
        private List<FacebookCommonGraphObject> fromJson(JSONArray objects) {
            ArrayList<FacebookCommonGraphObject> result = new ArrayList<FacebookCommonGraphObject>(objects != null ? objects.length()
                    : 0);
            if (objects != null) {
                int n = objects.length();
                for (int i = 0; i < n; i++) {
                    JSONObject obj = objects.optJSONObject(i);
                    if (obj != null) {
                        try {
                            result.add(FacebookCommonGraphObject.LocationParseHellper.from(obj));
                        } catch (JSONException e) {
                            logger.warn("fromJson error " + e);
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Posting to the main thread moves listener calls off the network callback. Cancellation
         * is read when the Runnable runs, not when the response arrived.
         */
        private void notifyError(final FacebookRequestError error) {
            mMainThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    notifyErrorIfNeeded(mListener, new LoadingException(error.getErrorMessage()), mJobContext.isCanceled());
                }
            });
        }

        private void notifySuccess(final List<FacebookCommonGraphObject> data, final boolean hasNext) {
            mMainThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    notifySuccessIfNeeded(mListener, data, mIsFirstPage, hasNext, mJobContext.isCanceled());
                }
            });
        }

        @Override
        public void onCompleted(GraphResponse response) {
            // getJSONObject can return null, for example on an error. The array is then null and
            // fromJson returns an empty list.
            JSONObject result = response.getJSONObject();
            onCompleted(result != null ? result.optJSONArray("data") : null, response);
        }
    }

    @Override
    public void onLocationProviderStatusChanged(boolean isEnabled) {
        // Only stored here; it is read back through isLocationProviderEnabled.
        mIsLocationProviderEnabled = isEnabled;
    }

    public boolean isLocationProviderEnabled() {
        return mIsLocationProviderEnabled;
    }

}
