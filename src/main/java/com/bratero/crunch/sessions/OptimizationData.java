/*
 * Plain record of one optimization session: its date, processed photo and video counts, and
 * original and vacated sizes.
 */
package com.bratero.crunch.sessions;

public class OptimizationData {
    public long date;
    public int procesedPhoto;
    public int processedVideo;
    public long originalPhoto;
    public long originalVideo;
    public long vacatedPhoto;
    public long vacatedVideo;
}
