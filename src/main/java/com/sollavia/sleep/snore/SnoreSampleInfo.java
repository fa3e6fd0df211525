package com.sollavia.sleep.snore;

import java.io.File;
import java.util.TimeZone;

/**
 * Plain holder for one audio block's metadata. Every field is public and stays unset until a
 * caller assigns it.
 */
public class SnoreSampleInfo {





    /** Absolute timestamp of the beginning of the audio block */
    public long startTime;

    /** Local timezone */
    public TimeZone timezone;

    /** Starting offset of the audio block within the whole recording session */
    public float timeSecs;

    /** File containing the audio block */
    public File audioFile;

}
