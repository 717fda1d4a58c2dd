/*
 * Drives the share screen end to end under Robolectric: each test shares media with a send intent,
 * connects an account tab and taps Post. It then watches two things, the notifications the upload
 * service posts by id and the uploads the stub server records. Notification ids start at 11 and go
 * up by one for each batch, retries included: the failure test reads 11, 12, then 13 and 14 for
 * its two Try Again uploads. waitsUntil polls either while settling the app or while leaving the
 * main looper untouched. The first test uses the second mode so it can see each progress step
 * before the next one replaces it.
 */
package com.bratero.crunch.iceshare;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.android.gallery3d.data.MediaItem;
import com.bratero.crunch.R;
import com.bratero.crunch.User;
import com.bratero.crunch.app.GalleryActivity;
import com.bratero.crunch.host.SignIn;
import com.bratero.crunch.host.StartApp;
import com.bratero.crunch.host.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The app's upload service posting what the share screen sends, against the stub server:
 * its notification's progress, then "done", whose tap opens the gallery on the shared items, or
 * "failed" with "Try Again", which uploads the files again; JPEG 2000 originals through the app's
 * upload proxies. The home grid shares one item at a time: several come from the phone's share
 * sheet, as another app sends them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class BrateroGalleryServiceTest {

    @Test
    public void twoPhotosUploadWithProgressThenDoneOpensTheGalleryOnThem() throws Exception {
        User.putsSampleMedia();
        ActivityController<? extends Activity> share = User.sharesWith(new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        new ArrayList<>(asList(User.uriOf("beach.jpg"), User.uriOf("forest.jpg")))));
        View flickr = User.connects(share, "Flickr");
        // The phone's background thread is busy a moment: the uploads wait behind it.
        CountDownLatch busy = new CountDownLatch(1);
        // This task blocks the serial executor until the latch opens, so the upload work queued
        // there cannot start yet and the first progress state can be read.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it, so the executor thread
                // still sees the interrupt.
                Thread.currentThread().interrupt();
            }
        });
        Notification started;
        try {
            flickr.findViewById(R.id.cs_post).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            started = notification(11);
            // The list reads title, text, maximum, progress: "1 of 2" with progress 0 means the
            // first photo is under way and none has finished.
            assertEquals(asList("Uploading 2 photos to Flickr", "1 of 2", 2, 0), progress(started));
        } finally {
            // Opening the latch in finally keeps a failed assertion from leaving the executor
            // blocked.
            busy.countDown();
        }
        // With appRuns false, only background uploads advance while this waits; the notification
        // updates they post stay queued on the main looper.
        waitsUntil(() -> StubServer.get().uploads("flickr").size() == 2, false);
        // Runs queued main-looper tasks one at a time and compares by identity, stopping at the
        // first task that posts a different Notification, so the intermediate "2 of 2" state is
        // caught before "done".
        while (notification(11) == started) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(asList("Uploading 2 photos to Flickr", "2 of 2", 2, 1), progress(notification(11)));
        // Settling now lets the remaining queued work run up to the final "done" notification.
        StartApp.settle();
        Notification done = notification(11);
        assertEquals("2 photos uploaded to Flickr", done.extras.getString(Notification.EXTRA_TITLE));

        // The shadow of the done notification's PendingIntent yields the Intent it wraps; starting
        // that Intent must open GalleryActivity.
        GalleryActivity gallery = (GalleryActivity) StartApp.start(shadowOf(done.contentIntent).getSavedIntent()).get();
        StartApp.settle();
        ListAdapter shown = ((GridView) gallery.findViewById(R.id.crunch_gallery_grid)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < shown.getCount(); i++) {
            names.add(new File(((MediaItem) shown.getItem(i)).getFilePath()).getName());
        }
        // containsAll together with a size of 2 means the grid shows exactly these two files, in
        // any order.
        assertTrue(names.containsAll(asList("beach.jpg", "forest.jpg")) && names.size() == 2);
    }

    @Test
    public void aFailedUploadIsUploadedByTryAgain() throws Exception {
        User.putsSampleMedia();
        ActivityController<? extends Activity> share = User.sharesWith(new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, User.uriOf("beach.jpg")));
        View facebook = User.connects(share, "Facebook");
        // Facebook is too busy for a while.
        StubServer.get().rateLimit("facebook", true);
        postsOnFacebook(share, facebook);
        // Polls until the notification under id 11 has actions, which the failed state carries as
        // its Try Again button.
        waitsUntil(() -> notification(11) != null && notification(11).actions != null, true);
        Notification failed = notification(11);
        assertEquals("Upload to Facebook failed", failed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 photo was not uploaded. Bad internet connection.",
                failed.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Try Again", failed.actions[0].title);
        // A second upload fails too: each Try Again sends its own photo.
        share = User.sharesWith(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, User.uriOf("forest.jpg")));
        User.taps(User.opensTab(share.get(), "Facebook").findViewById(R.id.cs_post));
        waitsUntil(() -> notification(12) != null && notification(12).actions != null, true);

        // The rate limit is lifted only now, so both uploads first fail and only the retries below
        // can succeed.
        StubServer.get().rateLimit("facebook", false);
        // The second failure's Try Again goes first; its retry posts under id 13 and becomes the
        // server's first recorded upload, so matching forest's bytes shows the action resends its
        // own photo and not the latest one.
        notification(12).actions[0].actionIntent.send();
        // A non-null contentIntent marks the finished state, as in the first test where it opens
        // the gallery.
        waitsUntil(() -> StubServer.get().uploads("facebook").size() == 1 && notification(13) != null
                && notification(13).contentIntent != null, true);
        File forest = new File(Environment.getExternalStorageDirectory(), "samples/Camera/forest.jpg");
        assertArrayEquals(Files.readAllBytes(forest.toPath()), StubServer.get().uploads("facebook").get(0).file);
        // The first failure's retry now posts under id 14 and must send beach.jpg, the photo of
        // its own batch.
        failed.actions[0].actionIntent.send();
        waitsUntil(() -> StubServer.get().uploads("facebook").size() == 2 && notification(14) != null
                && notification(14).contentIntent != null, true);
        assertEquals("1 photo uploaded to Facebook", notification(14).extras.getString(Notification.EXTRA_TITLE));
        File beach = new File(Environment.getExternalStorageDirectory(), "samples/Camera/beach.jpg");
        assertArrayEquals(Files.readAllBytes(beach.toPath()), StubServer.get().uploads("facebook").get(1).file);
    }

    @Test
    public void aJpeg2000OriginalGoesThroughTheUploadProxies() throws Exception {
        // A JPEG 2000 photo that an app saved to the phone's media store.
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        File photo = new File(camera, "forest.jp2");
        // A 640×480 RGB image with its top-left quarter filled. ImageIO.write returns false when
        // no writer for the format is available, so the assertion stops the test rather than
        // sharing an empty file.
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(0, 0, 320, 240);
        assertTrue(ImageIO.write(image, "jpeg2000", photo));
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, photo.getPath());
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/jp2");
        // Inserting a MediaStore row with the file path and MIME type yields the content URI that
        // the send intent carries, as another app's share would.
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jp2").putExtra(Intent.EXTRA_STREAM, uri);
        // These bytes are the reference for both uploads: each must send the original file
        // unchanged.
        byte[] original = Files.readAllBytes(photo.toPath());

        ActivityController<? extends Activity> share = User.sharesWith(send);
        View flickr = User.connects(share, "Flickr");
        ((EditText) flickr.findViewById(R.id.cs_title)).setText("Forest");
        User.taps(flickr.findViewById(R.id.cs_select_album));
        // Select Album opens another activity, which follow picks up so the test can tap an album
        // in it and return to the share screen.
        ActivityController<? extends Activity> albums = StartApp.follow(share, false);
        User.taps(User.find(albums.get().getWindow().getDecorView(), "Holidays"));
        User.taps(albums.get().findViewById(R.id.com_facebook_picker_done_button));
        User.returns(share, albums);
        User.taps(flickr.findViewById(R.id.cs_post));
        waitsUntil(() -> StubServer.get().uploads("flickr").size() == 1, true);
        StubServer.Upload sent = StubServer.get().uploads("flickr").get(0);
        // The Flickr upload must reach the upload endpoint and carry the title typed above as its
        // "title" field.
        assertEquals(asList("upload.example/api/v1/upload/flickr", "Forest"), asList(sent.to, sent.fields.get("title")));
        // The first album the stub server holds must list the id of the uploaded photo.
        assertTrue(StubServer.get().albums().get(0).photoIds.contains(sent.id));
        assertArrayEquals(original, sent.file);

        // The same send intent is shared again, this time to Facebook, which must reach the proxy
        // endpoint with the same original bytes.
        share = User.sharesWith(send);
        postsOnFacebook(share, User.connects(share, "Facebook"));
        waitsUntil(() -> StubServer.get().uploads("facebook").size() == 1, true);
        sent = StubServer.get().uploads("facebook").get(0);
        assertEquals("proxy.example/v1/upload/facebook", sent.to);
        assertArrayEquals(original, sent.file);
    }

    /** Taps Post on the Facebook tab and grants the publishing that it asks for. */
    private static void postsOnFacebook(ActivityController<? extends Activity> share, View facebook) throws Exception {
        User.taps(facebook.findViewById(R.id.cs_post));
        // Post starts an activity for result to ask for publishing permission; SignIn.facebook
        // answers it, and settle lets that result reach the share screen.
        assertTrue(SignIn.facebook(share.get(), shadowOf(share.get()).getNextStartedActivityForResult()));
        StartApp.settle();
    }

    /** The service's notification of this id (the first batch has 11), or null. */
    private static Notification notification(int id) {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getNotification(id);
    }

    /** Title, text, progress maximum and progress of the notification. */
    private static List<Object> progress(Notification notification) {
        return asList(notification.extras.getString(Notification.EXTRA_TITLE),
                notification.extras.getString(Notification.EXTRA_TEXT),
                notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX),
                notification.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    /** Waits, at most a minute, for the condition; the app's main thread runs only if told to. */
    private static void waitsUntil(BooleanSupplier condition, boolean appRuns) throws Exception {
        // The deadline is one minute from the call, and the condition is checked before each
        // round.
        for (long deadline = System.currentTimeMillis() + 60000; !condition.getAsBoolean();) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Settling runs the app's main-thread work; otherwise a 50 ms sleep only lets
            // background threads progress.
            if (appRuns) {
                StartApp.settle();
            } else {
                Thread.sleep(50);
            }
        }
    }
}
