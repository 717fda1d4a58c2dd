/*
 * Runs as a started, unbound Android service that takes share requests broadcast to it, turns each
 * shared URI into an IceFile and posts it through ShareClientManager to the chosen share service.
 * MyCrunchShareReceiverListener resolves each URI to a file path, creating a temporary IceFile
 * from the MIME type or file extension when the manager has none, and hands each file to
 * sharePhotoOrVideo or shareJp2 with a per-file callback. One ListCallback per request counts
 * successes and failures, drives the progress notification through ShareNotificationManager, and
 * at the end reports savings or errors. Files sent for transcoding wait in mPendingShareArgs until
 * onStartCommand receives the transcoded path back and posts them.
 */
package com.bratero.crunch.iceshare;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;

import com.android.gallery3d.data.DataManager;
import com.android.gallery3d.data.Path;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.app.ImgUtils;
import com.bratero.crunch.app.VideoUtils;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunch.optimization.OptimizationService;
import com.bratero.crunch.crunchuploadclients.CrunchShareClient;
import com.bratero.crunch.crunchuploadclients.ShareClientManager;
import com.bratero.crunch.icemanagement.IceFile;
import com.bratero.crunch.icemanagement.IceManager;
import com.bratero.crunch.iceservice.CrunchShareBroadcastReceiver;
import com.bratero.crunch.iceservice.IceActionBroadcastReceiver;
import com.bratero.crunch.iceutil.FlurryHelper;
import com.bratero.crunch.iceutil.MixpanelHelper;
import com.bratero.crunch.iceutil.UriHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BrateroGalleryService extends Service {
    static Logger logger = Logger.getLogger("BrateroGalleryService");
    private IceActionBroadcastReceiver mIceActionReceiver;
    private CrunchShareBroadcastReceiver mCrunchShareReceiver;
    private IceManager mIceManager;
    private CrunchConfiguration mConfiguration;
    private ShareClientManager mShareClient;
    private ShareNotificationManager mNotification;
    /**
     * Keyed by original file path; an entry is added before a transcode intent is sent and removed
     * when onStartCommand gets that path back, so a second request for the same path overwrites
     * the first entry's arguments.
     */
    private final Map<String,PendingShareArgs> mPendingShareArgs = new HashMap<String,PendingShareArgs>();
    private DataManager mDataManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it is reached through startService and the
        // two broadcast receivers registered in onCreate.
        return null;
    }

    @Override
    public void onCreate() {
        logger.debug("onCreate: create service");
        // The application object must be a GalleryApp or this cast throws.
        GalleryApp app = (GalleryApp) getApplication();
        mIceManager = app.getIceManager();
        // A missing IceManager aborts creation, because every share path looks files up through
        // it.
        if (mIceManager == null) throw new RuntimeException("IceManager is not defined");
        if (mIceManager == null) throw new RuntimeException("IceSessionsManager is not defined");
        mConfiguration = CrunchConfiguration.from(this);
        mShareClient = new ShareClientManager(getApplicationContext());
        // Both receivers are registered here and unregistered in onDestroy, so each one lives
        // exactly as long as the service.
        mIceActionReceiver = new IceActionBroadcastReceiver(mIceManager);
        registerReceiver(mIceActionReceiver, IceActionBroadcastReceiver.getIntentFilter());
        mCrunchShareReceiver = new CrunchShareBroadcastReceiver(new MyCrunchShareReceiverListener());
        registerReceiver(mCrunchShareReceiver, CrunchShareBroadcastReceiver.getIntentFilter());
        mNotification = new ShareNotificationManager(getApplicationContext());
        FlurryHelper.startFlurrySession(this);
        mDataManager = DataManager.from(getApplicationContext());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Clears the app's notifications when its task is removed, so progress bars for unfinished
        // uploads do not linger.
        mNotification.cancelAll();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FlurryHelper.endFlurrySession(this);
        logger.debug("onDestroy: destroy service");
        unregisterReceiver(mIceActionReceiver);
        unregisterReceiver(mCrunchShareReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            logger.debug("onStartCommand: received back intent: " + intent);
            String action = intent.getAction();
            // Only the transcode-result action is handled; any other action, or the null intent a
            // sticky restart delivers, is ignored and still returns START_STICKY.
            if ("com.bratero.crunch.crunch.JustTranscodeAction".equalsIgnoreCase(action)) {
                String filepath = intent.getStringExtra(Intent.EXTRA_STREAM);
                if (filepath == null) {
                    logger.warn("onStartCommand: filepath is NULL");
                } else {
                    IceFile iceFile = mIceManager.getIceFile(filepath);
                    if (iceFile == null) {
                        logger.warn("onStartCommand: iceFile is null for iceFile: " + iceFile);
                    } else {
                        logger.debug("onStartCommand: received back transcoded file " + iceFile);
                        // The pending entry is removed before posting, so a repeated result for
                        // the same path is logged as not pending rather than posted twice.
                        if (mPendingShareArgs.containsKey(filepath)) {
                            PendingShareArgs args = mPendingShareArgs.remove(filepath);
                            Bundle shareBundle = args.getBundle();
                            ShareClientManager.ShareService service = args.getShareService();
                            ShareClientManager.ShareCallback callback = args.getShareCallback();
                            logger.debug("onStartCommand: begin posting iceFile = " + iceFile);
                            // Posts with the bundle, service and callback captured when the file
                            // was sent for transcoding, so the original ListCallback still counts
                            // this file.
                            mShareClient.post(service, shareBundle, iceFile, callback);

                        } else {
                            logger.warn("onStartCommand: received file that is not pending for share " + iceFile);
                        }
                    }
                }
            }
        }
        return START_STICKY;
    }

    /**
     * Receives one share request and starts one upload per URI; all files of the request report to
     * a single ListCallback.
     */
    private class MyCrunchShareReceiverListener implements CrunchShareBroadcastReceiver.CrunchShareListener {
        @Override
        public void onShareBundleReceived(final Bundle args, final Uri[] uriList, final ShareClientManager.ShareService shareService, final String action) {
            if (mIceManager == null) {
                logger.warn("onEditActionReceived: IceImageManager is not defined");
            } else {
                // Sized with the full URI count, so finish runs only after every URI is settled as
                // a success or a failure; e.g. 3 URIs with one unresolvable path finish after that
                // 1 failure plus 2 callback results.
                final ListCallback listCallback = new ListCallback(uriList.length, shareService.toString(), args, action);
                for (Uri uri : uriList) {
                    String filePath = UriHelper.getRealPathFromUri(BrateroGalleryService.this, uri);
                    if (filePath != null) {
                        IceFile iceFile = mIceManager.getIceFile(filePath);
                        if (iceFile == null) {
                            logger.debug("received for Share new File = " + filePath);
                            String mimeType = getContentResolver().getType(uri);
                            logger.debug("MimeType of file is " + mimeType);
                            // file type: 0 = unknown, 1 = image, 2 = video
                            int fileType = 0;
                            // The MIME type's prefix decides first: video gives 2, image gives 1.
                            if (mimeType != null) {
                                if (mimeType.startsWith("video")) {
                                    fileType = 2;
                                } else if (mimeType.startsWith("image")) {
                                    fileType = 1;
                                }
                            }
                            // When the MIME type is missing or neither image nor video, the
                            // extension decides; the video check runs second, so a name matching
                            // both ends up as video.
                            if (fileType == 0) {
                                if (ImgUtils.isImageByExtention(filePath))
                                    fileType = 1;
                                if (VideoUtils.isVideoByExtention(filePath))
                                    fileType = 2;
                            }

                            // Only an image or a video gets a temporary IceFile; its size is read
                            // from the file on disk, which File.length reports as 0 if the file
                            // cannot be read.
                            if (fileType != 0) {
                                long fileSize = (new File(filePath)).length();
                                iceFile = mIceManager.createTemporaryIceFile(filePath, uri, fileSize, fileType);
                            } else {
                                logger.warn("File is not Video OR Image MIME TYPE");
                            }
                        }
                        if (iceFile != null) {
                            ShareClientManager.ShareCallback shareCallback = listCallback.getShareCallback(shareService, iceFile, uri);
                            // JP2 images skip sharePhotoOrVideo and are posted directly, so they
                            // never enter the transcode path.
                            if (ImgUtils.isJp2(filePath)) {
                                shareJp2(args, iceFile, shareService, shareCallback);
                            } else {
                                sharePhotoOrVideo(args, iceFile, shareService, shareCallback);
                            }
                        } else {
                            logger.warn("onShareBundleReceived: can not create ICEFILE");
                            // Failed files still count toward totalCount; before start runs,
                            // updateProgress returns early, so these counts show up only once
                            // start is called.
                            listCallback.incFailedCount();
                        }
                    } else {
                        logger.warn("onShareBundleReceived: filePath is null for URI = " + uri);
                        listCallback.incFailedCount();
                    }
                }
                // Called after every URI has been handed off, so havePhotos and haveVideos cover
                // the whole batch in the first notification; counts recorded earlier are applied
                // by start itself.
                listCallback.start();
            }
        }
    }

    /**
     * Aggregates the outcome of one share request: counters, byte totals for the savings figure,
     * failed files grouped by error type, and an album path built from the files shared
     * successfully.
     */
    private class ListCallback {
        final HashMap<CrunchShareClient.ErrorType, List<IceFile>> failedIceFiles = new HashMap<CrunchShareClient.ErrorType, List<IceFile>>();
        final int totalCount;
        final String serviceName;
        int successCount;
        int failedCount;
        /**
         * Bytes actually uploaded versus the original sizes of successful files, both summed in
         * onSuccess and compared in finish.
         */
        long sendedSize;
        long originalSize;
        boolean havePhotos = false;
        boolean haveVideos = false;
        Bundle args;
        String action;
        int notificationId;
        boolean started = false;
        /**
         * Grows to /combo/item/{a,b,...} from each successful file's DataManager path; isFirst
         * stays true until a path is appended, and finish uses it to decide whether an album link
         * exists.
         */
        private StringBuilder buildPath = new StringBuilder("/combo/item/{");
        private boolean isFirst = true;

        public ListCallback(int totalCount, String serviceName, Bundle args, String action) {
            this.totalCount = totalCount;
            this.serviceName = serviceName;
            this.args = args;
            this.action = action;
        }

        /**
         * Posts the indeterminate notification and keeps its id; until started is set,
         * updateProgress does nothing, so results that arrive during the URI loop take effect
         * here.
         */
        public void start() {
            notificationId = mNotification.start(totalCount, serviceName, havePhotos, haveVideos);
            started = true;
            if (successCount + failedCount > 0) {
                updateProgress();
            }
        }

        /**
         * Records whether the batch holds images or videos before returning the per-file callback;
         * these flags choose the photo, video or both wording in every notification.
         */
        public CSShareCallback getShareCallback(final ShareClientManager.ShareService shareService, final IceFile iceFile, final Uri uri) {
            if (!havePhotos && iceFile.getFileType() == IceFile.FileType.IMAGE)
                havePhotos = true;
            if (!haveVideos && iceFile.getFileType() == IceFile.FileType.VIDEO)
                haveVideos = true;
            return new CSShareCallback(shareService, iceFile, uri);
        }

        public void incFailedCount() {
            failedCount++;
            updateProgress();
        }

        public void updateProgress() {
            if (!started) return;
            // While results are outstanding the bar advances; once success plus failure reaches
            // totalCount, finish runs. E.g. with a total of 4 and 2 done the bar shows 2/4, and
            // the fourth result triggers finish.
            if ((successCount + failedCount) < totalCount) {
                mNotification.updateProgress(notificationId, successCount + failedCount, totalCount, serviceName, havePhotos, haveVideos);
            } else {
                finish();
            }
        }

        public void finish() {
            // A batch with any failure shows the failure notification and sends no analytics; only
            // a fully successful batch reports savings.
            if (failedCount == 0) {
                long saving = 0;
                float speedUp = 0;
                // Saving is clamped at zero when the upload grew the data, and speedUp is the size
                // ratio. E.g. 10 MB original and 2 MB sent give a saving of 8 MB and a speedUp of
                // 5.0; speedUp stays 0 when nothing was sent.
                if (originalSize - sendedSize > 0) {
                    saving = originalSize - sendedSize;
                }
                if (sendedSize > 0) {
                    speedUp = (float) originalSize / sendedSize;
                }
                String albumPath = null;
                if (!isFirst) {
                    albumPath = buildPath.append("}").toString();
                }
                mNotification.finish(notificationId, totalCount, serviceName, saving, speedUp, havePhotos, haveVideos, albumPath);
                MixpanelHelper.trackShareData(getApplicationContext(), totalCount, saving, serviceName);
                FlurryHelper.trackShareData(totalCount, saving, serviceName);
            } else {
                // failedIceFiles holds only callback failures; when every failure came from an
                // unresolved path or an IceFile that could not be created, it is empty and the
                // plain failure notification without a retry is used.
                if (failedIceFiles.isEmpty()) {
                    mNotification.failed(notificationId, serviceName, failedCount, havePhotos, haveVideos);
                } else {
                    mNotification.failed(notificationId, serviceName, failedCount, havePhotos, haveVideos, failedIceFiles, args, action);
                }
            }
        }

        /**
         * Per-file result handler that updates the enclosing ListCallback's counters, so all
         * callbacks of one request share the same totals.
         */
        class CSShareCallback implements ShareClientManager.ShareCallback {

            private final IceFile iceFile;
            private final ShareClientManager.ShareService service;
            private final Uri uri;


            private CSShareCallback(final ShareClientManager.ShareService service, final IceFile iceFile, final Uri uri) {
                this.iceFile = iceFile;
                this.service = service;
                this.uri = uri;
            }

            @Override
            public void onSuccess(long sendFileSize) {
                successCount++;
                sendedSize += sendFileSize;
                originalSize += iceFile.getOriginalFileSize();
                Uri baseUri;
                String filePath = iceFile.getOriginalFilepath();
                if (iceFile.isImage()) {
                    baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else {
                    baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                try {
                    // Looks up the MediaStore content URI for the original path, falling back to
                    // the URI that was shared, then maps it to a gallery Path for the album link.
                    Uri internalUri = UriHelper.getContentUriByPath(getApplicationContext(), filePath, baseUri);
                    if (internalUri == null) internalUri = uri;
                    Path rootAlbum = mDataManager.findPathByUri(internalUri, null);
                    if (rootAlbum != null) {
                        if (!isFirst) {
                            buildPath.append(",");
                        }
                        isFirst = false;
                        buildPath.append(rootAlbum);
                    }
                } catch (Exception ex) {
                    // A lookup failure only drops this file from the album link; the success is
                    // already counted and progress still updates.
                    logger.error("baseUri = " + baseUri + "; filePath = " + filePath, ex);
                }
                updateProgress();
            }


            @Override
            public void onFailure(CrunchShareClient.ErrorType errorType) {
                // SOME_ERROR_RESPONSE is grouped with INTERNET_PROBLEMS, so such files also get
                // the Try Again action in the failure notification.
                if (errorType == CrunchShareClient.ErrorType.SOME_ERROR_RESPONSE) {
                    errorType = CrunchShareClient.ErrorType.INTERNET_PROBLEMS;
                }
                failedCount++;
                // Files are grouped by error type; the first file of a type creates a mutable list
                // so later files of that type can be added to it.
                if (failedIceFiles.containsKey(errorType)) {
                    List<IceFile> errorList = failedIceFiles.get(errorType);
                    errorList.add(iceFile);
                } else {
                    failedIceFiles.put(errorType, new ArrayList<IceFile>(Arrays.asList(iceFile)));
                }
                updateProgress();
                logger.debug("onFailure: can't post to " + this.service + " file " + iceFile + ")");
            }
        }
    }

    /**
     * Either parks the share in mPendingShareArgs and asks OptimizationService to transcode the
     * file, or posts it at once; the transcode branch needs the crunch state enabled and
     * needTranscode true.
     */
    private void sharePhotoOrVideo(Bundle args, IceFile iceFile, ShareClientManager.ShareService shareService, ShareClientManager.ShareCallback callback) {
        boolean needTranscode = false;
        if (mConfiguration.getCrunchState() && needTranscode) {
            logger.debug("sharePhotoOrVideo: sending file for transcode: " + iceFile);
            PendingShareArgs pendingShare = new PendingShareArgs(args, shareService, callback);
            // Stored under the original path before the intent goes out, because onStartCommand
            // matches the returned EXTRA_STREAM path against this key.
            mPendingShareArgs.put(iceFile.getOriginalFilepath(), pendingShare);
            sendTranscodeIntent(iceFile.getOriginalFilepath());
        } else {
            logger.debug("sharePhotoOrVideo: file " + iceFile + " not need transcoding. Crunch=" + mConfiguration.getCrunchState());
            mShareClient.post(shareService, args, iceFile, callback);
        }
    }

    /**
     * The path travels as a string in EXTRA_STREAM, under the same action string that
     * onStartCommand checks for the reply.
     */
    private void sendTranscodeIntent(String filePath) {
        Intent serviceIntent = new Intent("com.bratero.crunch.crunch.JustTranscodeAction");
        serviceIntent.setClass(this, OptimizationService.class);
        serviceIntent.putExtra(Intent.EXTRA_STREAM, filePath);
        startService(serviceIntent);
    }

    private void shareJp2(Bundle args, IceFile iceFile, ShareClientManager.ShareService shareService, ShareClientManager.ShareCallback callback) {
        mShareClient.post(shareService, args, iceFile, callback);
    }

    /**
     * Holds what is needed to resume a share after its file comes back from transcoding.
     */
    private static class PendingShareArgs {
        private final Bundle mBundle;
        private final ShareClientManager.ShareService mShareService;
        private final ShareClientManager.ShareCallback mCallback;

        public PendingShareArgs(Bundle bundle, ShareClientManager.ShareService shareService, ShareClientManager.ShareCallback callback) {
            mBundle = bundle;
            mShareService = shareService;
            mCallback = callback;
        }

        public Bundle getBundle() {
            return mBundle;
        }

        public ShareClientManager.ShareService getShareService() {
            return mShareService;
        }

        public ShareClientManager.ShareCallback getShareCallback() {
            return mCallback;
        }
    }
}
