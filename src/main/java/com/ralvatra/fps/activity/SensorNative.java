/*
 * Java side of a native fingerprint sensor library. It loads the library, registers this object
 * through InitJni, and starts capture, enrol, verify or finger-wait operations, each on a new
 * thread that blocks in a native call. notify maps sensor event codes to Handler messages for the
 * callback that the start method installed. The callback, thread, op_mark and has_stoped are
 * static, so all instances share one tracked operation. abort sets has_stoped so that later notify
 * calls are dropped, asks the native side to exit, and joins the thread. InitPara must run before
 * images arrive, because it sets the width and height used to build bitmaps.
 */
package com.ralvatra.fps.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

final public class SensorNative {
    private static final String LOG_TAG = "SensorNative";

    /**
     * Handler message codes (Message.what) that notify sends to the callback.
     */
    public static final int MSG_CAPTURE_SUCCESSFUL  = 0;
    public static final int MSG_CAPTURE_TIMEOUT     = 1;
    public static final int MSG_ENROL_OP_SUCCESSFUL = 3;
    public static final int MSG_VERIFY_OP_SUCCESSFUL= 4;
    public static final int MSG_WAITING_FOR_FINGER  = 5;
    public static final int MSG_ERROR               = 6;
    public static final int MSG_CANCLE              = 7;

    /**
     * Number of result ints that notify copies into the op_result array. InitPara sets it to 12
     * when fact_mode is true and 6 otherwise.
     */
    public static int FPS_MAX_RESULT_BUFFER_SIZE  = 12;
    private static Thread                         mThread = null;

    // msg value
    private static final int FINGERPRINT_ERROR              = -1;
    private static final int FINGERPRINT_ACQUIRED           = 1;
    private static final int FINGERPRINT_TEMPLATE_ENROLLING = 3;
    private static final int FINGERPRINT_AUTHENTICATED      = 5;
    private static final int FINGERPRINT_WAIT_FINGER        = 6;

    // 0: capture, 1: enrol, 2: verify
    private static int op_mark = 2;
    /**
     * Set by abort and cleared by every start method. While true, notify ignores all events.
     */
    private static boolean has_stoped = false;
    private Bitmap bitmap;
    private int mWidth, mHeight;

    private static Handler mCallback;
    static {
        Log.d(LOG_TAG,"SensorNative static");
        // Loading in the static initializer binds the native methods before any instance can call
        // them.
        System.loadLibrary("fps_jni_apk");
        Log.d(LOG_TAG, "loadlibrary success");
    }

    private static boolean IsThreadExit = true;

    public SensorNative() {
        Log.d(LOG_TAG, " public SensorNative ");
        // Passes this instance to the native layer.
        InitJni(this);
    }

    @SuppressWarnings("unused")
    void notify(int msg, int arg1, int arg2, int[] arg3) {
        Log.d(LOG_TAG, "notify enter! msg = " + msg + ", arg1 = " + arg1 + ", arg2 = " + arg2 + ", has_stoped = " + has_stoped);

        if (has_stoped) {
           return;
        }

        if (null == mCallback) {
            Log.d(LOG_TAG, "notify enter! mCallback = null, do nothing !");
            return;
        }

        switch (msg) {
        case FINGERPRINT_ACQUIRED: {
                Message m;

                // An arg1 of -255 sends the message without an image. Otherwise arg3 holds one
                // pixel per int in row-major order, so for a width of 4, pixel (x=1, y=2) is at
                // index 1 + 2*4 = 9. Each int is truncated to one byte for ALPHA_8.
                if (arg1 != -255) {
                    Log.d(LOG_TAG, "FINGERPRINT_ACQUIRED arg3[3] = " + arg3[0] + "," + arg3[1] + ","
                        + arg3[2] + "," + arg3[3] + "," + arg3[4]);

                    bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ALPHA_8);
                    ByteBuffer mBuf = ByteBuffer.allocate(mWidth * mHeight);
                    for (int x = 0; x < mWidth; ++x) {
                        for (int y = 0; y < mHeight; ++y) {
                            mBuf.put(x + y * mWidth, (byte) arg3[x + y * mWidth]);
                        }
                    }
                    bitmap.copyPixelsFromBuffer(mBuf);
                    // A new bitmap is built for every image, so the receiver can keep the one it
                    // is handed.
                    m = mCallback.obtainMessage(MSG_CAPTURE_SUCCESSFUL, arg1, 0, bitmap);
                    mCallback.sendMessage(m);
                } else {
                    m = mCallback.obtainMessage(MSG_CAPTURE_SUCCESSFUL, arg1, 0);
                    mCallback.sendMessage(m);
                }

                // A nonnegative arg1 ends the capture by clearing the callback and resetting
                // op_mark to 0. A negative arg1 keeps the callback for further events.
                if (arg1 >= 0) {
                    mCallback = null;
                    op_mark = 0;
                }
                return;
            }
        case FINGERPRINT_TEMPLATE_ENROLLING: {
                Message m = new Message();
                m.what = MSG_ENROL_OP_SUCCESSFUL;
                Bundle b = new Bundle();

                // Copies the first FPS_MAX_RESULT_BUFFER_SIZE ints; a shorter arg3 throws
                // ArrayIndexOutOfBoundsException.
                int[] buffer_result = new int[FPS_MAX_RESULT_BUFFER_SIZE];
                for (int i = 0; i < FPS_MAX_RESULT_BUFFER_SIZE; i++) {
                    buffer_result[i] = arg3[i];
                }
                b.putIntArray("op_result", buffer_result);

                m.setData(b);

                m.arg1 = arg1;
                m.arg2 = arg2;
                mCallback.sendMessage(m);

                // A nonzero arg2 (for example 3) keeps the callback for further enrol events. An
                // arg2 of 0 breaks out, and the callback is cleared below.
                if (0 != arg2) {
                    return;
                }
                break;
            }
        case FINGERPRINT_AUTHENTICATED: {
                Message m = new Message();
                m.what = MSG_VERIFY_OP_SUCCESSFUL;
                Bundle b = new Bundle();

                int[] buffer_result = new int[FPS_MAX_RESULT_BUFFER_SIZE];
                for (int i = 0; i < FPS_MAX_RESULT_BUFFER_SIZE; i++) {
                    buffer_result[i] = arg3[i];
                }
                b.putIntArray("op_result", buffer_result);

                m.setData(b);

                m.arg1 = arg1;
                mCallback.sendMessage(m);

                // An arg1 of 0 keeps the callback. Any other value falls through and clears it.
                if (0 == arg1) {
                    return;
                }
                break;
            }
        case FINGERPRINT_WAIT_FINGER: {
                // op_mark tells the receiver which operation is waiting. It is then reset to 2.
                Message m = mCallback.obtainMessage(MSG_WAITING_FOR_FINGER, op_mark, 0);
                mCallback.sendMessage(m);
                op_mark = 2;
                break;
            }
        case FINGERPRINT_ERROR: {
            // Errors keep the callback installed.
            Message m = mCallback.obtainMessage(MSG_ERROR, arg1, 0);
            mCallback.sendMessage(m);
                return;
            }
        default:
            Log.d(LOG_TAG, "fingerprint: invalid msg = " + msg);
            break;
        }
        // Reached only through the break paths above, which clear the callback once the event has
        // been delivered.
        mCallback = null;
    }

    public native int CaptureNative(int num) throws java.io.IOException, InterruptedException;

    public native int EnrolNative(int user_id, int finger_id) throws java.io.IOException, InterruptedException;

    public native int VerifyNative(int op_flag) throws java.io.IOException, InterruptedException;

    public native void SendCmd(int cmdid, int num);

    public native int FpsDelTemplate(int fps_index);

    public native void Init(char[] path, int path_len, boolean fact_mode, int width, int height, int max_fingers_allowed, int finger_all_enroll_times, int finger_single_enroll_times);

    public native void InitJni(SensorNative object);

    public native void SetCutbit(int bit_flag);

    public native int WaitForFingerState(boolean finger);

    public native void ReadResult(int[] buffer_result);

    public native int IsFingerExist(int is_delete_para);

    public native void SetShouldExit(boolean is_exit);

    public native void SetFingerWakeup(int cmd);

    private void exitThreads() throws InterruptedException {
        // Does nothing when no thread is tracked. SetShouldExit(true) comes before join so that
        // the blocking native call can return; join waits until it does.
        if (mThread != null) {
            Log.d(LOG_TAG, "exitThreads  mThread != " + mThread + ", mCallback = " + mCallback);
            SetShouldExit(true);
            mThread.join();
            mThread = null;
        }
    }

    /**
     * The start methods replace mCallback and mThread without stopping the running thread, so
     * abort only joins the most recently started thread.
     */
    public synchronized void startCapture(Handler callback, final int num) {
        Log.d(LOG_TAG, "startCapture() enter!");
        mCallback = callback;
        has_stoped = false;
        Log.d(LOG_TAG, "startCapture() enter SetShouldExit after");
        mThread = new Thread(new Runnable() {
            public void run() {
                int result = -1;
                try   {
                    IsThreadExit = false;
                    // op_mark is set on the worker thread just before the native call; wait events
                    // report it through notify.
                    op_mark = 0;
                    result = CaptureNative(num);
                } catch (IOException e) {
                   e.printStackTrace();
                } catch (InterruptedException e) {
                   // An interrupt ends the thread without logging a result.
                   return;
                }

                Log.d(LOG_TAG, "startCapture return result = " + result);
            }
        });
        mThread.start();
    }

    public synchronized void startEnrol(Handler callback, final int user_id, final int finger_id) {
        mCallback = callback;
        has_stoped = false;
        Log.d(LOG_TAG, "startEnrol  user_id = " + user_id + ", FPS_MAX_RESULT_BUFFER_SIZE = " + FPS_MAX_RESULT_BUFFER_SIZE);
        mThread = new Thread(new Runnable() {
            public void run() {
                int result = -1;
                try {
                    IsThreadExit = false;
                    // Enrol marks op_mark as 1 before blocking in EnrolNative.
                    op_mark = 1;
                    result = EnrolNative(user_id, finger_id);
                } catch (IOException e) {
                   e.printStackTrace();
                } catch (InterruptedException e) {
                   return;
                }

                Log.d(LOG_TAG, "startEnrol return from EnrolNative result = " + result + ", user_id = " + user_id + "\n"
                                + ", op_mark = " + op_mark);
            }
        });
        mThread.start();
    }

    public synchronized void startVerify(Handler callback, final int op_flag) {
        mCallback = callback;
        has_stoped = false;
        mThread = new Thread(new Runnable() {
            public void run() {
                Log.d(LOG_TAG, "startVerify mThread.run() FPS_MAX_RESULT_BUFFER_SIZE = " + FPS_MAX_RESULT_BUFFER_SIZE + ", op_flag = " + op_flag);

                int result = -1;
                try {
                    IsThreadExit = false;
                    Log.d(LOG_TAG, "startVerify mThread.run() IsThreadExit = " + IsThreadExit);
                    // Verify marks op_mark as 2 before blocking in VerifyNative.
                    op_mark = 2;
                    result = VerifyNative(op_flag);
                } catch (IOException e) {
                   e.printStackTrace();
                } catch (InterruptedException e) {
                   return;
                }

                Log.d(LOG_TAG, "startVerify return from VerifyNative result = "
                      + result + ", IsThreadExit = " + IsThreadExit);
            }
        });
        mThread.start();
    }

    public synchronized void startWait(Handler callback, final boolean is_finger_on) {
        Log.d(LOG_TAG, "startWait() enter!");

        mCallback = callback;
        has_stoped = false;
        mThread = new Thread(new Runnable() {
            public void run() {
                int result = -1;
                IsThreadExit = false;
                // WaitForFingerState declares no checked exceptions, so no try block is needed
                // here.
                result = WaitForFingerState(is_finger_on);
                Log.d(LOG_TAG, "startWait() result = " + result);
            }
        });
        mThread.start();
    }

    public synchronized void abort() {
        try {
            // has_stoped is set before the join, so events that arrive while the thread is winding
            // down are ignored. Because the method is synchronized, no start method can run until
            // the join returns.
            has_stoped = true;
            exitThreads();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "interrupted while waiting for threads to finish.");
            e.printStackTrace();
        }
    }

    public void StartSendCmd(int cmd, int data) {
        Log.d(LOG_TAG, "StartSendCmd cmd = " + cmd + ", data = " + data);
        SendCmd(cmd, data);
        Log.d(LOG_TAG, "StartSendCmd exit");
    }

    public void StartReadResult(int[] buffer_result) {
        Log.d(LOG_TAG, "StartReadResult");
        ReadResult(buffer_result);
    }

    public void FaeSetCutbit(int bit_flag) {
        Log.d(LOG_TAG, "oem FaeSetCutbit=" + bit_flag);
        SetCutbit(bit_flag);
    }

    public void InitPara(char[] path, int path_len, boolean fact_mode, int width, int height, int max_fingers_allowed, int finger_all_enroll_times, int finger_single_enroll_times) {
        Log.d(LOG_TAG, "InitPara");

        // Sets how many result ints notify copies for enrol and verify events.
        if (fact_mode) {
            FPS_MAX_RESULT_BUFFER_SIZE = 12;
        } else {
            FPS_MAX_RESULT_BUFFER_SIZE = 6;
        }
        mWidth = width;
        mHeight = height;
        // Creates a bitmap at the new size before the native Init call; notify replaces it
        // whenever an image arrives.
        bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ALPHA_8);
        Init(path, path_len, fact_mode, mWidth, mHeight, max_fingers_allowed, finger_all_enroll_times, finger_single_enroll_times);
    }
}
