/*
 * One detected sound event: a time in seconds and a score, where scores above 0.5, but not 0.5
 * itself, count as snoring.
 */
package com.sollavia.sleep;

public class SnoreEvent
{
  public static final float SCORE_THRESHOLD = 0.5f;

  public float timeSecs;
  public float score;

  public SnoreEvent(float timeSecs, float score)
  {
    this.timeSecs = timeSecs;
    this.score = score;
  }

  public boolean isClassifiedAsSnore()
  {
    return score > SCORE_THRESHOLD;
  }


}
