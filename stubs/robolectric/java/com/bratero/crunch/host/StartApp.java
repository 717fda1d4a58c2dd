package com.bratero.crunch.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.app.CrunchSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

/**
 * The start command (README, "Start the app"): starts the app as a user does on a phone. The phone
 * is Robolectric with the app's manifest and the host set up (HostApplication); the media of the
 * folder named by -Dmedia (by default a few sample photos in two albums and a video, made here) are
 * copied under the main external storage folder and scanned into the media store stand-in; the
 * launcher activity is started and the activities it starts are followed, the first start's steps
 * passed as a user passes them; the texts of the screen reached are printed and its screenshot is
 * saved as target/start-screen.png. Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {

	private static final long TIMEOUT = 120000L;

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String media = System.getProperty("media", "");
		File folder = media.isEmpty() ? makeSamples(new File(app.getCacheDir(), "samples")) : new File(media);
		System.out.println("media scanned: " + putMedia(app, folder));
		Activity screen = launch(app).get();
		System.out.println("screen: " + screen.getClass().getName());
		for (String text : visibleTexts(screen.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + visibleTexts(dialog.getWindow().getDecorView()));
		}
		File png = new File("target/start-screen.png");
		screenshot(screen, png);
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Makes two albums of photos and a video under dir (the video with Debian's ffmpeg); returns dir.
	 */
	public static File makeSamples(File dir) throws IOException, InterruptedException {
		String[][] albums = { { "Camera", "beach", "forest", "city" }, { "Family", "party", "garden" } };
		for (String[] album : albums) {
			File folder = new File(dir, album[0]);
			folder.mkdirs();
			for (int i = 1; i < album.length; i++) {
				// 4 megapixels, as a camera photo the app crunches
				BufferedImage image = new BufferedImage(2304, 1728, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				float hue = (album[i].hashCode() & 0xff) / 255f;
				g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.7f, 0.9f), 2304, 1728,
						Color.getHSBColor(hue + 0.3f, 0.8f, 0.4f)));
				g.fillRect(0, 0, 2304, 1728);
				g.setColor(Color.WHITE);
				g.setFont(g.getFont().deriveFont(300f));
				g.drawString(album[i], 200, 960);
				g.dispose();
				ImageIO.write(image, "jpg", new File(folder, album[i] + ".jpg"));
			}
		}
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
				"testsrc=size=320x240:rate=15:duration=2", "-c:v", "libx264", "-pix_fmt", "yuv420p",
				new File(dir, "Camera/clip.mp4").getPath()).inheritIO().start();
		if (ffmpeg.waitFor() != 0) {
			throw new IOException("ffmpeg could not make the sample video");
		}
		return dir;
	}

	/**
	 * Copies the folder under the main external storage folder (as folder's name) and scans the
	 * copy into the media store stand-in; returns the number of media files scanned.
	 */
	public static int putMedia(Context context, File folder) throws IOException {
		File copy = new File(Environment.getExternalStorageDirectory(), folder.getName());
		copyTree(folder, copy);
		return Host.scanFolder(context, copy);
	}

	private static void copyTree(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File child : from.listFiles()) {
				copyTree(child, new File(to, child.getName()));
			}
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Starts the launcher activity the package manager resolves and follows what it starts until
	 * nothing more happens; on the first start it passes the gallery analysis (Next) and the
	 * backup set-up (Skip, "Crunch anyway") as a user does. Returns the screen reached.
	 */
	public static ActivityController<? extends Activity> launch(Context context) throws Exception {
		return follow(start(launcherIntent(context)), true);
	}

	/**
	 * The intent the phone's launcher sends for the app's MAIN/LAUNCHER activity.
	 */
	public static Intent launcherIntent(Context context) {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(main, 0);
		return main.setClassName(info.activityInfo.packageName, info.activityInfo.name)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Starts (create, start, resume, visible) the activity the intent resolves to.
	 */
	public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup();
	}

	/**
	 * Follows the activities the started one starts, returning results to the activities that
	 * asked for them and signing in to the services as a user who allows the app (SignIn), until
	 * nothing more happens; returns the screen on top. With firstRunSteps,
	 * also presses what a user presses in the first start's steps.
	 */
	public static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> first,
			boolean firstRunSteps) throws Exception {
		List<Started> stack = new ArrayList<>();
		stack.add(new Started(first, null, -1));
		long deadline = System.currentTimeMillis() + TIMEOUT;
		while (System.currentTimeMillis() < deadline) {
			settle();
			if (stack.isEmpty()) {
				throw new IllegalStateException("the app closed all its screens");
			}
			Started top = stack.get(stack.size() - 1);
			IntentForResult next = shadowOf(top.controller.get()).getNextStartedActivityForResult();
			if (next != null && SignIn.facebook(top.controller.get(), next)) {
				continue;
			}
			if (next != null) {
				// As on a phone, the screen pauses before the one it starts resumes.
				top.controller.pause();
				if (!top.controller.get().isFinishing()) {
					top.controller.stop();
				}
				stack.add(new Started(start(next.intent), top.controller, next.requestCode));
				continue;
			}
			if (removeFinished(stack) || SignIn.authorize(top.controller.get())) {
				continue;
			}
			if (!firstRunSteps || !pressFirstRunStep(top.controller.get())) {
				return top.controller;
			}
		}
		throw new IllegalStateException("the app did not settle within " + TIMEOUT + " ms");
	}

	private static boolean removeFinished(List<Started> stack) {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Started s = stack.get(i);
			Activity activity = s.controller.get();
			if (activity.isFinishing()) {
				stack.remove(i);
				boolean wasTop = i == stack.size();
				s.controller.close();
				if (s.parent != null && s.requestCode >= 0) {
					shadowOf(s.parent.get()).receiveResult(activity.getIntent(),
							shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
				}
				if (wasTop && !stack.isEmpty()) {
					ActivityController<? extends Activity> under = stack.get(stack.size() - 1).controller;
					if (!under.get().isFinishing()) {
						under.restart().resume().visible();
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Presses, as a user does, the control that leads on from the shown first-run step: a shown
	 * dialog's positive button, the analysis's Next, the backup set-up's Skip.
	 */
	private static boolean pressFirstRunStep(Activity activity) {
		if (!(activity instanceof CrunchSplashActivity)) {
			return false;
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			return click(dialog.findViewById(R.id.positive_button));
		}
		return click(activity.findViewById(R.id.crunch_splash_analyze_next))
				|| click(activity.findViewById(R.id.skip));
	}

	private static boolean click(View view) {
		return view != null && view.isShown() && view.performClick();
	}

	/**
	 * Runs the main thread's due messages and waits for the background work (loaders on
	 * AsyncTask's threads, thumbnails and jobs on the app's "thread-pool-" threads) until all is idle.
	 */
	public static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		while (quiet < 3) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || poolRunning();
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(busy ? 50 : 20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean poolRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			Thread.State state = thread.getState();
			if (thread.getName().startsWith("thread-pool-")
					&& (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The texts of the shown TextViews (buttons included) under the view, in drawing order.
	 */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (!text.isEmpty()) {
				texts.add(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	/**
	 * Draws the activity's window into a PNG file.
	 */
	public static void screenshot(Activity activity, File png) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static final class Started {
		final ActivityController<? extends Activity> controller;
		final ActivityController<? extends Activity> parent;
		final int requestCode;

		Started(ActivityController<? extends Activity> controller,
				ActivityController<? extends Activity> parent, int requestCode) {
			this.controller = controller;
			this.parent = parent;
			this.requestCode = requestCode;
		}
	}
}
