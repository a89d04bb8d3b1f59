/*
 * An Android service that publishes one binder for fingerprint enrollment, verification, query,
 * deletion and sensor-mode commands. Each binder call goes to SensorNative. Results come back as
 * Messages on mHandler, which passes them to the receiver held by the current auth or enroll
 * ClientMonitor. The static client fields, mFingerId, mBeCanceled and the counts set by init are
 * shared by every call. Starting either operation first stops every pending one. init must run
 * before enrolling: until then mFingerCount is 0, so any explicit slot is rejected, and the
 * template directories may not exist.
 */
package com.ralvatra.fps;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.ralvatra.fps.activity.SensorNative;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.NoSuchElementException;

@SuppressLint("HandlerLeak")
public class FingerprintService extends Service {
	private static final String TAG = "FingerprintService";
	private static final boolean DEBUG = true;

	private SensorNative sensornative;
	/**
	 * Base directory. Template files live under files/template/ beneath it, and init creates both
	 * levels.
	 */
	private static String templateString = "/data/data/com.ralvatra.fps/";

	// how long the failed attempt counter stays up before it is reset
	private static final long FAIL_LOCKOUT_TIMEOUT_MS = 30 * 1000;

	/**
	 * Bit 0 of op_flag in startAuthentication sets mNeedFDetect; FINGER_NEED_UP_FIRST appears only
	 * in a log line.
	 */
	private static final int FINGER_NEED_FINGER_DETECTED 	= 1;
	private static final int FINGER_NEED_UP_FIRST 			= 3;

	private static final int FINGER_ENROLLED = 1;
	private static final int FINGER_VERIFIED = 2;

	
	/**
	 * Set by stopVerify and stopEnroll, and cleared when a new verify or enroll starts. While it
	 * is true, handleMessage drops every message except verify results.
	 */
	private static boolean mBeCanceled = false;

	/**
	 * Set by startEnroll to 100 * slot + 1, then replaced by the id the sensor reports on an
	 * enroll success. It is also sent with enroll error results.
	 */
	private static int mFingerId = 0;
	/**
	 * Both counts come only from init; mFingerCount bounds the slot checks in startEnroll and
	 * query.
	 */
	private static int mTemplatesCount;
	private static int mFingerCount;

	/**
	 * At most one client per operation; the start methods remove any existing clients before
	 * installing a new one.
	 */
	private static ClientMonitor mAuthClient = null;
	private static ClientMonitor mEnrollClient = null;

	private static boolean mNeedFDetect;

	/**
	 * Consecutive failed verifies. It is zeroed on a match, on a new authentication, on
	 * stopAuthentication and by the lockout reset.
	 */
	private int mFailedAttempts;

	@Override
	public void onCreate() {
		super.onCreate();
		sensornative = new SensorNative();
		Log.v(TAG, "application start");
		
		// Registers the binder through reflection on ServiceManager.addService. Each failure is
		// only logged, so the service keeps running and stays reachable through onBind.
		try {
			Class<?> serviceManager = Class.forName("android.os.ServiceManager");
			Method method = serviceManager.getMethod("addService", String.class,IBinder.class);
			Log.v(TAG, "start fpservice");
			method.invoke(null, "FingerprintService", mService);
			Log.v(TAG, "add service");
		} catch (ClassNotFoundException e) {
			Log.v(TAG, "ClassNotFoundException");
		} catch (NoSuchMethodException e) {
			Log.v(TAG, "NoSuchMethodException");
		} catch (IllegalAccessException e) {
			Log.v(TAG, "IllegalAccessException");
		} catch (InvocationTargetException e) {
			Log.v(TAG, "InvocationTargetException");
		}
		
		Log.v("fpservice", "application finish");
	}

	/**
	 * First clears read, write and execute for everyone, then grants them to the owner only, which
	 * leaves the file owner-only rwx.
	 */
	private static void restrictToOwner(File file) {
		file.setReadable(false, false);
		file.setWritable(false, false);
		file.setExecutable(false, false);
		file.setReadable(true, true);
		file.setWritable(true, true);
		file.setExecutable(true, true);
	}

	// takes the handler's lock, so that no client is dropped while handleMessage uses it
	private void removeClient(ClientMonitor client) {
		// A null client is ignored. A client that is no longer current is still destroyed, but
		// only the field that matches it is cleared.
		synchronized (mHandler) {
			Log.d(TAG,"removeClient enter client = " + client);
			if (client == null)
				return;
			client.destroy();
			if (client == mAuthClient) {
				mAuthClient = null;
			} else if (client == mEnrollClient) {
				mEnrollClient = null;
			}
		}
	}

	/**
	 * Links to the client's binder death so the client is removed when its process goes away.
	 */
	private class ClientMonitor implements IBinder.DeathRecipient {
		IFingerprintServiceReceiver receiver;
		IBinder token;

		public ClientMonitor(IBinder token,IFingerprintServiceReceiver receiver) {
			this.token = token;
			this.receiver = receiver;
			try {
				// If linking fails, the client is kept anyway and only a warning is logged.
				token.linkToDeath(this, 0);
			} catch (RemoteException e) {
				Log.w(TAG, "caught remote exception in linkToDeath: ", e);
			}
		}

		/**
		 * Can be called more than once: after the first call the token is null, so unlinkToDeath
		 * is not repeated.
		 */
		public void destroy() {
			if (token != null) {
				try {
					token.unlinkToDeath(this, 0);
				} catch (NoSuchElementException e) {
					Log.e(TAG, "destroy(): " + this + ":", new Exception("here"));
				}
				token = null;
			}
			receiver = null;
		}

		public void binderDied() {
			// The token is cleared before removeClient so destroy skips unlinkToDeath on a binder
			// that is already dead.
			token = null;
			removeClient(this);
			receiver = null;
		}

		@Override
		protected void finalize() throws Throwable {
			try {
				// Runs only for a monitor that still holds a token, meaning removeClient never ran
				// for it.
				if (token != null) {
					Log.w(TAG, "removing leaked reference: " + token);
					removeClient(this);
				}
			} finally {
				super.finalize();
			}
		}
		/**
		 * Returns true when enrollment is over from this client's side: no receiver, a remote
		 * failure, or remaining == 0. For example, remaining 2 returns false.
		 */
		private boolean sendEnrollResult(int fpId, int reason, int remaining) {
			Log.d(TAG,"sendEnrollResult enter fpId = " + fpId + ", reason = "
					+ reason + ", remaining = " + remaining);
			if (receiver == null)
				return true;
			try {
				receiver.onEnrollResult(fpId, reason, remaining);
				if (remaining == 0) {
					return true;
				} else {
					return false;
				}
			} catch (RemoteException e) {
				Log.w(TAG, "Failed to notify EnrollResult:", e);
				return true;
			}
		}
		/**
		 * fpId 0 means no match and raises the failure count; any other id resets it. Returns true
		 * if the receiver is missing or unreachable, or if lockout triggered. For example, a sixth
		 * straight failure makes the count 6 > 5, which posts the reset. Each further failure
		 * before the reset posts another one.
		 */
		private boolean sendAuthenticated(int fpId) {
			boolean result = false;
			boolean authenticated = false;
			if (fpId == 0) {
				mFailedAttempts++;
				authenticated = false;
			} else {
				mFailedAttempts = 0;
				authenticated = true;
			}

			Log.d(TAG,"sendAuthenticated authenticated = " + authenticated
					+ ", fpId = " + fpId);
			if (receiver != null) {
				try {
					// The first argument is always 0 here; only the finger id varies.
					receiver.onAuthenticated(0, fpId);
				} catch (RemoteException e) {
					Log.w(TAG, "Failed to notify Authenticated:", e);
					result = true; // client failed
				}
			} else {
				Log.d(TAG, "sendAuthenticated receiver = null");
				result = true;
			}

			if (mFailedAttempts > 5) {
				mHandler.postDelayed(mLockoutReset, FAIL_LOCKOUT_TIMEOUT_MS);
				result = true;
			}

			return result;
		}
		private final Runnable mLockoutReset = new Runnable() {
			public void run() {
				mFailedAttempts = 0;
			}
		};
		/**
		 * Always returns true; a remote failure is only logged.
		 */
		private boolean sendError(int error) {
			if (receiver != null) {
				try {
					receiver.onError(error);
				} catch (RemoteException e) {
					Log.w(TAG, "Failed to invoke sendError:", e);
				}
			}
			return true;
		}

		/**
		 * Always returns true; a remote failure is only logged, as in sendError.
		 */
		private boolean sendCaptured(Bitmap bm,int op_result) {

			if (receiver != null){
				try {
					receiver.onCaptureImage(bm,op_result);
				} catch (RemoteException e) {
					Log.w(TAG, "Failed to invoke sendError:", e);
				}
			}
			return true;
		}
	}

	private Handler mHandler = new Handler() {
		// Synchronized on the Handler itself, the same lock removeClient and stopPendingOperations
		// take through synchronized (mHandler).
		public synchronized void handleMessage(Message msg) {
			Log.e(TAG, "handled message: " + msg.what
					+ ", arg1 = " + msg.arg1+ ", agr2 = " + msg.arg2);
			// after a cancel only verify results still get through
			if (mBeCanceled && msg.what != SensorNative.MSG_VERIFY_OP_SUCCESSFUL) {
				Log.d(TAG, "handleMessge(): mBeCanceled == true");
				return;
			}
			
			switch (msg.what) {
			case SensorNative.MSG_CAPTURE_SUCCESSFUL: {
				// arg1 == -255 forwards the result with no bitmap. The auth client takes priority
				// over the enroll client, and with neither present the capture is dropped.
				if (msg.arg1 == -255 && mAuthClient != null) {
					Log.d(TAG, " mAuthClient is MSG_CAPTURE_SUCCESSFUL ! msg.arg1 = "+ msg.arg1);
					mAuthClient.sendCaptured(null, msg.arg1);
					break;
				} else if (mAuthClient != null){
					Log.d(TAG, " mAuthClient is MSG_CAPTURE_SUCCESSFUL ! msg.arg1 = "+ msg.arg1);
					mAuthClient.sendCaptured((Bitmap) msg.obj, msg.arg1);
					break;
				} else if(mEnrollClient != null) {
					Log.d(TAG, " mEnrollClient is MSG_CAPTURE_SUCCESSFUL ! msg.arg1 =" + msg.arg1);
					mEnrollClient.sendCaptured((Bitmap) msg.obj, msg.arg1);
					break;
				}
				break;
			}
			case SensorNative.MSG_ENROL_OP_SUCCESSFUL: {
				if (mEnrollClient == null) {
					Log.d(TAG, " mEnrollClient is null ");
					break;
				}
				// arg1 carries the enrolled id and arg2 the captures still needed. mFingerId is
				// passed as both the id and the reason.
				int remaining = msg.arg2;
				mFingerId = msg.arg1;
				Log.d(TAG, "MSG_ENROL_OP_SUCCESSFUL(): remaining = "
						+ remaining + ", mFingerId = " + mFingerId);
				mEnrollClient.sendEnrollResult(mFingerId, mFingerId, remaining);
				// enroll succeeded, no more waiting for next finger...
				if (remaining == 0) {
					// The client is removed first. Then each file in the template directory is
					// restricted to the owner. list() gives null for a missing directory, and the
					// null check covers that case.
					removeClient(mEnrollClient);
					String templateFilePath = null;
					File destDir = new File(templateString + "files/template/");
					String[] files = destDir.list();
					if (files != null && files.length > 0) {
						Log.d(TAG, "HandleMsgFromEnrol files = " + files[0]
								+ ", length = " + files.length);
						for (int i = 0; i < files.length; i++) {
							templateFilePath = templateString + "files/template/" + files[i];
							File destTemplatesFile = new File(templateFilePath);
							if (destTemplatesFile.exists()) {
								restrictToOwner(destTemplatesFile);
							}
						}
					}
				}
				break;
			}
			case SensorNative.MSG_VERIFY_OP_SUCCESSFUL: {
				if (mAuthClient == null) {
					Log.d(TAG, " mAuthClient is null ");
					break;
				}
				int fpId = msg.arg1;
				Log.d(TAG,"handleMessge(): SensorNative.MSG_VERIFY_OP_SUCCESSFUL. fingerId = " + fpId);
				mAuthClient.sendAuthenticated(fpId);
				break;
			}
			case SensorNative.MSG_ERROR: { // enrol step failed
				if (mEnrollClient == null) {
					Log.d(TAG, " mEnrollClient is null ");
					break;
				}
				// arg1 is the failure reason. The template count from init is reported as the
				// remaining value.
				int reason = msg.arg1;
				mEnrollClient.sendEnrollResult(mFingerId, reason,
						mTemplatesCount);
				break;
			}
			default: {
				Log.e(TAG, "unhandled message: " + msg.what);
			}
			}
		}
	};

	/**
	 * Acts only when the token is the same binder object as the current enroll client's. The
	 * sensor is aborted only when the client asked for the stop.
	 */
	void stopEnrollment(IBinder token, boolean initiatedByClient) {
		final ClientMonitor client = mEnrollClient;
		if (client != null && client.token == token) {
			removeClient(mEnrollClient);
			if (initiatedByClient)
				sensornative.abort();
		}
	}

	void stopAuthentication(IBinder token, boolean initiatedByClient) {
		Log.d(TAG, "stopAuthentication entered!");
		final ClientMonitor client = mAuthClient;
		if (client != null && client.token == token) {
			mFailedAttempts = 0;
			removeClient(mAuthClient);
			if (initiatedByClient)
				sensornative.abort();
		}
	}

	private final static int FP_ENROLL = 1;
	private final static int FP_AUTH   = 2;
	private final static int FP_ALL    = 3;
	
	/**
	 * op_flag is a bitmask. For example, FP_AUTH (2) gives 2 & 1 = 0, so enrollment is kept, and 2
	 * & 2 = 2, so authentication stops. Passing each client's own token makes the match in the
	 * stop methods succeed.
	 */
	private void stopPendingOperations(boolean initiatedByClient,int op_flag) {
		synchronized (mHandler) {
			Log.d(TAG, "stopPendingOperations entered! mAuthClient = "
					+ mAuthClient + ", mEnrollClient = " + mEnrollClient +", op_flag = "+ op_flag);
			if (mEnrollClient != null && (FP_ENROLL & op_flag) == FP_ENROLL)
				stopEnrollment(mEnrollClient.token, initiatedByClient);
			if (mAuthClient != null && (FP_AUTH & op_flag) == FP_AUTH){
				stopAuthentication(mAuthClient.token, initiatedByClient);
			}
		}
	}

	void startAuthentication(IBinder token, int op_flag,IFingerprintServiceReceiver receiver) {
		stopPendingOperations(true, FP_ALL);
		mAuthClient = new ClientMonitor(token, receiver);
		// For example, op_flag 3 gives 3 & 1 = 1, so mNeedFDetect is true.
		mNeedFDetect = (FINGER_NEED_FINGER_DETECTED & op_flag) == FINGER_NEED_FINGER_DETECTED;

		Log.d(TAG,"startAuthentication new mAuthClient = " + mAuthClient
				+ ", mNeedFDetect = " + mNeedFDetect + ", op_flag = " + op_flag
				+ ", FINGER_NEED_UP_FIRST = " + FINGER_NEED_UP_FIRST);

		mFailedAttempts = 0;
		// mBeCanceled is cleared only after the sensor starts.
		sensornative.startVerify(mHandler, op_flag);
		mBeCanceled = false;
		Log.d(TAG, "startVerify, mBeCanceled = " + mBeCanceled);
	}

	void startEnrollment(IBinder token, int fpId,IFingerprintServiceReceiver receiver) {
		Log.d(TAG, "shangrui startEnrollment: fingerId = " + fpId);
		stopPendingOperations(true, FP_ALL);
		mEnrollClient = new ClientMonitor(token, receiver);

		// Both arguments hold the same value, because startEnroll set mFingerId to the fpId it
		// passes in.
		sensornative.startEnrol(mHandler, fpId, mFingerId);
		mBeCanceled = false;		
		Log.d(TAG, "startEnrollment, mBeCanceled = " + mBeCanceled
				+ ", mFingerId = " + mFingerId);
	}

	/**
	 * Only startVerify and startEnroll are synchronized on the stub; the other calls run
	 * unsynchronized.
	 */
	private IFingerprintService.Stub mService = new IFingerprintService.Stub() {
		public synchronized void startVerify(IBinder token, int op_flag,
				IFingerprintServiceReceiver receiver) throws RemoteException {
			Log.d(TAG, "startVerify op_flag = " +op_flag);
			startAuthentication(token, op_flag,receiver);
		}

		public void stopVerify(IBinder token) throws RemoteException {
			Log.d(TAG, "stopVerify");
			// Stops only the auth client, then sets the flag that makes handleMessage drop
			// non-verify messages.
			stopPendingOperations(true, FP_AUTH);
			mBeCanceled = true;
			Log.d(TAG, "stopVerify, mBeCanceled = " + mBeCanceled);
		}

		public void init(char payload[], int size, int width, int height,
				int finger_number, int templates_number, int max_templates)
				throws RemoteException {
			Log.d(TAG, "init");
			
			String s = templateString;
			s += "files/";
			File destDir = new File(s);
			// Owner-only permissions are applied only to directories this call creates.
			if (!destDir.exists()) {
			    	destDir.mkdirs();	
				restrictToOwner(destDir);
			}
			s += "template/";
			File template = new File(s);
			if (!template.exists()) {
				template.mkdirs();
				restrictToOwner(template);
			}
			
			mTemplatesCount = templates_number;
			mFingerCount = finger_number;
			sensornative.InitPara(payload, size, true, width, height,finger_number, templates_number, max_templates);
		}

		public synchronized void startEnroll(IBinder token, int fpId,IFingerprintServiceReceiver receiver) throws RemoteException {

			Log.d(TAG, "startEnroll userid = " + fpId
					+ ", mBeCanceled = " + mBeCanceled);
			// the low 4 bits pick the finger slot; with none given,
			// the first free slot is used.
			int slot = fpId & 0x0f;
			// For example, fpId 0x23 gives slot 3; if mFingerCount is at least 3, mFingerId
			// becomes 301. Slot 0 probes slots 1 to 5 through query, whatever mFingerCount is.
			// Each probe stops all pending operations. A slot out of range returns without
			// starting enrollment.
			if (slot > 0 && slot <= mFingerCount) {
				mFingerId = 100 * slot + 1; // slot * 100 + 1
			} else if (slot == 0) {	
				if (query(token, 0x01) == 0) {
					mFingerId = 1 * 100 + 1;

				} else if (query(token, 0x02) == 0) {
					mFingerId = 2 * 100 + 1;

				} else if (query(token, 0x03) == 0) {
					mFingerId = 3 * 100 + 1;

				} else if (query(token, 0x04) == 0) {
					mFingerId = 4 * 100 + 1;

				} else if (query(token, 0x05) == 0) {
					mFingerId = 5 * 100 + 1;

				} else {
					Log.d(TAG, "startEnroll userid error, returned !");
					return;
				}
				
			} else {
				Log.d(TAG, "startEnroll userid error, returned !");
				return;
			}
			startEnrollment(token, mFingerId,receiver);
		}

		public void stopEnroll(IBinder token) throws RemoteException {
			Log.d(TAG, "stopEnroll mFingerId = " + mFingerId);
			stopPendingOperations(true, FP_ENROLL);
			mBeCanceled = true;

			Log.d(TAG, "stopEnroll, mBeCanceled = " + mBeCanceled);
		}

		public void delete(IBinder token, int fpId,IFingerprintServiceReceiver receiver)
				throws RemoteException {
			Log.d(TAG, "delete fingerId = " + fpId);
			sensornative.FpsDelTemplate(fpId);
		}

		// fpId 0 means all slots. A status of 3 returns 0. For all slots, when slot 1 reports 0,
		// slots 2 to mFingerCount are checked until one reports 1, and the last status is
		// returned. For example, if slot 1 gives 0 and slot 2 gives 1, the result is 1.
		public int query(IBinder token, int fpId) throws RemoteException {
            Log.d(TAG, "query fingerid = " + fpId);
            stopPendingOperations(true, FP_ALL);
            int status = 0;
            boolean needQueryAll = false;
            if(fpId == 0){
               fpId = 1;
               needQueryAll = true;
            }
            status = sensornative.IsFingerExist(fpId);
            if(status == 3)
                return 0;
            
            if(needQueryAll && status == 0){
                for (int i = 2; i <= mFingerCount; i++) {
                	status = sensornative.IsFingerExist(i);
                	Log.d(TAG, "query fingerid = " + i + ", status = " + status);
                	if(status == 1){
                		break;
                	}
                }
            
            }
            return status;
		}

		@Override
		public void setSensorMode(IBinder token, int cmd, int data)
				throws RemoteException {
			Log.d(TAG, "sendCmd cmd = " + cmd + ", data = " + data);
			// Passes the command and data to the sensor unchanged.
			sensornative.StartSendCmd(cmd, data);
		}
	};

	public IBinder onBind(Intent intent) {
		Log.d(TAG, "fingerprints onBind");
		// The same binder that onCreate registered with ServiceManager.
		return mService;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "fingerprints onUnbind");
		// Aborts the sensor but leaves the client fields and mBeCanceled as they are.
		sensornative.abort();
		return super.onUnbind(intent);
	}
}
