/*
 * Tracks the playback timing: the wait between frames and the elapsed position. The interval
 * starts as the base interval divided by a PlaybackSpeed multiplier. A change of speed rescales it
 * from the previous multiplier to the new one. A counter advanced once per frame is formatted as
 * hh:mm:ss.
 */
package com.weltetra.nnvncviewer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Speed {

	static final int MINUTE_IN_SECONDS = 60;
	static final int HOUR_IN_SECONDS = 3600;

	protected final Log logger = LogFactory.getLog(getClass());

	// the current interval between the frames in mili seconds
	private float currentMillisecPerFrame;

    /**
 	 *playback speed
 	 */
    public static enum PlaybackSpeed
    {
			 /**
			  * The multiplier divides the frame interval. For example, x4 turns a 350 ms base into
			  * 87.5 ms and x1/4 turns it into 1400 ms; the name is what the combo shows.
			  */
			 FRACTION64("x1/64", 0.015625f),
			 FRACTION32("x1/32", 0.03125f),
			 FRACTION16("x1/16", 0.0625f),
			 FRACTION8("x1/8", 0.125f),
			 FRACTION4("x1/4", 0.25f),
			 INT1("x1", 1f),
			 INT4("x4", 4f),
			 INT8("x8", 8f),
			 INT16("x16", 16f),
			 INT32("x32", 32f),
			 INT64("x64", 64f);

		private String name;
		private float speed;

		PlaybackSpeed(String name, float speed) {
			this.name = name;
			this.speed = speed;
	    }

		 public String getName() {
			 return name;
		 }

		 public float getSpeed() {
			 return speed;
		 }


		// display speed multiplier in combo drop down
		public String toString() {
			return getName();
		}
    }

	/**
	 * current elapsed time of playback in Seconds
	 */
	private long counter;




	public Speed(float basicMillisecPerFrame, PlaybackSpeed lastPlaybackSpeed)
	{
// Example: a base of 350 at INT1 gives 350 ms per frame.
currentMillisecPerFrame = basicMillisecPerFrame / lastPlaybackSpeed.getSpeed();
	}

	public synchronized void setCurrentMillisecPerFrame(PlaybackSpeed lastPlaybackSpeed, PlaybackSpeed currentPlaybackSpeed) {
		// change speed multiplier
		currentMillisecPerFrame *= lastPlaybackSpeed.getSpeed();
		// This undoes the old multiplier and applies the new one, so the caller must pass the
		// speed that is really in effect. Example: 87.5 ms at x4 becomes 87.5*4=350, then
		// 350/0.25=1400 ms at x1/4.
		currentMillisecPerFrame /= currentPlaybackSpeed.getSpeed();
		if (logger.isInfoEnabled()) {
			logger.info("Changed speed from:" + lastPlaybackSpeed.getSpeed()+" to:"+currentPlaybackSpeed.getSpeed()+", current frame interval:"+currentMillisecPerFrame);
		}
	}


	public synchronized String getPosition()
	{
		StringBuilder buff = new StringBuilder();
		// The counter is copied once under the lock, so one snapshot gives a consistent hh:mm:ss.
		// Example: 3725 gives 1 hour with 125 left, then 2 minutes with 5 left, so "01:02:05".
		long tempCounter = counter;

		// calculate the hours in counter
		int timeUnit = Math.round(tempCounter/HOUR_IN_SECONDS);

		if (timeUnit >= 1) {
			buff.append(String.format("%02d", timeUnit)).append(":");
			tempCounter = tempCounter % HOUR_IN_SECONDS;
		} else {
			// Zero hours or zero minutes are still padded as "00:", so the string always has three
			// fields, for example 45 becomes "00:00:45".
			buff.append("00:");
		}


		// calculate the minutes in counter
		timeUnit = Math.round(tempCounter/MINUTE_IN_SECONDS);

		if (timeUnit >= 1) {
			buff.append(String.format("%02d", timeUnit)).append(":");
			tempCounter = tempCounter % MINUTE_IN_SECONDS;
		} else {
			buff.append("00:");
		}

		buff.append(String.format("%02d", tempCounter));

		return buff.toString();
	}


	public float getCurrentMillisecPerFrame() {
		return currentMillisecPerFrame;
	}

	public void updateFrameCounter() {
		counter++;
		System.out.println("counter:"+counter);
	}

	public int getTimeToWait() {

		// between frame try to get the right timing
		// between events if needed.
		int timeToWait = Math.round(currentMillisecPerFrame<1?1:currentMillisecPerFrame);
		if (logger.isInfoEnabled()) {
			logger.info("waiting between frames, timeToWait: " + timeToWait);
		}
		return timeToWait;
	}

	/**
	 * Resetting to zero restarts the shown position at "00:00:00".
	 */
	public void initCounter() {
		counter = 0;
	}



}
