/*
 * Checks CIRControl against CIRControlService, run in-process by Robolectric. setUp maps the bind
 * intent for CIRSERVICE_PACKAGE and CIRSERVICE_CLASS to the service's binder, then builds a
 * control whose main-looper handler copies every answer into answers. Each test makes its requests
 * before idle(), which delivers the connection, the queued commands and the replies. answer() then
 * finds a reply by its kind and by the UUID the request returned.
 */
package com.htc.circontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.htc.cirmodule.CIRControlService;
import com.htc.htcircontrol.HtcIrData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CIRControlTest {

	private static final int[] FRAME = {340, 170, 21, 21, 21, 64, 21, 1500};

	private final List<Message> answers = new ArrayList<Message>();
	private Application application;
	private CIRControl control;

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		// The host's part: the service stand-in answers the bind intent
		CIRControlService service = Robolectric.setupService(CIRControlService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(CIRControl.CIRSERVICE_PACKAGE, CIRControl.CIRSERVICE_CLASS), service.onBind(null));
		control = new CIRControl(application, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message is copied with Message.obtain because the looper recycles the
				// original once handleMessage returns.
				answers.add(Message.obtain(msg));
			}
		});
	}

	private void idle() {
		// Runs every message and runnable on the main looper, including ones queued while it runs,
		// so the connection, the service's work and all answers finish here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void start() {
		control.start();
		idle();
	}

	// The answer of kind what that carries id under KEY_RESULT_ID, or null
	private Message answer(int what, UUID id) {
		// Returns the first match. id must not be null, since it is the receiver of equals.
		for (Message msg : answers) {
			if (msg.what == what && id.equals(msg.getData().getSerializable(CIRControl.KEY_RESULT_ID))) {
				return msg;
			}
		}
		return null;
	}

	@Test
	public void connectAndStop() {
		assertFalse(control.isStarted());
		start();
		assertEquals(CIRControl.MSG_RET_STARTED, answers.get(0).what);
		assertTrue(control.isStarted());
		control.stop();
		assertFalse(control.isStarted());
		// Once the control is stopped, requests return null instead of a UUID.
		assertNull(control.reset());

		// Stopped before the connection arrives: the binding is released too
		control.start();
		control.stop();
		idle();
		// start and stop both run before idle, so the connection has not been delivered yet. The
		// empty list shows that stop still unbound it.
		assertTrue(shadowOf(application).getBoundServiceConnections().isEmpty());
		assertFalse(control.isStarted());
	}

	@Test
	public void transmitACodeAndLearnItBack() {
		start();
		UUID sent = control.transmitIRCmd(new HtcIrData(3, 38000, FRAME), false);
		UUID learnt = control.learnIRCmd(10);
		idle();

		assertEquals(CIRControl.ERR_NONE, answer(CIRControl.MSG_RET_TRANSMIT_IR, sent).arg2);
		Message msg = answer(CIRControl.MSG_RET_LEARN_IR, learnt);
		assertEquals(CIRControl.ERR_NONE, msg.arg2);
		HtcIrData ir = (HtcIrData) msg.getData().getSerializable(CIRControl.KEY_CMD_RESULT);
		// The learn answer holds the frame, repeat count 3 and frequency 38000 of the transmit
		// before it, so this round trip checks what the transmit sent.
		assertArrayEquals(FRAME, ir.getFrame());
		assertEquals(3, ir.getRepeatCount());
		assertEquals(38000, ir.getFrequency());
	}

	@Test
	public void cancel() {
		start();
		UUID id = control.cancelCommand();
		idle();
		assertNotNull(answer(CIRControl.MSG_RET_CANCEL, id));
	}

	@Test
	public void firmwareVersionReachesTheHandler() {
		start();
		UUID id = control.getFirmwareVersion();
		idle();
		Message msg = answer(CIRControl.MSG_RET_GET_FW_VER, id);
		assertEquals(CIRControl.ERR_NONE, msg.arg2);
		assertTrue(msg.getData().containsKey(CIRControl.KEY_CMD_RESULT));
	}

	@Test
	public void resetReachesTheHandler() {
		start();
		UUID id = control.reset();
		idle();
		assertEquals(CIRControl.ERR_NONE, answer(CIRControl.MSG_RET_RESET, id).arg2);
	}

	@Test
	public void discardAWaitingCommand() {
		start();
		UUID sent = control.transmitIRCmd(new HtcIrData(1, 38000, FRAME), false);
		// Both requests are sent before idle, so the service handles the discard while the
		// transmit is still waiting, and the transmit never gets an answer.
		UUID id = control.discardCommand(sent);
		idle();
		assertEquals(CIRControl.ERR_NONE, answer(CIRControl.MSG_RET_DISCARD, id).arg2);
		assertNull(answer(CIRControl.MSG_RET_TRANSMIT_IR, sent));
	}

	@Test
	public void commandsBeforeStartAndTooLongATimeout() {
		assertNull(control.transmitIRCmd(new HtcIrData(1, 38000, FRAME), false));
		assertNull(control.learnIRCmd(10));
		assertNull(control.getFirmwareVersion());
		assertNull(control.cancelCommand());
		assertNull(control.discardCommand(UUID.randomUUID()));
		// A timeout of 121 throws even though the control is not started, so the timeout is
		// checked before the started state. A timeout of 10, used elsewhere, is accepted.
		assertThrows(IllegalArgumentException.class, () -> control.learnIRCmd(121));
	}
}
