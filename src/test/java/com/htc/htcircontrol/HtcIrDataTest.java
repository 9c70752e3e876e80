/*
 * Exercises the checks of HtcIrData: accepted and rejected values at the edges of repeat count,
 * frequency, period tolerance and frame length. It also checks the period derived from frame and
 * frequency, and that frames are copied both in and out.
 */
package com.htc.htcircontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtcIrDataTest {

	private static int[] frame(int length, int value) {
		int[] frame = new int[length];
		Arrays.fill(frame, value);
		return frame;
	}

	@Test
	public void rangeChecksOfConstructorAndSetters() {
		// Repeat count 1 to 255 and frequency 24000 to 60000 are accepted, and so is an empty
		// frame, while a null frame is rejected.
		new HtcIrData(1, 24000, new int[0]);
		new HtcIrData(255, 60000, new int[0]);
		assertThrows(IllegalArgumentException.class, () -> new HtcIrData(0, 38000, new int[0]));
		assertThrows(IllegalArgumentException.class, () -> new HtcIrData(256, 38000, new int[0]));
		assertThrows(IllegalArgumentException.class, () -> new HtcIrData(1, 23999, new int[0]));
		assertThrows(IllegalArgumentException.class, () -> new HtcIrData(1, 60001, new int[0]));
		assertThrows(IllegalArgumentException.class, () -> new HtcIrData(1, 38000, null));

		HtcIrData ir = new HtcIrData(1, 38000, new int[0]);
		assertThrows(IllegalArgumentException.class, () -> ir.setRepeatCount(0));
		assertThrows(IllegalArgumentException.class, () -> ir.setRepeatCount(256));
		assertThrows(IllegalArgumentException.class, () -> ir.setFrequency(23999));
		assertThrows(IllegalArgumentException.class, () -> ir.setFrequency(60001));
		assertThrows(IllegalArgumentException.class, () -> ir.setPeriodTolerance(-1));
		assertThrows(IllegalArgumentException.class, () -> ir.setPeriodTolerance(101));
		// The setters keep the constructor's ranges. Period tolerance takes 100 but not -1 or 101.
		ir.setRepeatCount(255);
		ir.setFrequency(24000);
		ir.setPeriodTolerance(100);
		assertEquals(255, ir.getRepeatCount());
		assertEquals(24000, ir.getFrequency());
	}

	@Test
	public void frameCheckAtItsEdges() {
		assertThrows(IllegalArgumentException.class, () -> new HtcIrData(1, 38000, frame(3, 1)));
		// The frame limit depends on the values as well as the length: 508 entries of 0x80 pass
		// and 510 fail, while entries of 0x7f allow 1016 but not 1018.
		new HtcIrData(1, 38000, frame(508, 0x80));
		assertThrows(IllegalArgumentException.class, () -> new HtcIrData(1, 38000, frame(510, 0x80)));
		new HtcIrData(1, 38000, frame(1016, 0x7f));
		assertThrows(IllegalArgumentException.class, () -> new HtcIrData(1, 38000, frame(1018, 0x7f)));

		HtcIrData ir = new HtcIrData(1, 38000, new int[0]);
		assertThrows(IllegalArgumentException.class, () -> ir.setFrame(frame(510, 0x80)));
		// setFrame applies the same check, and a single entry is rejected just as three are.
		assertThrows(IllegalArgumentException.class, () -> ir.setFrame(frame(1, 1)));
	}

	@Test
	public void periodIsWorkedOutInMilliseconds() {
		// (1000 + 2000 + 3000 + 4000) / 40000 * 2 * 1000 = 500
		assertEquals(500, new HtcIrData(2, 40000, new int[] {1000, 2000, 3000, 4000}).getPeriod());
	}

	@Test
	public void frameIsCopiedInAndOut() {
		int[] given = {10, 20, 30, 40};
		HtcIrData ir = new HtcIrData(1, 38000, given);
		given[0] = 99;
		// Changing neither the given array nor the one getFrame returned reaches the stored frame,
		// so both directions copy.
		ir.getFrame()[1] = 99;
		assertArrayEquals(new int[] {10, 20, 30, 40}, ir.getFrame());

		// setFrame copies too: the later change to given leaves index 1 at 20.
		ir.setFrame(given);
		given[1] = 99;
		assertArrayEquals(new int[] {99, 20, 30, 40}, ir.getFrame());
	}
}
