/*
 * Routes share and backup requests to one client per service, built eagerly and kept in a map
 * keyed by ShareService. post wraps the caller's callback so a null callback is logged rather than
 * dereferenced, and logs when a service has no client; backup throws instead. Per-service user
 * names and connected flags live in two private SharedPreferences files keyed by each service's
 * display name. isBackupServicesEnabled combines the backup-capable list with those stored flags,
 * not with the clients' own authorization state.
 */
package com.bratero.crunch.crunchuploadclients;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bratero.crunch.crunchuploadclients.facebook.FacebookShareClient;
import com.bratero.crunch.crunchuploadclients.flickr.FlickrShareClient;
import com.bratero.crunch.crunchuploadclients.twitter.TwitterShareClient;
import com.bratero.crunch.icemanagement.IceFile;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ShareClientManager {
	
	public static final String BACKUP_FOLDER_NAME = "Crunch Originals";
	
    static Logger logger  = Logger.getLogger("ShareClientManager");    

    public static interface ShareCallback {
    	void onSuccess(long sendFileSize);
    	void onFailure(CrunchShareClient.ErrorType errorType);
    }

    private final Context mContext;
    
    /**
     * Two separate preference files: this one holds connected flags, the next holds user names.
     */
    private static final String PREFERENCE_NAME = "shareCilentManager";
    private static final String PREFERENCE_USER_NAME = "shareCilentManagerUserName";


    /**
     * Display names double as preference keys, so renaming one leaves its stored values under the
     * old key.
     */
    public enum ShareService {

        FACEBOOK("Facebook"),
        TWITTER("Twitter"),
        FLICKR("Flickr");

        private final String mName;

        private ShareService(String text) {
            mName = text;
        }

        @Override
        public String toString() {
            return mName;
        }

        /**
         * Case-insensitive match on the display name, so "twitter" gives TWITTER; null or unknown
         * text throws IllegalArgumentException.
         */
        public static ShareService fromString(String text) {
            if (text != null) {
                for (ShareService o : ShareService.values()) {
                    if (text.equalsIgnoreCase(o.mName)) {
                        return o;
                    }
                }
            }
            throw new IllegalArgumentException("no enum with text " + text);
        }
    }

    private final Map<ShareService, CrunchShareClient> mShareClients = new HashMap<ShareService, CrunchShareClient>();

    /**
     * Every enum constant gets a client, so any non-null service finds one.
     */
    public ShareClientManager(Context context) {
        mContext = context;
        mShareClients.put(ShareService.FACEBOOK, new FacebookShareClient(mContext));
        mShareClients.put(ShareService.TWITTER, new TwitterShareClient(mContext));
        mShareClients.put(ShareService.FLICKR, new FlickrShareClient(mContext));
    }

    public void post(ShareService service, Bundle text, final IceFile iceFile,
                     final ShareCallback callback) {

        // With no client the caller's callback is never invoked, only a warning is logged.
        CrunchShareClient shareClient = mShareClients.get(service);
        if (shareClient != null) {

	            shareClient.share(text, iceFile, new CrunchShareClient.ShareCallback() {

	            @Override
	            public void onSuccess(long sendFileSize) {
	               if (callback!=null) {
	            	   callback.onSuccess(sendFileSize);
	               } else {
	            	   logger.warn("onSuccess: calback in null");
	               }
	            }
	
	            @Override
	            public void onFailure(CrunchShareClient.ErrorType erroType) {
		              if (callback!=null) {
		            	  callback.onFailure(erroType);
		              } else {
		            	  logger .warn("onFail: callback in null");
		              }
	            }
            });
	            
        } else {
            logger .warn("post: ShareClient is not defined for service " + service);
        }
    }
    
    public CrunchShareClient.ErrorType backup(ShareService service, String fileName) {
    	CrunchShareClient shareClient = mShareClients.get(service);
    	if (shareClient == null) {
    		throw new UnsupportedOperationException("unknown service " + service);
    	}
    	// The client's error type is returned unchanged.
    	return shareClient.backup(fileName);
    }
 
    public boolean isAuthorized(ShareService service) {
    	// The service must be non-null, since the looked-up client is called directly.
    	CrunchShareClient shareClient = mShareClients.get(service);
    	return shareClient.isAuthorized();
    }
    
	/**
	 * Only Flickr counts as a backup service.
	 */
	private static final ShareService[] BACKUP_SUPERTED_CLIENTS = {ShareService.FLICKR};
    
	public boolean isBackupService(ShareService service) {
		for (ShareService s: BACKUP_SUPERTED_CLIENTS) {
			if (s.equals(service)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True as soon as any backup-capable service is marked connected in preferences.
	 */
	public boolean isBackupServicesEnabled() {
		for (ShareService service: BACKUP_SUPERTED_CLIENTS) {
			if (isConnected(service)) {
				return true;
			}
		}
		return false;
	}

    
    public void setUserName(ShareService service, String userName) {
    	SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_USER_NAME, Context.MODE_PRIVATE);
    	// commit writes synchronously before returning.
    	sp.edit().putString(service.toString(), userName).commit();
    }
    
    public String getUserName(ShareService service) {
    	SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_USER_NAME, Context.MODE_PRIVATE);
    	// An unset name reads as the empty string.
    	return sp.getString(service.toString(), "");
    }

    
    public void setConnected(ShareService service, boolean isConnected) {
    	SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    	sp.edit().putBoolean(service.toString(), isConnected).commit();
    }
    
    public boolean isConnected(ShareService service) {
    	SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    	// An unset flag reads as false.
    	return sp.getBoolean(service.toString(), false);
    }
}
