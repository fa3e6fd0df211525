/*
 * Reads and writes a binary log of snore events and recording start/end markers, each a 9-byte
 * little-endian record: a float time, a type byte, and a 4-byte payload. The payload holds the
 * score for snore events and zero otherwise. Reading pairs the markers into RecordIntervals and
 * keeps snore events in a list. Writing merges both lists back into one time-ordered stream.
 * Helpers count or collect events whose score is above the snore threshold.
 */
package com.sollavia.sleep;

import com.sollavia.fileutils.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class SnoreResult
{
  private static final byte EVENT_SNORE = 0;
  private static final byte EVENT_REC_START = 1;
  private static final byte EVENT_REC_END = 2;

  public int totalRecordTimeSecs;
  public ArrayList<SnoreEvent> eventList = new ArrayList<>();
  public ArrayList<RecordInterval> recordInterval = new ArrayList<>();

  public SnoreResult()
  {
  }

  public SnoreResult(InputStream is) throws IOException
  {
    // One buffer is reused for every record, and absolute get and put calls leave its position
    // untouched: time at offset 0, type at 4, payload at 5.
    ByteBuffer buffer = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);

    float curRecordIntervalStart = Float.NaN;
    float realTimeEventSecs;

    while (StreamUtil.forceRead(is, buffer.array()))
    {
      realTimeEventSecs = buffer.getFloat(0);

      byte eventType = buffer.get(4);

      // Overwritten by every record, so the total is the ceiling of the last record's time, so
      // 123.2 gives 124.
      totalRecordTimeSecs = (int)Math.ceil(realTimeEventSecs);

      // An unknown type byte is skipped without error but still updates the total.
      switch (eventType)
      {
      case EVENT_SNORE:
        eventList.add(new SnoreEvent(realTimeEventSecs, buffer.getFloat(5)));
        break;

      case EVENT_REC_START:
        // NaN means "not recording", so a nested start, or an end without a start, throws
        // IOException.
        if (!Float.isNaN(curRecordIntervalStart))
          throw new IOException("REC_START event while already recording");

        curRecordIntervalStart = realTimeEventSecs;
        break;

      case EVENT_REC_END:
        if (Float.isNaN(curRecordIntervalStart))
          throw new IOException("REC_STOP event while not recording");

        // Fractional seconds are truncated, so a start at 10.7 and an end at 25.2 give start 10
        // and length 14.
        recordInterval.add(new RecordInterval((int)curRecordIntervalStart, (int)(realTimeEventSecs - curRecordIntervalStart)));
        curRecordIntervalStart = Float.NaN;
        break;
      }
    }
  }

  public void addEventsClassifiedAsSnore(List<Float> eventTimes)
  {
    for (SnoreEvent event : eventList)
    {
      if (event.isClassifiedAsSnore())
        eventTimes.add(event.timeSecs);
    }
  }

  public int countEventsClassifiedAsSnore()
  {
    int count = 0;

    for (SnoreEvent event : eventList)
    {
      if (event.isClassifiedAsSnore())
        count++;
    }

    return count;
  }

  public static boolean isClassifiedAsSnore(float score)
  {
    return score > SnoreEvent.SCORE_THRESHOLD;
  }

  public void writeToStream(OutputStream os) throws IOException
  {
    ByteBuffer buffer = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);

    int intervalIndex = 0;
    boolean currentlyRecording = false;

    for (SnoreEvent event : eventList)
    {
      // This merge expects both lists in ascending time order. With interval 10+5, an event at 12
      // writes START@10 and then the event. A later event at 20 writes END@15 and then the event.
      while (intervalIndex < recordInterval.size())
      {
        RecordInterval interval = recordInterval.get(intervalIndex);

        if (event.timeSecs < interval.start)
          break;

        if (!currentlyRecording)
        {
          // putInt(5, 0) overwrites score bytes left from the previous snore record.
          os.write(buffer.putFloat(0, interval.start).put(4, EVENT_REC_START).putInt(5, 0).array());
          currentlyRecording = true;
        }

        if (event.timeSecs < interval.start + interval.length)
          break;

        os.write(buffer.putFloat(0, interval.start + interval.length).put(4, EVENT_REC_END).putInt(5, 0).array());
        currentlyRecording = false;
        intervalIndex++;
      }

      os.write(buffer.putFloat(0, event.timeSecs).put(4, EVENT_SNORE).putFloat(5, event.score).array());
    }

    // Intervals left after the last event are written out in full, including one whose start was
    // already emitted.
    while (intervalIndex < recordInterval.size())
    {
      RecordInterval interval = recordInterval.get(intervalIndex);

      if (!currentlyRecording)
      {
        os.write(buffer.putFloat(0, interval.start).put(4, EVENT_REC_START).putInt(5, 0).array());
        currentlyRecording = true;
      }

      os.write(buffer.putFloat(0, interval.start + interval.length).put(4, EVENT_REC_END).putInt(5, 0).array());
      currentlyRecording = false;
      intervalIndex++;
    }
  }
}
