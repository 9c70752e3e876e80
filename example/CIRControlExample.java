/*
 * Runs a sample client of CIRControl under Robolectric. The test registers the service's messenger
 * binder for the bind intent, then App creates and starts the control with itself as the answer
 * handler. When the started answer arrives, App queues four requests and keeps the UUID of the
 * last one, reset. When the answer carrying that UUID comes in, App stops the control. All of this
 * happens inside the single idle() of the main looper.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.htc.circontrol.CIRControl;
import com.htc.cirmodule.CIRControlService;
import com.htc.htcircontrol.HtcIrData;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's use of CIRControl, run under Robolectric as the Android host:
 * mvn -q test -Dtest=CIRControlExample
 */
@RunWith(RobolectricTestRunner.class)
public class CIRControlExample {

	/** The app's part: CIRControl on the main thread, and a Handler that prints every answer. */
	static class App extends Handler {
		/**
		 * This array is indexed directly by msg.what, so an answer code outside 0 to 8 would throw
		 * ArrayIndexOutOfBoundsException instead of printing.
		 */
		private static final String[] NAMES = {"?", "MSG_RET_LEARN_IR", "MSG_RET_TRANSMIT_IR", "?",
				"MSG_RET_GET_FW_VER", "MSG_RET_RESET", "MSG_RET_CANCEL", "MSG_RET_DISCARD", "MSG_RET_STARTED"};
		private final CIRControl control;
		private UUID last;

		App(Context context) {
			// The handler is bound to the main looper so that its answers are dispatched there and
			// run by the test's idle() call.
			super(Looper.getMainLooper());
			control = new CIRControl(context, this);
			control.start();
		}

		@Override
		public void handleMessage(Message msg) {
			Object result = msg.getData().get(CIRControl.KEY_CMD_RESULT);
			if (result instanceof HtcIrData) {
				result = "frame " + Arrays.toString(((HtcIrData) result).getFrame());
			}
			System.out.println(NAMES[msg.what] + " arg1=" + msg.arg1 + " arg2=" + msg.arg2
					+ " id=" + msg.getData().get(CIRControl.KEY_RESULT_ID) + " result=" + result);

			if (msg.what == CIRControl.MSG_RET_STARTED) {
				int[] frame = {340, 170, 21, 21, 21, 64, 21, 1500};
				System.out.println("transmitting frame " + Arrays.toString(frame));
				control.getFirmwareVersion();
				// The service runs queued requests one by one in arrival order, so reset, sent
				// last, is also answered last, and stopping on its answer loses none of the
				// others. With droppable false, this transmit is queued even though the firmware
				// request is still waiting.
				control.transmitIRCmd(new HtcIrData(1, 38000, frame), false);
				control.learnIRCmd(10);
				last = control.reset();
			} else if (msg.getData().get(CIRControl.KEY_RESULT_ID).equals(last)) {
				control.stop();
				System.out.println("stopped: isStarted=" + control.isStarted());
			}
		}
	}

	@Test
	public void run() {
		Application application = RuntimeEnvironment.getApplication();
		// The host's part: the service stand-in answers the bind intent
		CIRControlService service = Robolectric.setupService(CIRControlService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName("com.htc.cirmodule", "com.htc.cirmodule.CIRControlService"), service.onBind(null));
		new App(application);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
