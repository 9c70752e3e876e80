/*
 * Holds one IR code as a repeat count, a carrier frequency and an even-length int frame, and is
 * Serializable so it can be carried in a Bundle. The full constructor checks each range, keeps its
 * own copy of the frame, validates that copy's size and then derives period in milliseconds.
 * Getters hand out copies of the frame.
 */
package com.htc.htcircontrol;

import android.util.Log;

import java.io.Serializable;
import java.util.Arrays;

public class HtcIrData implements Serializable {
	public static final String TAG = "HtcIrData";
	
	private int repeatCount;
	private int frequency;
	private int[] frame;
	
	/**
	 * Stays 150 unless the full constructor recalculates it or setPeriod overwrites it.
	 */
	private int period = 150;
	// 0 ~ 100
	private int periodTolerance = 0;

	/**
	 * Added to the frame size in both limit checks of validateFrame.
	 */
	private static int overhead = 8;
	
	public HtcIrData() {
	}
	
	public HtcIrData(int rc, int freq, int[] array) {
		if ( rc > 255 || rc < 1 ) {
			Log.e(TAG, "argument rc is invalid");
			throw new IllegalArgumentException("rc must be in range of 1 - 255");
		}
		this.repeatCount = rc;
		
		if ( freq > 60000 || freq < 24000 ) {
			Log.e(TAG, "argument freq is invalid");
			throw new IllegalArgumentException("freq must be in range of 24000 - 60000");
		}
		this.frequency = freq;
		
		if ( array == null ) {
			Log.e(TAG, "argument array is null");
			throw new IllegalArgumentException("array must be not null");			
		}
		// The copy must be assigned before validateFrame and calculateFramePeriod run, because
		// both read this.frame.
		this.frame = Arrays.copyOf(array, array.length);
		
		if ( !validateFrame() ) {
			Log.e(TAG, "argument array is too big or size is not even");
			throw new IllegalArgumentException("array length is too big or not even");			
		}
		// Example: frame {1000, 500}, freq 38000, rc 2 gives 1500 / 38000 × 2 × 1000 ≈ 78.9, which
		// is stored as 78.
		calculateFramePeriod();
		
		Log.v(TAG, "Constructor");
	}	

	public int getRepeatCount() {
		return this.repeatCount;
	}
	public void setRepeatCount(int val) {
		if ( val > 255 || val < 1 ) {
			throw new IllegalArgumentException("repeat count must be in range of 1 - 255");
		}
		this.repeatCount = val;
	}
	public int getFrequency() {
		return this.frequency;
	}
	public void setFrequency(int val) {
		if ( val > 60000 || val < 24000 ) {
			Log.e(TAG, "argument freq is invalid");
			throw new IllegalArgumentException("freq must be in range of 24000 - 60000");
		}		
		this.frequency = val;
	}

	public int[] getFrame() {
		return Arrays.copyOf(frame, frame.length);
	}
	
	public void setFrame(int[] array) {
		this.frame = Arrays.copyOf(array, array.length);
		if ( !validateFrame() ) {
			Log.e(TAG, "argument array is too big or size is not even");
			throw new IllegalArgumentException("array is too big or its size is not even");			
		}
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public int getPeriodTolerance() {
		return periodTolerance;
	}

	public void setPeriodTolerance(int percent) {
		if ( percent < 0 || percent > 100 ) {
			throw new IllegalArgumentException("period tolerance should be in range 0 ~ 100");
		}
		this.periodTolerance = percent;
	}
	
	// period in ms: sum of frame values / frequency * repeat count * 1000
	private void calculateFramePeriod() {
		double temp = 0.0;
		for ( int i = 0; i < frame.length; i++ ) {
			temp += this.frame[i];
		}
		temp /= this.frequency;
		temp *= this.repeatCount;
		temp *= 1000;
		
		Log.w(TAG, "frame period = " + temp);
		// The int cast truncates toward zero, so any fraction of a millisecond is dropped.
		this.period = (int)temp;
	}
	
	private boolean validateFrame() {
		boolean ret = true;
		int len = 0;

		// A quick reject on element count alone, before the per-value byte count below.
		if ( this.frame.length + overhead > 1024 ) {
			return false;
		}
		
		// check length
		if ( this.frame.length%2 != 0 ) {
			return false;
		}
		
		// values below 0x80 take one byte, others two
		for ( int i = 0; i < this.frame.length; i++ ) {
			// Example: 60 values under 0x80 and 40 at or above it give 60 + 80 = 140 bytes; 140 +
			// 8 = 148 is within 1024.
			if ( this.frame[i] < 0x80 ) {
				len += 1;
			} else {
				len += 2;
			}
		}
		if ( len + overhead > 1024 ) {
			ret = false;
		}

		return ret;
	}
}
