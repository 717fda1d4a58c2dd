/*
 * Loads the signed-in Twitter user's complete friends list in the background, using the client and
 * user id of the active TwitterSession. loadInBackground follows the cursor page by page and
 * merges the pages into one list. onStartLoading redelivers that cached list when it exists, and
 * deliverResult sorts by display name before handing it on. A Twitter error yields null.
 */
package com.bratero.crunch.crunchshare.twitter;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.bratero.crunch.crunchuploadclients.twitter.TwitterSession;

import java.util.Collections;
import java.util.Comparator;

import org.apache.log4j.Logger;

import twitter4j.PagableResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class TwitterFriendsLoader extends AsyncTaskLoader<PagableResponseList<User>> {

    Logger logger = Logger.getLogger("TwitterFriendsLoader");

    /**
     * Set while loadInBackground runs, so onStartLoading doesn't start a second load.
     */
    private boolean isLoading = false;

    /**
     * Cached result; the first page's list becomes the container that later pages are appended to.
     */
    private PagableResponseList<User> mUsers;

    private Twitter mTwitter;

    private long mUserId;

    /**
     * Cursor value passed to request the first page.
     */
    private static final long DEFAULT_CURSOR = -1;

    public TwitterFriendsLoader(Context context) {
        super(context);
        mTwitter = TwitterSession.getActiveSession().getTwitter();
        mUserId = TwitterSession.getActiveSession().getUserID();
    }

    @Override
    public PagableResponseList<User> loadInBackground() {
        isLoading = true;

        PagableResponseList<User> friends;
        long nextCursor = DEFAULT_CURSOR;

        // page through the friends list, appending each page to the first one
        try{
            // The loop always makes at least one request and stops on the page whose hasNext is
            // false.
            do {
                friends = mTwitter.getFriendsList(mUserId, nextCursor);
                if(mUsers==null){
                    mUsers = friends;
                } else {
                    mUsers.addAll(friends);
                }
                nextCursor = friends.getNextCursor();
            } while(friends.hasNext());
        } catch (TwitterException te){
            logger.error(te.getMessage());
            // Drops any pages already gathered, so the caller gets null, which the picker treats
            // as a failed connection.
            mUsers = null;
        }

        isLoading = false;

        return mUsers;
    }


    @Override
    protected void onStartLoading() {
        if(!isLoading){
            if(mUsers!=null){
                deliverResult(mUsers);
            } else {
                forceLoad();
            }
        }
    }

    @Override
    public void deliverResult(PagableResponseList<User> data) {
        if(data!=null){
            // Sorts in place on every delivery, including cached redeliveries from onStartLoading.
            Collections.sort(data, new UserNameComparator());
        }
        super.deliverResult(data);
    }

    public static class UserAdapterItem {
        String header;
        User user;
        boolean isChecked = false;

        public UserAdapterItem(User user) {
            this.user = user;
        }

        public UserAdapterItem(User user, boolean isChecked) {
            this.user = user;
            this.isChecked = isChecked;
        }
    }

    private class UserNameComparator implements Comparator<User> {
        @Override
        public int compare(User lhs, User rhs) {
            String lname = lhs.getName();
            String rname = rhs.getName();

            // Null names sort first; e.g. null, "bob", "Alice" orders as null, "Alice", "bob",
            // because String.compareTo is case-sensitive and upper-case letters come first.
            if(lname==null && rname == null){
                return 0;
            } else if (lname==null){
                return -1;
            } else if (rname==null){
                return 1;
            }
            return lname.compareTo(rname);

        }
    }
}
