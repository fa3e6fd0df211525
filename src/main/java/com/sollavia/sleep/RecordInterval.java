/*
 * Span of a recording: start and length, in seconds.
 */
package com.sollavia.sleep;

public class RecordInterval
{
  public final int start;
  public final int length;

  public RecordInterval(int start, int length)
  {
    this.start = start;
    this.length = length;
  }
}
