/*
 * Checks the Jiffy library on a real photo and real videos. A photo turns into a downscaled JPEG
 * and a JPEG 2000 file, each smaller than the input and sized as expected. A video turns into a
 * smaller MP4 that keeps the input's rotation header and refuses a second transcode. A blocking
 * video transcode aborted from another thread ends in TranscodingAbortedException and leaves no
 * session. Jiffy is a singleton that setUp initialises before each test, with output folders under
 * the app's cache.
 */
package com.bratero.happ.jiffy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.media.ExifInterface;

import com.bratero.crunch.User;
import com.bratero.happ.jiffy.configs.JiffyConfiguration;
import com.bratero.happ.jiffy.core.DualOutput;
import com.bratero.happ.service.TranscodingAbortedException;
import com.bratero.videotrans.brateRoVideoTrans;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.googlecode.mp4parser.util.Matrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The Jiffy library transcodes a photo into a light JPEG and a JPEG 2000 file and a video
 * into a smaller MP4, and a video transcode can be aborted.
 */
@RunWith(RobolectricTestRunner.class)
public class JiffyTest {

	private Jiffy mJiffy;
	private File mIn;
	private File mOut;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		File dir = new File(app.getCacheDir(), "jiffy");
		mIn = new File(dir, "in");
		mOut = new File(dir, "out");
		mIn.mkdirs();
		mOut.mkdirs();
		// The same instance serves every test; init points it at this test's folders.
		mJiffy = Jiffy.getInstance();
		mJiffy.init(new JiffyConfiguration.Builder(app)
				.destinationDownsclaleImageFolderPath(new File(dir, "ijp").getPath())
				.destinationTranscodeImageFolderPath(new File(dir, "ice").getPath())
				.build());
	}

	@Test
	public void transcodesPhotoAndVideoIntoSmallerFiles() throws Exception {
		File photo = User.takesPhoto(new File(mIn, "photo.jpg"), "2816x2112");
		ExifInterface exif = new ExifInterface(photo.getPath());
		// Tags the photo as turned by 90 degrees, to see which output applies the turn.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		// 2816x2112 scaled to a long side of 1920: the factor is 1920/2816, which gives 2112 →
		// 1440. The JPEG 2000 output is turned, so its sides swap to 1440x1920.
		DualOutput images = mJiffy.transcodeAndDownscaleImage(photo.getPath());
		// Scaled so the long side is 1920; only the JPEG 2000 file is turned as the EXIF says.
		assertSize(new File(images.downscaleImage), photo, 1920, 1440);
		assertSize(new File(images.transcodeImage), photo, 1440, 1920);

		File video = makeVideo("clip.mp4", 4);
		// The listener runs on another thread, so results go into one-element arrays and the latch
		// marks either outcome.
		final String[] result = new String[1];
		final TranscodingException[] failure = new TranscodingException[1];
		final CountDownLatch done = new CountDownLatch(1);
		mJiffy.transcodeVideoAsync(mOut.getPath(), video.getPath(), new TranscodeCompleteListener<String>() {
			@Override
			public void onComplete(String path) {
				result[0] = path;
				done.countDown();
			}

			@Override
			public void onFailed(TranscodingException ex) {
				failure[0] = ex;
				done.countDown();
			}
		});
		// Waits up to 120 seconds; a timeout fails the test before the result is read.
		assertTrue(done.await(120, TimeUnit.SECONDS));
		assertNull(failure[0]);
		File light = new File(result[0]);
		assertTrue(light.length() > 0 && light.length() < video.length());
		// Decodes the whole output with ffmpeg and throws the frames away.
		User.ffmpeg("-i", light.getPath(), "-f", "null", "-");
		// The picture is not turned; the original's rotation stays in the header.
		String original = videoTrack(video);
		// The input is 640x480 and carries a non-identity matrix from makeVideo's rotate tag.
		assertTrue(original, original.startsWith("640x480 ") && !original.endsWith(Matrix.ROTATE_0.toString()));
		// Output and input must show the same size and matrix, so the pixels were not turned.
		assertEquals(original, videoTrack(light));
		// The output is stamped, so it is never transcoded a second time.
		try {
			// The blocking call is used, so the stamp check throws here directly.
			mJiffy.transcodeVideo(mOut.getPath(), light.getPath());
			fail("transcoded twice");
		} catch (TranscodingException e) {
			assertEquals(TranscodingException.Type.ALREADY_TRANSCODED_FILE, e.getType());
		}
	}

	@Test
	public void abortedVideoTranscodeReportsItsAbort() throws Exception {
		// A 40-second video keeps the transcode running long enough to be aborted.
		final File video = makeVideo("long.mp4", 40);
		final Throwable[] thrown = new Throwable[1];
		// transcodeVideo blocks, so it runs on a worker while this thread watches the status and
		// aborts.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mJiffy.transcodeVideo(mOut.getPath(), video.getPath());
				} catch (Throwable e) {
					thrown[0] = e;
				}
			}
		});
		worker.start();
		long deadline = System.currentTimeMillis() + 30000;
		// Polls every 20 ms for up to 30 seconds. The loop fails early if the worker has already
		// died, and reports what it threw.
		while (brateRoVideoTrans.get_video_transcode_status()
				!= brateRoVideoTrans.transcode_session_status.IN_PROGRESS) {
			assertTrue("transcode never started: " + thrown[0], System.currentTimeMillis() < deadline && worker.isAlive());
			Thread.sleep(20);
		}
		// Aborting only once the status is IN_PROGRESS ensures a session is there to abort.
		mJiffy.abbortVideoTranscoding();
		worker.join(30000);
		assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof TranscodingAbortedException);
		// After the abort no session remains, so a later transcode can start.
		assertEquals(brateRoVideoTrans.transcode_session_status.NO_TRANSCODE_SESSION,
				brateRoVideoTrans.get_video_transcode_status());
	}

	/** The camera's video, marked as turned by 90 degrees. */
	private File makeVideo(String name, int seconds) throws Exception {
		// The video is filmed first, then copied without re-encoding and tagged with rotate=90.
		File plain = User.filmsVideo(new File(mIn, "plain-" + name), seconds);
		File video = new File(mIn, name);
		User.ffmpeg("-i", plain.getPath(), "-c", "copy", "-metadata:s:v:0", "rotate=90", video.getPath());
		return video;
	}

	private static void assertSize(File image, File original, int width, int height) throws Exception {
		BufferedImage decoded = ImageIO.read(image);
		assertEquals(width, decoded.getWidth());
		assertEquals(height, decoded.getHeight());
		// The image must also be smaller on disk than the photo it came from.
		assertTrue(image.length() < original.length());
	}

	/** Size and rotation matrix of the video track. */
	private static String videoTrack(File video) throws Exception {
		IsoFile iso = new IsoFile(video.getPath());
		try {
			for (TrackBox track : iso.getMovieBox().getBoxes(TrackBox.class)) {
				TrackHeaderBox tkhd = track.getTrackHeaderBox();
				// Audio tracks have width 0, so the first track with a width is the video track.
				// The method returns null if there is none.
				if (tkhd.getWidth() > 0) {
					// Sizes are fixed-point values, cut to whole pixels, for example "640x480 "
					// followed by the matrix.
					return (int) tkhd.getWidth() + "x" + (int) tkhd.getHeight() + " " + tkhd.getMatrix();
				}
			}
			return null;
		} finally {
			// Closes the file even when reading the boxes throws.
			iso.close();
		}
	}
}
