/*
 * Runs CIRControl's requests on the main looper one at a time. Transmit, learn, firmware and reset
 * requests are copied into mWaiting. mRunNext is posted only when not already pending, takes one
 * request per run and reposts itself while more wait. Discard removes a waiting request by its
 * UUID, and cancel gives every waiting one ERR_CANCEL. A droppable transmit is refused while
 * anything waits. Replies go only to registered clients and echo the request's UUID.
 */
package com.htc.cirmodule;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.htc.circontrol.CIRControl;
import com.htc.htcircontrol.HtcIrData;
import com.htc.htcircontrol.HtcIrInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * STAND-IN for the IR service that CIRControl binds to (com.htc.cirmodule.CIRControlService),
 * which is not part of this project. It answers CIRControl's messages by driving the IR device
 * through HtcIrInterface, whose natives come from the device stand-in in stubs/native.
 * Used by the tests and the example only.
 */
public class CIRControlService extends Service {

	private static final String TAG_DEBUG = "CIRControlService";

	private final ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	// Commands waiting to run, in order; each is a copy of the message that brought it
	private final ArrayList<Message> mWaiting = new ArrayList<Message>();
	private final Handler mHandler = new IncomingHandler();
	private final Messenger mMessenger = new Messenger(mHandler);

	private final Runnable mRunNext = new Runnable() {
		public void run() {
			if (mWaiting.isEmpty()) {
				return;
			}
			runCommand(mWaiting.remove(0));
			if (!mWaiting.isEmpty()) {
				mHandler.post(this);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		System.loadLibrary("htcir");
		HtcIrInterface.enableIR(1);
	}

	@Override
	public void onDestroy() {
		HtcIrInterface.enableIR(0);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	class IncomingHandler extends Handler {
		IncomingHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			Log.w(TAG_DEBUG, "Got command " + msg.what);
			switch (msg.what) {
				case CIRControl.MSG_CMD_REGISTER_CLIENT:
					mClients.add(msg.replyTo);
					break;
				case CIRControl.MSG_CMD_UNREGISTER_CLIENT:
					mClients.remove(msg.replyTo);
					break;
				case CIRControl.MSG_CMD_TRANSMIT_IR:
					if (msg.getData().getBoolean(CIRControl.KEY_DROPPABLE) && !mWaiting.isEmpty()) {
						answer(msg, CIRControl.ERR_CMD_DROPPED, resultOf(msg));
						break;
					}
					// fall through: queued like the others
				case CIRControl.MSG_CMD_LEARN_IR:
				case CIRControl.MSG_CMD_GET_FW_VER:
				case CIRControl.MSG_CMD_RESET:
					mWaiting.add(Message.obtain(msg));
					if (!mHandler.hasCallbacks(mRunNext)) {
						mHandler.post(mRunNext);
					}
					break;
				case CIRControl.MSG_CMD_DISCARD:
					discard(msg);
					break;
				case CIRControl.MSG_CMD_CANCEL:
					for (Message waiting : mWaiting) {
						answer(waiting, CIRControl.ERR_CANCEL, resultOf(waiting));
					}
					mWaiting.clear();
					answer(msg, HtcIrInterface.cancelIR(), resultOf(msg));
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	private void discard(Message msg) {
		Serializable id = msg.getData().getSerializable(CIRControl.KEY_DISCARD_ID);
		int error = CIRControl.ERR_CMD_FAILED;

		for (Iterator<Message> it = mWaiting.iterator(); it.hasNext();) {
			if (it.next().getData().getSerializable(CIRControl.KEY_RESULT_ID).equals(id)) {
				it.remove();
				error = CIRControl.ERR_NONE;
				break;
			}
		}
		Bundle result = resultOf(msg);
		result.putSerializable(CIRControl.KEY_DISCARD_ID, id);
		answer(msg, error, result);
	}

	private void runCommand(Message msg) {
		Bundle data = msg.getData();
		Bundle result = resultOf(msg);
		int status;

		switch (msg.what) {
			case CIRControl.MSG_CMD_TRANSMIT_IR:
				status = HtcIrInterface.transmitIR((HtcIrData) data.getSerializable(CIRControl.KEY_COMMAND));
				break;
			case CIRControl.MSG_CMD_LEARN_IR:
				HtcIrData learned = HtcIrInterface.learnIR(data.getInt(CIRControl.KEY_TIMEOUT));
				result.putSerializable(CIRControl.KEY_CMD_RESULT, learned);
				status = learned == null ? CIRControl.ERR_LEARNING_TIMEOUT : CIRControl.ERR_NONE;
				break;
			case CIRControl.MSG_CMD_GET_FW_VER:
				result.putInt(CIRControl.KEY_CMD_RESULT, HtcIrInterface.getFirmwareVersion());
				status = CIRControl.ERR_NONE;
				break;
			default:
				status = HtcIrInterface.doReset();
		}
		answer(msg, status, result);
	}

	// The answer's bundle: the request's UUID
	private static Bundle resultOf(Message msg) {
		Bundle result = new Bundle();
		result.putSerializable(CIRControl.KEY_RESULT_ID, msg.getData().getSerializable(CIRControl.KEY_RESULT_ID));
		return result;
	}

	// Answers the client that sent msg, if it is registered; the device status goes into arg2 as it is
	private void answer(Message msg, int status, Bundle result) {
		int what;
		int arg1 = CIRControl.MSG_ARG_NORMAL;

		switch (msg.what) {
			case CIRControl.MSG_CMD_TRANSMIT_IR:
				what = CIRControl.MSG_RET_TRANSMIT_IR;
				if (msg.getData().getBoolean(CIRControl.KEY_DROPPABLE)) {
					arg1 = CIRControl.MSG_ARG_DROPPABLE;
				}
				break;
			case CIRControl.MSG_CMD_LEARN_IR:
				what = CIRControl.MSG_RET_LEARN_IR;
				break;
			case CIRControl.MSG_CMD_GET_FW_VER:
				what = CIRControl.MSG_RET_GET_FW_VER;
				break;
			case CIRControl.MSG_CMD_RESET:
				what = CIRControl.MSG_RET_RESET;
				break;
			case CIRControl.MSG_CMD_DISCARD:
				what = CIRControl.MSG_RET_DISCARD;
				break;
			default:
				what = CIRControl.MSG_RET_CANCEL;
		}
		if (!mClients.contains(msg.replyTo)) {
			Log.e(TAG_DEBUG, "answer: not a registered client");
			return;
		}
		Message ret = Message.obtain(null, what, arg1, status);
		ret.setData(result);
		try {
			msg.replyTo.send(ret);
		} catch (RemoteException e) {
			mClients.remove(msg.replyTo);
		}
	}
}
