/*
 * Validates an MP4/3GP video on Android, runs a native GStreamer transcoder on it, then patches
 * the result. init loads the two native libraries and must run first. videoTranscode lets only one
 * session run at a time through a one-permit semaphore and calls brateroTranscodeVideo, which
 * checks the file size and header bytes, reads track metadata with mp4parser, asks
 * is_transcoding_feasible about limits and disk space, calls the native transcoder, and finally
 * rewrites the output's ftyp minor version and rotation matrix. Each rejection throws a
 * TranscodingException of a matching type. The static CurrentOutputFileName is shared with
 * get_video_transcode_status, and brateroStopVideoTranscode asks the native side to stop and then
 * waits on the same semaphore.
 */
package com.bratero.videotrans;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.FileTypeBox;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.coremedia.iso.boxes.sampleentry.AbstractSampleEntry;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.googlecode.mp4parser.util.Matrix;
import com.googlecode.mp4parser.util.Path;
import com.bratero.happ.jiffy.TranscodingException;
import com.bratero.happ.jiffy.core.JiffyUtils;
import com.bratero.happ.jiffy.logging.LoggerHelper;
import com.bratero.happ.service.TranscodingAbortedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.freedesktop.gstreamer.GStreamer;

public class brateRoVideoTrans {
	final private static String TAG = "videotranscoder";
	/**
	 * When true, the raw header bytes are printed to standard output and the running read count is
	 * logged during the header check.
	 */
	public static boolean DEBUG = false;
	/**
	 * Bit set built by loadLibraries; it equals LOAD_LIB_MASK (value 3) only when both native
	 * libraries loaded, and videoTranscode refuses to run otherwise.
	 */
	static int nativeInit;
	private static int LOAD_LIB_GSTREAMER = 0x0001;
	private static int LOAD_LIB_VIDEOTRANS = 0x0002;
	private static int LOAD_LIB_MASK = LOAD_LIB_GSTREAMER
			| LOAD_LIB_VIDEOTRANS;
	/**
	 * Output path of the session in progress; written by brateroTranscodeVideo and read by
	 * get_video_transcode_status from other threads.
	 */
	private static String CurrentOutputFileName = "";
	private LoggerHelper mLogger;
	/**
	 * Must be called before videoTranscode, since it sets the nativeInit bits that videoTranscode
	 * checks; GStreamer.init may throw, and that is passed on to the caller.
	 */
	public static void init(Context context) throws Exception {
		loadLibraries();
		GStreamer.init(context);
	}

	//helper class to to hold video metadata
	public static class VideoMetadata {
		public long width = 0;
		public long height = 0;
		public double fps = 0;
		public long video_bitrate_bps = 0;
		public double duration_sec = 0;
		public long input_file_size_bytes = 0;
		public long output_file_size_bytes = 0;
		public int number_of_tracks = 0;
	};
	

	
	/**
	 * Each error value equals its declaration position, so brateroTranscodeVideo can turn the
	 * native result n into values()[n]; the order of constants must not change.
	 */
	public enum JiffyErrorCode {
		SUCCESS(0), INVALID_INPUT_FILE(1), INVALID_OUTPUT_FILE(2), TRANSCODING_ERROR(
				3), INSUFFICIENT_STORAGE_SPACE(4), FAILS_ON_MIN_VIDEO_RESOLUTION_SUPPORT(
				5), FAILS_ON_MIN_BITRATE_SUPPORT(6), FAILS_ON_MIN_FRAMERATE_SUPPORT(
				7), VIDEO_ONLY_STREAM_NOT_SUPPORTED(8), FAILS_ON_MAX_FRAMERATE_SUPPORT(
				9), TRANSCODING_ABORTED(10), ALREADY_TRANSCODED_FILE(11), INVALID_TRANSCODED_FILE(
				12), 
			    FAILS_ON_MAX_VIDEO_RESOLUTION(13);

		public int error;

		private JiffyErrorCode(int e) {
			error = e;
		}
	};

    /**
     * get_video_transcode_status maps the native status number to a constant by position in
     * values(), so the declaration order must match the numbers the native side returns.
     */
    public enum transcode_session_status {
    	IN_PROGRESS(0), 
    	PAUSED(1), 
    	NO_TRANSCODE_SESSION(2),
    	UNKNOWN_ERROR(3);
    	private int status;
    	
    	private transcode_session_status(int status){
    		this.status = status;
    	}
    	
    	public int getStatus ()
    	{
    		return status;
    	}
    	
    };
	// thread lock that allows only one active instance of transcoder

	private static final Semaphore transcoding_thread = new Semaphore(1);

	

	//checks if new values for resolution should be used
	public static boolean matchNewVideoResolution(String filepath)
	{
			// A null result (the file could not be parsed) counts as no match.
			Resolution res = getVideoResolution(filepath);
			if(res == null) return false;
			// Only frames 1080 to 1088 pixels high and 320 to 1920 wide qualify; for example
			// 1920x1080 gives true and 1280x720 gives false.
			if(res.height >=1080 && res.height <=1088 
					&& res.width>=320 && res.width <=1920)
			{
				return true;
			}
			else {
				return false;
			}
	}
	
	public static class Resolution
	{
		public long height;
		public long width;
	};
	
	/**
	 * Reads the width and height from the track headers of the first moov box. Tracks with zero
	 * width or height are skipped, and when several tracks have a size the last one wins. Returns
	 * a Resolution of 0x0 when no track has a size, and null on any exception, for example when
	 * there is no moov box and get(0) throws.
	 */
	public static Resolution getVideoResolution (String filepath ) 
	{
		
		IsoFile isoFile = null; 
		try {
			
			Resolution res = null;
			isoFile = new IsoFile(filepath);
			
	        MovieBox moov = isoFile.getBoxes(MovieBox.class).get(0);
	        
            List<TrackBox> trackbox_list = moov.getBoxes(TrackBox.class);
            
            res = new Resolution();
            for (TrackBox track_box : trackbox_list) {
        		
        		TrackHeaderBox tkhd = track_box.getBoxes(TrackHeaderBox.class).get(0);
        		long width = (long) tkhd.getWidth();
        		long height = (long) tkhd.getHeight();
        		
        		if (width != 0 && height !=0) // Video Track
        		{
        			res.width = width;
        			res.height = height;
        		}
        		
            }            
			return res;
		} catch (Exception e) {
			return null;
		}
		finally {
			try {
				// A failure while closing is ignored so that the result or the null computed above
				// is still returned.
				if(isoFile!=null)isoFile.close();
			} catch (IOException e) {
			}
		}

	}
	
	
	
	// wrapper for native implementation that provide functionality like file existence 
	// checks and  thread locks. This method does not return any status. In case of any
	// problem it will throw exception with some description about the problem
	// -----------
	// Parameters :
	// InputFileName - full filename with path of the mp4 file to be transcoded.
	//OutputFileName - full filename with path where to save the output video file.
	// returns : None
	//-----
	//
	//application must provide this parameter true or false at the time of making call to transcode 
	public static void videoTranscode( Context context ,String InputFileName, String OutputFileName,LoggerHelper logger, boolean useSWCoders )
			throws IllegalStateException, TranscodingException, TranscodingAbortedException {

		// throw exception if library are not loaded properly
		if (nativeInit != LOAD_LIB_MASK) {
			// Thrown when init was never called or either library failed to load.
			throw new IllegalStateException("Libraries did not load properly");
		}

			try {
				// Blocks until any other session releases the single permit, so transcodes run one
				// after another; an interrupt while waiting is reported as an aborted transcode.
				transcoding_thread.acquire();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				throw new TranscodingAbortedException("Interrupted while waiting to transcode " + InputFileName);
			}
			try {
				// Call implementation of transcoder
				brateroTranscodeVideo( context , InputFileName, OutputFileName,  logger , useSWCoders);

				

			} finally {
				// Released in finally so that a transcode that throws does not block every later
				// call.
				transcoding_thread.release();
			}
			
		
	}

	
	
	//stops and video encoding operation
	public static void brateroStopVideoTranscode(LoggerHelper logger) {
		
		// Used to log how long the abort takes, from the stop request until the running session
		// has released the semaphore.
		long startTime= System.nanoTime();
		// The stop request comes first so that the running native transcode ends and its
		// videoTranscode call releases the permit; taking the permit first would wait for a full
		// transcode.
		native_stop_transcoding_video();
		try {
			// Returns only once no session holds the permit, meaning the stopped transcode has
			// finished.
			transcoding_thread.acquire();
		} catch (InterruptedException e1) {
			// Restores the interrupt flag that acquire cleared, then gives up without logging.
			Thread.currentThread().interrupt();
			return;
		}
		// The permit is handed straight back so that the next videoTranscode call is not blocked.
		transcoding_thread.release();
		long endtime= System.nanoTime();
		// Nanoseconds divided by 1000, so the logged value is in microseconds.
		logger.debug("Time for aborting :" + (endtime-startTime)/1000);
		
	}

	private static native void native_stop_transcoding_video();

	private static native long native_get_transcode_status();
	
	//static method to get current video transcoding status
	public static transcode_session_status get_video_transcode_status()
	{
		transcode_session_status transcode_status = transcode_session_status.IN_PROGRESS;
		long current_time = System.currentTimeMillis();
		// This relies on CurrentOutputFileName. It is set at the start of brateroTranscodeVideo
		// and reset to "" on most exit paths; an empty name gives NO_TRANSCODE_SESSION.
		File outFile = new File (CurrentOutputFileName);
		// Without this check there is no output file yet, so no session is considered active.
		if(outFile.exists())
		{
		
			long last_modify_time = outFile.lastModified();
			//5 seconds old status is not acceptable 
			if((current_time - last_modify_time ) > 5000)
			{
				transcode_status = transcode_session_status.PAUSED;
			}
			else {
				//fetch the status from gstreamer codes
				transcode_status = transcode_session_status.values()[(int) native_get_transcode_status()];
			}
		}
		else {
			
			transcode_status = transcode_session_status.NO_TRANSCODE_SESSION;
		}
		
		return transcode_status;
	}
	
	/*
	 * This is main transcode method that invokes native interface to
	 * transcode the video.
	 */
	public static void brateroTranscodeVideo(Context context, String InputFileName,
			String OutputFileName, LoggerHelper logger, boolean useSWCoderype)
			throws TranscodingException, TranscodingAbortedException {

		long errorCode = 0;
		Matrix rotationmatrix = Matrix.ROTATE_0;
		JiffyErrorCode status = JiffyErrorCode.SUCCESS;
		
		// Set first so that status queries during validation and transcoding see this session.
		CurrentOutputFileName = OutputFileName;
		
		VideoMetadata video_metadata = new VideoMetadata();
		
		// Get length of input file
		File inputFile = new File(InputFileName);
		long video_length = inputFile.length();
		video_metadata.input_file_size_bytes = video_length;
		
		// File.length returns 0 for a file that does not exist, so a missing input also takes the
		// zero-size branch.
		long file_Size =  new File(InputFileName).length();
		//return with an error if the input source video file doesn't exist or zero byte length.
		if(file_Size == 0)
		{
			logger.debug("Not a valid mp4/3gp file.");
			logger.debug("Invalid Input File,  Not a valid mp4/3gp file. Skipping the transcode of video:"
					+ InputFileName);
			status = JiffyErrorCode.INVALID_INPUT_FILE;
			CurrentOutputFileName = "";
			throw new TranscodingException("Not a valid mp4/3gp file.", TranscodingException.Type.ZERO_INPUT_FILE_SIZE);

		}
		// Inputs above 2,000,000,000 bytes are rejected before any parsing.
		if(file_Size > 2000000000)
		{
			logger.debug("Input file size is greater than 2,000,000,000 Bytes. Skipping the transcode of video: "
					+ InputFileName);
			status = JiffyErrorCode.INVALID_INPUT_FILE;
			CurrentOutputFileName = "";
			throw new TranscodingException("Input file size is to big", TranscodingException.Type.TOO_BIG_INPUT_FILE_SIZE);
			}
		
		//Start checking the Video header in the opened file
		boolean validmp4file = false;
		
		byte[] buffer = new byte[16];
		
		try{
		FileInputStream fs = new FileInputStream(InputFileName);
		int eof = -1;
		boolean iceltranscodedfile = false;
		//read 16 bytes header
		int readbytes = 0 ;
		// Reads until the running byte count reaches 16 or the stream ends; a file shorter than 16
		// bytes leaves the unread buffer bytes at zero.
		while (true)
		{
	        if ((eof = fs.read(buffer)) == -1)
	        // end of file was encountered
	        break;
	        
	        if( DEBUG) System.out.println(new String(buffer));
	        readbytes += eof;
	        if( DEBUG) Log.v(TAG,"Number of bytes read = " + readbytes);
	       
	        // check last read 
	        if(readbytes != 16 )
	        {
	        	continue ;
	        }
	        else
	        {
        	break;
	        }
		}
		
		fs.close();
		
		
		// now check for ftypisom or ftypmp42 or ftyp3gp, and byte 12 being 0x1c
		if(buffer[4] == 102 && buffer[5] == 116 && buffer[6] == 121 && buffer[7] == 112 )
		{
			// Bytes 8 to 11 hold the major brand, which is compared against the two accepted
			// brands.
			if( (buffer[8] == 105 && buffer[9] == 115 && buffer[10] == 111 && buffer[11] == 109)  
					|| (buffer[8] == 109 && buffer[9] == 112 && buffer[10] == 52 && buffer[11] == 50) )
			{
					    logger.debugLowLevel("valid mp4 file found from checking header ftypisom or ftypmp42");
						validmp4file = true;
				
				// Byte 12 is the first byte of the ftyp minor version. The end of this method
				// writes 7392 << 16 | release number there, and the top byte of 7392 is 28, so an
				// output of this method that is passed back in is caught here.
				if(buffer[12] == 28 )
				{
					logger.debugLowLevel( "This is already transcoded file");
					iceltranscodedfile = true;
				}
				else {
					logger.debugLowLevel( "Not able to read last 4 bytes");
				}
			
			}
			else if ( (buffer[8] == 51 && buffer[9] == 103 && buffer[10] == 112) )
			{
				logger.debugLowLevel("valid 3gp file found from checking header ftyp3gp");
				validmp4file = true;
			}
			else {
				validmp4file = false;
				logger.debugLowLevel("Not a valid mp4/3gp file because there is no matching field pattern like isom or mp42 or 3gp eventhough the file starts with ftyp");
			}			
		}
		else {
			validmp4file = false;
			logger.debugLowLevel("Not a valid mp4/3gp file because the starting header is not matching with ftyp, header bytes = " + buffer[4] + buffer[5]+buffer[6] +buffer[7]);
		}
		
		if(!validmp4file) {
			// invalid mp4 file. 
			logger.warn("Not a valid mp4/3gp file.  Skipping the transcode of video:"
					+ InputFileName);
			CurrentOutputFileName = "";
			throw new TranscodingException("Not a valid mp4/3gp file" + InputFileName, TranscodingException.Type.INVALID_INPUT_FILE);

		}
		else if (iceltranscodedfile) {
			// This is an already transcoded mp4 file. Returning here with an error.
			logger.debug( "Invalid Input File,  This is already transcoded mp4 file. Skipping the transcode of video: "
					+ InputFileName);
			status = JiffyErrorCode.ALREADY_TRANSCODED_FILE;
			CurrentOutputFileName = "";
			throw new TranscodingException("Already transcoded file: " + InputFileName, TranscodingException.Type.ALREADY_TRANSCODED_FILE);
	
		}
		
		}
		catch (IOException e)
		{
			logger.error("Problem with Streams: " + e.getMessage());
			throw new TranscodingException("Problem with Streams: " + e.getMessage(), TranscodingException.Type.INVALID_INPUT_FILE);
		}
		
		// End of checking for video header
		

		IsoFile isoFile = null;
		try {
			
			isoFile = new IsoFile(InputFileName);

			// A file without a moov box cannot supply metadata and is rejected rather than letting
			// get(0) throw.
			List<MovieBox> moov_list = isoFile.getBoxes(MovieBox.class);
			if (moov_list.isEmpty()) {
				logger.warn("No movie box in file " + InputFileName);
				CurrentOutputFileName = "";
				throw new TranscodingException("No movie box in file " + InputFileName, TranscodingException.Type.INVALID_INPUT_FILE);
			}
			MovieBox moov = moov_list.get(0);
			
			int trackcount = moov.getTrackCount();
				
			logger.debugLowLevel("trackcount = " + trackcount);
            video_metadata.number_of_tracks = trackcount;

			MovieHeaderBox mvhd = moov.getMovieHeaderBox();

			long movie_duration = mvhd.getDuration();
			long timescale = mvhd.getTimescale();
			// Example: a duration of 300000 in a timescale of 1000 gives 300.0 seconds.
			double duration_in_sec = (double) movie_duration / (double) timescale;
			String codec_type = "";
			double video_track_duration_sec =0;
			
			video_metadata.duration_sec = duration_in_sec;
			// Bitrate of the whole file: for example, 30,000,000 bytes times 8 over 10 s gives
			// 24,000,000 bits per second.
			double total_bitrate = ( (double) video_length * 8 ) / duration_in_sec;
			logger.debugLowLevel("total_bitrate = " + (long) total_bitrate);
				
				
			double audio_bitrate = 0;
			List<TrackBox> trackBox_list = moov.getBoxes(TrackBox.class);
            for (TrackBox trackBox : trackBox_list) {
        		
        		TrackHeaderBox tkhd = trackBox.getBoxes(TrackHeaderBox.class).get(0);
        		long width = (long) tkhd.getWidth();
        		long height = (long) tkhd.getHeight();
        		
        		if (width != 0 && height !=0) // Video Track
        		{
        			// Track header durations use the movie timescale, which is why mvhd's
        			// timescale divides this value.
        			video_track_duration_sec = (double) tkhd.getDuration() / (double) timescale;
        			logger.debugLowLevel("video_track_duration_sec = " + video_track_duration_sec);
        			// Type of the first sample entry; the sanity check below requires it to be
        			// avc1, in any letter case.
        			codec_type = trackBox.getBoxes(MediaBox.class).get(0).getMediaInformationBox().getSampleTableBox().getSampleDescriptionBox().getSampleEntry().getType();
       	            
        			
        			long sample_count = trackBox.getBoxes(MediaBox.class).get(0).getMediaInformationBox().getSampleTableBox().getSampleSizeBox().getSampleCount();
					logger.debugLowLevel("sample_count = " +sample_count);
					logger.debugLowLevel("duration_sec = " + duration_in_sec);
        		
				
        			// Example: 300 samples over 10.0 s gives 30 fps.
        			double fps =   (double) sample_count / video_track_duration_sec;
        			logger.debug("Video track : width =" + width + "  height = " + height
						+ "  fps = " + (long) fps);
					video_metadata.width = width;
        			video_metadata.height = height;
        			video_metadata.fps = fps;
        		// Kept so that the same rotation can be written into the output's track header
        		// after transcoding.
        		rotationmatrix = tkhd.getMatrix();
        		}
        		
        		else //audio track
                {
                		
           			            
            			AbstractSampleEntry sampleEntry = trackBox.getBoxes(MediaBox.class).get(0).getMediaInformationBox().getSampleTableBox().getSampleDescriptionBox().getSampleEntry();
            			// Tracks that are neither sized nor audio are only logged and ignored.
            			if (sampleEntry instanceof AudioSampleEntry)
            			{
                			// Any audio codec other than mp4a rejects the whole file.
                			if(!"mp4a".equals(sampleEntry.getType())) {
                				logger.warn("Invalid Input Audio codec,  Not a valid mp4/3gp file. Skipping the transcode of video:"
            							+ InputFileName);
                				CurrentOutputFileName = "";
                				throw new TranscodingException("Invalid Input Audio codec: " + sampleEntry.getType()+ " in file: " + InputFileName, TranscodingException.Type.INVALID_AUDIO_CODEC);

            				} else {
            							
            						
            							AudioSampleEntry audiosample = (AudioSampleEntry)trackBox.getBoxes(MediaBox.class).get(0).getMediaInformationBox().getSampleTableBox().getSampleDescriptionBox().getSampleEntry();
            							if (audiosample !=null)
            							{
            								// Average bitrate taken from the decoder config of the
            								// ES descriptor; with several audio tracks the last
            								// one overwrites the earlier ones.
            								audio_bitrate = audiosample.getBoxes(ESDescriptorBox.class).get(0).getEsDescriptor().getDecoderConfigDescriptor().getAvgBitRate();
        			          				logger.debugLowLevel("Audio track : bitrate = "+ audio_bitrate);
            							}
        			      
            			            }
            			
            			}
        			else 
        			{
        				logger.debugLowLevel("track of " + InputFileName  + " is not video or audio, ignoring it track = " + trackBox.getBoxes(MediaBox.class).get(0));
        			}
        		}
        		
            }
            
          // The video share is the whole-file rate minus the audio rate, for example 24,000,000
          // minus 128,000 gives 23,872,000 bps.
          double video_bitrate = total_bitrate - audio_bitrate ;  
          video_metadata.video_bitrate_bps = (long) video_bitrate;
          logger.debugLowLevel("video_bitrate_bps = " + (long) video_bitrate);
            
           //Do sanity check on input file
			
			if(video_metadata.width <= 0 || video_metadata.height <=0 
					|| video_metadata.fps <= 0 || video_metadata.video_bitrate_bps <= 0 
					|| video_metadata.duration_sec <=0
					|| video_metadata.input_file_size_bytes <=0
					|| !codec_type.equalsIgnoreCase("avc1"))
			{
				
				logger.debug("sanity check failed for input file " + InputFileName + "width =" + video_metadata.width + "height =" + video_metadata.height + 
						"fps =" + video_metadata.fps + "video bitrate = " + video_metadata.video_bitrate_bps +
						"duration =" + video_metadata.duration_sec + "input file size " + video_metadata.input_file_size_bytes +
						"duration = " + video_metadata.duration_sec + " video codec type = " + codec_type);
				
				CurrentOutputFileName = "";
				
				throw new TranscodingException("sanity check failed for input file ", TranscodingException.Type.INVALID_INPUT_FILE);

			}
			
		} catch (IOException ex )
		{
			logger.error ("Exception during validation of file " + InputFileName + " ex = " + ex);
			throw new TranscodingException("Exception during validation of file " + InputFileName + " ex = " + ex, TranscodingException.Type.INVALID_INPUT_FILE);

		}
		finally {

			// Closed on every path, including the throws inside the try.
			JiffyUtils.closeSilently(isoFile);
			
		}
		
		// End: Extract width, height, video_bitrate and other metadata information
		
	

		//Find out if transcoding possible
		 status = is_transcoding_feasible(context, video_metadata, OutputFileName, logger);
		
			// Each failing status from is_transcoding_feasible is turned into an exception of the
			// matching type; the shared output name is cleared first.
			if(status != JiffyErrorCode.SUCCESS)
			{
				CurrentOutputFileName = "";
				if(status == JiffyErrorCode.INSUFFICIENT_STORAGE_SPACE){
					logger.error("Disk space too low. Skipping the transcode of video " + InputFileName);
					throw new TranscodingException("Disk space too low. File: " + InputFileName, TranscodingException.Type.INSUFFICIENT_STORAGE_SPACE);
				}
				else if (status == JiffyErrorCode.FAILS_ON_MIN_FRAMERATE_SUPPORT){
					logger.debug("Doesn't meet the minimum Video framerate requirements. Skipping the transcode of video."+ InputFileName);
					throw new TranscodingException("Doesn't meet the minimum Video framerate requirements"+ InputFileName, TranscodingException.Type.FAILS_ON_MIN_FRAMERATE_SUPPORT);

				}
				else if (status == JiffyErrorCode.FAILS_ON_MAX_FRAMERATE_SUPPORT){
					logger.debug("Doesn't meet the maximum Video framerate requirements. Skipping the transcode of video " +InputFileName);
					throw new TranscodingException("Doesn't meet the maximum Video framerate requirements"+ InputFileName, TranscodingException.Type.FAILS_ON_MAX_FRAMERATE_SUPPORT);
				}
				else if (status == JiffyErrorCode.FAILS_ON_MIN_VIDEO_RESOLUTION_SUPPORT)
				{
					logger.debug("Doesn't meet the minimum Video Resolution requirements. Skipping the transcode of video." + InputFileName );
					throw new TranscodingException("Doesn't meet the minimum Video Resolution requirements", TranscodingException.Type.FAILS_ON_MIN_VIDEO_RESOLUTION_SUPPORT);
				}
				else if (status == JiffyErrorCode.FAILS_ON_MAX_VIDEO_RESOLUTION)
				{
					logger.debug("Doesn't meet the maximum Video Resolution requirements. Skipping the transcode of video." + InputFileName );
					throw new TranscodingException("Doesn't meet the maximu Video Resolution requirements", TranscodingException.Type.FAILS_ON_MAX_VIDEO_RESOLUTION_SUPPORT);
				}
				else if (status == JiffyErrorCode.FAILS_ON_MIN_BITRATE_SUPPORT){
					logger.debug("Doesn't meet the minimum Video Bitrate requirements. Skipping the transcode of video." + InputFileName);
					throw new TranscodingException("Doesn't meet the minimum Video Bitrate requirements", TranscodingException.Type.FAILS_ON_MIN_BITRATE_SUPPORT);

				}
				else if (status == JiffyErrorCode.VIDEO_ONLY_STREAM_NOT_SUPPORTED){
					logger.debug("Transcoding of video only stream not supported. Skipping the transcode of video." + InputFileName);
					throw new TranscodingException("Transcoding of video only stream not supported", TranscodingException.Type.VIDEO_ONLY_STREAM_NOT_SUPPORTED);
				}
			}
			
		// Any exception thrown by the native call is turned into a NATIVE_DECODE_EXCEPTION.
		try {
			// Call the native transcoder
			errorCode = native_transcode_video(InputFileName, OutputFileName, logger.getLogFilePath(), video_metadata, Build.VERSION.RELEASE, useSWCoderype);
		
		} catch (Exception ex)
		{
			logger.error("exception during transcoding file on native call" + ex);
			throw new TranscodingException("exception in native call" + ex, TranscodingException.Type.NATIVE_DECODE_EXCEPTION);
		}
	
		
		// The native result is used as an index into JiffyErrorCode's declaration order, for
		// example 0 is SUCCESS and 10 is TRANSCODING_ABORTED; a value outside 0 to 13 would throw.
		status = JiffyErrorCode.values()[(int) errorCode]; 
		
		if(status != JiffyErrorCode.SUCCESS)
		{
			// An abort has its own exception type, so callers can tell a stop request apart from a
			// failed transcode.
			if(status == JiffyErrorCode.TRANSCODING_ABORTED )
			{
				logger.debug( "Transcoding of  " + InputFileName + "  ABORTED!");
				throw new TranscodingAbortedException("Transcoding of  " + InputFileName + "  ABORTED!");
				
			}
			else {
				logger.debug( "Transcoding of  " + InputFileName + "  not successful.");

				

				// delete output file if needed
				File outfile = new File(OutputFileName);
				// Removes a partial output so that a failed transcode leaves no file behind.
				if (outfile.exists()) {
					if (!outfile.delete()) {
						logger.error( "Delete operation failed.");
					}
				}
				else {
					logger.warn("Output File"+ outfile.getName() + "does not exist.");
				}
				CurrentOutputFileName = "";
				
				throw new TranscodingException("Transcoding of  " + InputFileName + "  not successful.", TranscodingException.Type.INVALID_INPUT_FILE);

			}

		}
		
		//if output transcoded file is of lesser size
		
		long filesize =  new File(OutputFileName).length();
		
		// An output larger than the input is deleted and reported; an output of equal size is
		// kept.
		if(filesize > video_metadata.input_file_size_bytes)
		{
			logger.debug("output file NOT optimized (it is bigger than origianl file)" + OutputFileName + " fileSize = " + file_Size + " bytes");
			if(!new File(OutputFileName).delete()) logger.error("Delete operation failed." );
			CurrentOutputFileName = "";
			throw new TranscodingException("Output file NOT optimized: " + OutputFileName + " fileSize = " + file_Size , TranscodingException.Type.BIGGER_THEN_ORIGINAL_FILE_SIZE);

		}
		
		// ftyp minor version: 7392 in the upper 16 bits, the release version
		// digits (dots removed) in the lower 16 bits.
	           int icelminorversion =7392;

			  // Dots removed, giving "10440".
			  String lowercaseversion = "1.04.40".replaceAll("\\.","");
	   		  
			  try {

	           // Integer.decode reads "10440" as decimal 10440.
	           int releaseversionnumber = Integer.decode(lowercaseversion).intValue();  
	          
	           // The upper 16 bits hold 7392 and the lower 16 bits hold 10440; this is the value
	           // that the byte-12 check in the header test recognises.
	           icelminorversion = icelminorversion << 16 | releaseversionnumber;
	           
	    	  // An empty output cannot be parsed, so it is reported as ZERO_OUTPUT_FILE_SIZE
	    	  // instead.
	    	  if(filesize > 0) {
	    	  
	    	  // Create a source
	    	  
	          DataSource rChannel = new FileDataSourceImpl(OutputFileName);
	          // A second, writable handle on the same file; the parsed boxes are read through
	          // rChannel and written back through this channel.
	          RandomAccessFile videoFile = new RandomAccessFile(OutputFileName, "rw");
	          FileChannel wChannel = videoFile.getChannel();
	           IsoFile isoFile2;
			isoFile2 = new IsoFile(rChannel);
			FileTypeBox ftyp = (FileTypeBox) Path.getPath(isoFile2, "/ftyp[0]");
	          
			  // update Brand version string 
			        ftyp.setMinorVersion(icelminorversion);

					// Update the transformation matrix in the tkhd box
	          
	          TrackHeaderBox tkhd = (TrackHeaderBox) Path.getPath(isoFile2, "/moov[0]/trak[1]/tkhd[0]");
	          // The second track's header receives the rotation matrix read from the input's video
	          // track, which is ROTATE_0 when no sized track set one.
	          tkhd.setMatrix(rotationmatrix);
	          
	          // Write the updated entries into the output file
	          isoFile2.getBox(wChannel);
	         
	          rChannel.close();
	          wChannel.close();
	          videoFile.close();
	          
	          isoFile2.close();
	    	  } else
	    	  {
	    		  logger.error("No data in output file" + OutputFileName);
	    		  status = JiffyErrorCode.INVALID_OUTPUT_FILE;
	    		 CurrentOutputFileName = "";
	    		  throw new TranscodingException("No data in output file" + OutputFileName, TranscodingException.Type.ZERO_OUTPUT_FILE_SIZE);


	    	  }
			  }
			  
	          catch (IOException ex){
	        	// I/O errors while patching the output are reported as INVALID_TRANSCODED_FILE.
	        	logger.warn("Error during matrix transformation" + ex );
	        	throw new TranscodingException("Matrix transformation error " +ex, TranscodingException.Type.INVALID_TRANSCODED_FILE);
	        	
	          }
			  
			  // end updating the brand version and matrix
			  
		
		
		
		CurrentOutputFileName = "";
		
		return ;

	}
	
	/**
	 * Checks run one after another and each failing check overwrites status, so the last failing
	 * check wins. For example, a 20 fps file with one track reports
	 * VIDEO_ONLY_STREAM_NOT_SUPPORTED. The disk space check runs only when all earlier checks
	 * passed. The annotation covers getAvailableBytes, which is called only when SDK_INT is 18 or
	 * higher.
	 */
	@TargetApi(18)
	static JiffyErrorCode is_transcoding_feasible(Context context, VideoMetadata video_metadata, String OutputFileName, LoggerHelper logger)
	{
		JiffyErrorCode status = JiffyErrorCode.SUCCESS;
		
		Log.i(TAG, "Input stream FPS = " + video_metadata.fps);
		// Example: 25 fps passes both rate checks, 20 fails the minimum, 40 fails the maximum.
		if(video_metadata.fps < 23) 
		{
			status = JiffyErrorCode.FAILS_ON_MIN_FRAMERATE_SUPPORT;
		}
		
		if(video_metadata.fps > 35 ) //more than 30 FPS to provide cushion
		{
			status = JiffyErrorCode.FAILS_ON_MAX_FRAMERATE_SUPPORT;
		}
		
		Log.i(TAG, "trackcount = " + video_metadata.number_of_tracks);
		// Fewer than two tracks in moov is treated as a file with video only.
		if(video_metadata.number_of_tracks < 2)
		{
			Log.i(TAG, "This is video only file because number of tracks in moov box is = " + video_metadata.number_of_tracks);
			status = JiffyErrorCode.VIDEO_ONLY_STREAM_NOT_SUPPORTED;
		}
		
		Log.i(TAG, "Input stream video bitrate = " + video_metadata.video_bitrate_bps);
		
		
		// Minimum video bitrate depends on the height band; for example, 720 high needs 6,000,000
		// bps, so 5,000,000 fails. Heights below 240 skip this table and fail the resolution check
		// below.
		if(video_metadata.height >= 960) // 1080P
		{
			if(video_metadata.video_bitrate_bps < 8000000) //at least 8Mbps
			{
			status = JiffyErrorCode.FAILS_ON_MIN_BITRATE_SUPPORT;
			}
		}
		else if (video_metadata.height >= 576 && video_metadata.height < 960) // 720P HD
		{
			if(video_metadata.video_bitrate_bps < 6000000)
			{
			status = JiffyErrorCode.FAILS_ON_MIN_BITRATE_SUPPORT;	
			}
			
		}
		else if (video_metadata.height >= 400 && video_metadata.height < 576) //Intermediate output 
		{
			if(video_metadata.video_bitrate_bps < 2500000)
			{
			status = JiffyErrorCode.FAILS_ON_MIN_BITRATE_SUPPORT;	
			}
			
		}
		else if (video_metadata.height >= 320 && video_metadata.height < 400) //360P
		{
			if(video_metadata.video_bitrate_bps < 2000000)
			{
			status = JiffyErrorCode.FAILS_ON_MIN_BITRATE_SUPPORT;	
			}
			
		}
		
		else if (video_metadata.height >=240 && video_metadata.height < 320) //240P
		{
			if(video_metadata.video_bitrate_bps < 1000000)
			{
			status = JiffyErrorCode.FAILS_ON_MIN_BITRATE_SUPPORT;	
			}
			
		}
		
		// Width and height limits are checked after the bitrate table, so they replace a bitrate
		// failure.
		if(video_metadata.height < 240 || video_metadata.width < 320 )
		{
			status = JiffyErrorCode.FAILS_ON_MIN_VIDEO_RESOLUTION_SUPPORT;
		}
		
		//Max Video Resolution Check
		else if(video_metadata.height > 1088 || video_metadata.width > 1920 )
		{
			status = JiffyErrorCode.FAILS_ON_MAX_VIDEO_RESOLUTION;
		}
		
		
		//Disk Space Check, available space must be at least twice the input size
		if(status == JiffyErrorCode.SUCCESS)
		{
			// get the available space from the file location
			 
			int filenameindex = OutputFileName.lastIndexOf('/');
			// OutputFileName must contain a '/'; with none, lastIndexOf gives -1 and substring
			// throws StringIndexOutOfBoundsException.
			String directory = OutputFileName.substring(0, filenameindex);
			StatFs mPathStats = new StatFs(directory);  
			
			long available_space_MB;
			// getAvailableBytes exists from API 18; older releases multiply the available block
			// count by the block size instead.
			if(Build.VERSION.SDK_INT >= 18)
			{
				 available_space_MB = mPathStats.getAvailableBytes()/(1024 * 1024);
			}
			else {
				
					// find the block size of filesystem
					long available_blocks =  mPathStats.getAvailableBlocks();
					long blocksize =  mPathStats.getBlockSize();
					//compute the available space finally.
					available_space_MB =  ((available_blocks * blocksize) / (1024 * 1024));
			}
			
			
			// Whole megabytes, rounded down; a 1.5 MB input counts as 1 MB.
			long video_size = video_metadata.input_file_size_bytes/(1024*1024);
			
			// Example: a 300 MB input needs at least 600 MB free in the output directory.
			if(available_space_MB < 2 * video_size) //Take twice the video size available
		{
				
			logger.error("avaible space " + available_space_MB + " videos size " +  video_size);
			
				status = JiffyErrorCode.INSUFFICIENT_STORAGE_SPACE;
			}
			
		}
		return status;
	}

	/**
	 * Each library is loaded separately and sets or clears its own bit in nativeInit, so one
	 * failure does not stop the other load; failures are logged, not thrown.
	 */
	private static void loadLibraries() {
		try { 
			System.loadLibrary("gstreamer_android");
			nativeInit |= LOAD_LIB_GSTREAMER;
		} catch (UnsatisfiedLinkError ule) {

			Log.e(TAG, "Unable to load gstreamer_android");
			nativeInit &= ~LOAD_LIB_GSTREAMER;
			ule.printStackTrace();
		}

		try {
			System.loadLibrary("videoTranscodeGstNative");
			nativeInit |= LOAD_LIB_VIDEOTRANS;
		} catch (UnsatisfiedLinkError ule) {

			Log.e(TAG, "Unable to load videoTranscodeGstNative");
			nativeInit &= ~LOAD_LIB_VIDEOTRANS;
			ule.printStackTrace();
		}
	}

	/**
	 * Receives the Android release string as its fifth argument and returns a JiffyErrorCode
	 * position, where 0 means success.
	 */
	private static native long native_transcode_video(String InputFileName,
			String OutputFileName, String logFilePath,
			VideoMetadata video_metadata, String gstVersion,boolean useSWCoderype);
}
