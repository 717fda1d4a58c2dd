/*
 * Base for share clients that post a media file through one of several PostClient implementations
 * supplied by a subclass, and back files up through a native BackupCliect. share checks its
 * inputs, picks a client and hands it the bundle, path, callback and video flag, and the chosen
 * client reports through the ShareCallback. AbstractProxyClient gives post clients a shared way to
 * turn a JSON server reply into onSuccess or onFailure.
 */
package com.bratero.crunch.crunchuploadclients;

import android.content.Context;
import android.os.Bundle;

import com.bratero.crunch.app.ImgUtils;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.icemanagement.IceFile;

import java.io.File;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractShareClient implements CrunchShareClient {
    private static Logger logger = Logger.getLogger(AbstractShareClient.class.getSimpleName());

    protected final Context mContext;
    private final PostClient mNativeClient;
    private final PostClient mProxyClient;
    private final PostClient mStatsClient;

    private CrunchConfiguration mConfiguration;

    public static final String SEND_RESIZED_IAMGE = "sendresizedImage";
    public static final String STATS_SHARE = "stats_share";
    protected static final String NEW_KEYS = "new_keys";

    public static final long NO_FILE_SIZE = 0L;

    /**
     * The three abstract getters are called from this constructor, so a subclass's implementations
     * run before that subclass's own fields are initialized. getCustomStatsClient may return null,
     * and share then never chooses it.
     */
    public AbstractShareClient(Context context) {
        mContext = context;
        mNativeClient = getNativeClient();
        mProxyClient = getProxyClient();
        mStatsClient = getCustomStatsClient();

        mConfiguration = CrunchConfiguration.from(context);
    }

    @Override
    public boolean isAuthorized() {
        return false;
    }

    @Override
    public void share(Bundle bundle, IceFile iceFile, ShareCallback callback) {
        // A null bundle or file is only logged and the callback is not called, so the caller gets
        // no answer.
        if(bundle == null){
            logger.warn("share: bundle is null");
            return;
        }

        if(iceFile == null){
            logger.warn("share: IceFile is null");
            return;
        }

        String originalFilePath = iceFile.getOriginalFilepath();
        String ijpPath = iceFile.getLightFilepath();
        String icePath = iceFile.getAggressiveFilepath();

        long originalSize = iceFile.getOriginalFileSize();
        long iceSize = (ijpPath != null) ? (new File(ijpPath)).length() : 0;
        long iceJp2Size = (icePath != null) ? (new File(icePath)).length() : 0;

        String postFilepath;
        PostClient postClient;

        postClient = mNativeClient;
        postFilepath = originalFilePath;

        final boolean isVideo = iceFile.isVideo();

        // Clients are chosen in priority order. The stats client wins when the bundle's
        // STATS_SHARE flag is true and one exists. Otherwise the proxy client is used when
        // ImgUtils.isJp2 accepts the original path, and the native client in all remaining cases,
        // so a plain photo without the flag goes native. The posted path is the original file path
        // in every branch.
        if(bundle.getBoolean(STATS_SHARE, false) && mStatsClient != null){
            postClient = mStatsClient;
        }
        else if(ImgUtils.isJp2(originalFilePath)){ // send in case of need only
            postClient = mProxyClient;
        }
        else {
            mConfiguration.getCrunchState();
            logger.debug("share: file "+iceFile+"crunch OFF"  );
        }
        String messge = "share: postFile = "+postFilepath+" postClient = "+ postClient;
        logger.debug(messge);
        postClient.postImageToWall(bundle, postFilepath, callback, isVideo);
    }

    @Override
    public ErrorType backup(String filepath) {
        // Backup always goes through the native backup client, and its result is returned
        // unchanged.
        BackupCliect postClient = getNativeBackupClient();
        logger.debug("backup: " + filepath + " to " + postClient);
        return postClient.backup(filepath);
    }

    public abstract PostClient getNativeClient();

    public abstract BackupCliect getNativeBackupClient();

    public abstract PostClient getProxyClient();

    public abstract BackupCliect getProxyBackupClient();

    public abstract PostClient getCustomStatsClient();

    public interface PostClient {
        public void postImageToWall(Bundle bundle, String filepath, ShareCallback callback, boolean isVideo);
    }

    public interface BackupCliect {
        ErrorType backup(String filepath);
    }

    public static abstract class AbstractProxyClient implements PostClient {

        private static String SUCCESS = "success";
        private static String ERROR_MESSAGE = "error_message";
        private static String ERROR = "error";

        /**
         * tsLong is the upload start time in milliseconds and is used only to log the elapsed
         * time, while imgSize is passed unchanged to onSuccess. Success needs a JSON object whose
         * success field is true, and a false value, a missing field or unparsable text all count
         * as failure. Failures are told apart by searching the raw text, so a reply containing
         * Rate limit exceeded becomes LIMIT_OVER_EXTENDED even when it is not valid JSON, and
         * anything else becomes SOME_ERROR_RESPONSE.
         */
        protected void processServerResponse(ShareCallback callback, String result, long tsLong, long imgSize) {
            boolean success = false;
            try {
                JSONObject obj = new JSONObject(result);
                success = obj.getBoolean(SUCCESS);
                if (!success) {
                    JSONObject error = obj.getJSONObject(ERROR);
                    String message = error.getString(ERROR_MESSAGE);
                    logger.warn("posting error " + message);
                }
            } catch (JSONException e) {
                logger.warn("can't parse json result" + e.getMessage());
            }
            if (!success) {
                logger.debug("file not send " + result);
                if (result.contains("Rate limit exceeded")) {
                    callback.onFailure(ErrorType.LIMIT_OVER_EXTENDED);
                } else {
                    callback.onFailure(ErrorType.SOME_ERROR_RESPONSE);
                }
            } else {
                Long tsLongEnd = System.currentTimeMillis();
                Long totalTime = tsLongEnd - tsLong;
                String totalTimeUploading = totalTime.toString();
                logger.debug("postTowall ok: Total time spent uploading: " + totalTimeUploading);
                if (callback != null) {
                    callback.onSuccess(imgSize);
                }
            }
        }
    }
}
