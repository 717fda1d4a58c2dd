/*
 * Loads the current user's Facebook friends page by page through the Graph API and feeds them,
 * filtered by a search text, to a LoadingListener. Each fetch runs the first friends request,
 * re-runs the stored next-page request, or replays the cached list without network once the last
 * page has arrived. Every page is appended to mAllData, and the whole accumulated list, not just
 * the new page, is filtered and posted to the main thread. Changing the search text only marks the
 * data dirty, and filtering happens on the next delivery.
 */
package com.bratero.crunch.crunchuploadclients;

import android.text.TextUtils;

import com.android.gallery3d.util.MainThreadHandler;
import com.android.gallery3d.util.ThreadPool;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.mvp.SearchQueryPresentersModule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFriednsInteractor extends AbstractInteractor<FacebookCommonGraphObject> implements SearchQueryPresentersModule.SearchQueryListener {
    private static Logger logger = Logger.getLogger(GetFriednsInteractor.class);

    /**
     * Holds the request for the page after the last one received. It is null before the first
     * response and after the final page.
     */
    private GraphRequest mNextRequest;
    /**
     * Starts true, so callers see more to load before anything has been fetched.
     */
    private boolean mHasNext = true;
    private List<FacebookCommonGraphObject> mAllData = new ArrayList<>();
    /**
     * Becomes true once a page arrives with no next page, and from then on fetches are served from
     * mAllData.
     */
    private boolean mWasDataLoaded = false;
    /**
     * Read once when the interactor is created, so a later login change does not reach this
     * instance.
     */
    private AccessToken mAccessToken = AccessToken.getCurrentAccessToken();
    private String searchQuery;

    public GetFriednsInteractor(ThreadPool threadPool, MainThreadHandler mainThreadHandler, GalleryApp galleryApp) {
        super(threadPool, mainThreadHandler, galleryApp);
    }

    public GetFriednsInteractor(GalleryApp galleryApp) {
        this(galleryApp.getThreadPool(), new MainThreadHandler(), galleryApp);
    }

    @Override
    public void setSearchQuery(String filter) {
        this.searchQuery = filter;
        dirtyRequest();
    }

    @Override
    public boolean hasNext() {
        return mHasNext;
    }

    @Override
    public void fetchDataInternal(final LoadingListener<FacebookCommonGraphObject> listener, final JobContext jobContext) {
        // The cached branch calls the listener synchronously on the calling thread and always
        // reports it as not cancelled. The network branches answer later through the main thread
        // handler.
        if (!mWasDataLoaded) {
            if (mNextRequest != null) {
                // The stored paging request is reused with a fresh callback, so its result goes to
                // this fetch's listener and job.
                mNextRequest.setCallback(new MyGraphJSONArrayCallback(false, jobContext, listener, getMainThreadHandler()));
                mNextRequest.executeAsync();
            } else {
                GraphRequest.newMyFriendsRequest(mAccessToken, new MyGraphJSONArrayCallback(true, jobContext, listener, getMainThreadHandler())).executeAsync();
            }
        } else {
            notifySuccessIfNeeded(searchQuery, listener, mAllData, true, mHasNext, false);
        }
    }

    private void dirtyRequest() {
        notifyDataIsDirty();
    }

    private class MyGraphJSONArrayCallback implements GraphRequest.Callback, GraphRequest.GraphJSONArrayCallback {
        private final LoadingListener<FacebookCommonGraphObject> mListener;
        private final MainThreadHandler mMainThreadHandler;
        private final boolean mIsFirstPage;
        private final JobContext mJobContext;

        public MyGraphJSONArrayCallback(boolean isFirstPage, final JobContext jobContext, LoadingListener<FacebookCommonGraphObject> listener, MainThreadHandler mainThreadHandler) {
            mListener = listener;
            mMainThreadHandler = mainThreadHandler;
            mIsFirstPage = isFirstPage;
            mJobContext = jobContext;
        }

        @Override
        public void onCompleted(JSONArray objects, GraphResponse response) {
            FacebookRequestError error = response.getError();
            if (error != null) {
                notifyError(error);
            } else {
                // Paging state advances only on a successful response, so the next fetch asks
                // again for a page that failed.
                mNextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                mHasNext = mNextRequest != null;
                mWasDataLoaded = !mHasNext;
                List<FacebookCommonGraphObject> data = fromJson(objects);
                mAllData.addAll(data);
                notifySuccess(mAllData, mHasNext);
            }
        }

        private List<FacebookCommonGraphObject> fromJson(JSONArray objects) {
            // A null array gives an empty list. Entries that are not objects are skipped, and so
            // are entries that lack an id, with a warning.
            ArrayList<FacebookCommonGraphObject> result = new ArrayList<>(objects != null ? objects.length() : 0);
            if (objects != null) {
                int n = objects.length();
                for (int i = 0; i < n; i++) {
                    JSONObject obj = objects.optJSONObject(i);
                    if (obj != null) {
                        try {
                            result.add(FacebookCommonGraphObject.FriendsParseHellpe.from(obj));
                        } catch (JSONException ex) {
                            logger.warn("fromJson error " + ex);
                        }
                    }
                }
            }
            return result;
        }

        private void notifyError(final FacebookRequestError error) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The cancel flag is read when the posted task runs, not when the response
                    // arrived.
                    notifyErrorIfNeeded(mListener, new LoadingException(error.getErrorMessage()), mJobContext.isCanceled());
                }
            });
        }

        private void notifySuccess(final List<FacebookCommonGraphObject> data, final boolean mHasNext) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // searchQuery is read when this task runs, so a query set between the response
                    // and the post is already applied.
                    notifySuccessIfNeeded(searchQuery, mListener, data, true, mHasNext, mJobContext.isCanceled());
                }
            });
        }

        @Override
        public void onCompleted(GraphResponse response) {
            // The page comes from the body's data array. Without a JSON body the array is null,
            // and a successful page adds nothing.
            JSONObject result = response.getJSONObject();
            onCompleted(result != null ? result.optJSONArray("data") : null, response);
        }
    }

    private static void notifyErrorIfNeeded(LoadingListener<?> callback, LoadingException ex, boolean isCancelled) {
        if (callback != null) {
            callback.onError(ex, isCancelled);
        }
    }

    /**
     * Matching is a case-insensitive substring test on the name, so with filter an, Ann and Dan
     * pass and Bob does not. An empty or null filter passes every item, while items with a null
     * name are dropped under any non-empty filter. The listener always gets a new list, never
     * mAllData itself.
     */
    private static void notifySuccessIfNeeded(String filter, LoadingListener<FacebookCommonGraphObject> callback, List<FacebookCommonGraphObject> data, boolean isFirstPage, boolean mHasNext, boolean isCancelled) {
        if (callback != null) {
            ArrayList<FacebookCommonGraphObject> result = new ArrayList<>();
            for (FacebookCommonGraphObject dataItem : data) {
                if (TextUtils.isEmpty(filter) ||
                        (dataItem.LocationName != null && dataItem.LocationName.toLowerCase().contains(filter.toLowerCase()))) {
                    result.add(dataItem);
                }
            }
            callback.onLoaded(result, isFirstPage, mHasNext, isCancelled);
        }
    }
}
