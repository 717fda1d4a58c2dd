package com.bratero.crunch.host;

import com.bratero.videotrans.brateRoVideoTrans;
import com.bratero.videotrans.brateRoVideoTrans.JiffyErrorCode;
import com.bratero.videotrans.brateRoVideoTrans.VideoMetadata;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the native libraries gstreamer_android and videoTranscodeGstNative behind
 * brateRoVideoTrans. Loading sets both library bits, as successful loads would. The transcode runs
 * Debian's ffmpeg: the H.264 video is re-encoded at half the input's video bit rate, the AAC audio
 * is kept, and the output MP4 holds the audio track first and the video track second, with the
 * video left unrotated, because the Java caller writes the input's rotation into the second track.
 * A stop kills the running ffmpeg, and that transcode then returns TRANSCODING_ABORTED.
 */
@Implements(brateRoVideoTrans.class)
public class ShadowBrateRoVideoTrans {

	private static final String FFMPEG = "/usr/bin/ffmpeg";
	private static final long STATUS_IN_PROGRESS = 0;
	private static final long STATUS_NO_TRANSCODE_SESSION = 2;

	private static final Object sLock = new Object();
	private static Process sRunning;
	private static boolean sStopped;

	@Implementation
	protected static void loadLibraries() {
		int mask = ReflectionHelpers.getStaticField(brateRoVideoTrans.class, "LOAD_LIB_MASK");
		ReflectionHelpers.setStaticField(brateRoVideoTrans.class, "nativeInit", mask);
	}

	@Implementation
	protected static long native_transcode_video(String InputFileName, String OutputFileName,
			String logFilePath, VideoMetadata video_metadata, String gstVersion, boolean useSWCoderype) {
		long videoBitrate = Math.max(video_metadata.video_bitrate_bps / 2, 1);
		List<String> command = Arrays.asList(FFMPEG, "-nostdin", "-y", "-v", "error",
				"-noautorotate", "-i", InputFileName,
				"-map", "0:a:0?", "-map", "0:v:0",
				"-c:a", "copy",
				"-c:v", "libx264", "-pix_fmt", "yuv420p", "-b:v", String.valueOf(videoBitrate),
				"-f", "mp4", OutputFileName);
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.redirectOutput(ProcessBuilder.Redirect.appendTo(
				new File(logFilePath != null ? logFilePath : "/dev/null")));
		Process process;
		synchronized (sLock) {
			sStopped = false;
			try {
				process = builder.start();
			} catch (IOException e) {
				return JiffyErrorCode.TRANSCODING_ERROR.error;
			}
			sRunning = process;
		}
		int exit;
		try {
			exit = process.waitFor();
		} catch (InterruptedException e) {
			process.destroy();
			exit = -1;
		}
		synchronized (sLock) {
			sRunning = null;
			if (sStopped) {
				return JiffyErrorCode.TRANSCODING_ABORTED.error;
			}
		}
		return exit == 0 ? JiffyErrorCode.SUCCESS.error : JiffyErrorCode.TRANSCODING_ERROR.error;
	}

	@Implementation
	protected static void native_stop_transcoding_video() {
		synchronized (sLock) {
			if (sRunning != null) {
				sStopped = true;
				sRunning.destroy();
			}
		}
	}

	@Implementation
	protected static long native_get_transcode_status() {
		synchronized (sLock) {
			return sRunning != null ? STATUS_IN_PROGRESS : STATUS_NO_TRANSCODE_SESSION;
		}
	}
}
