/*
 * Exercises SensorNative directly, without the service. A Handler on the main looper copies each
 * message it gets, since the looper recycles the original after handleMessage returns. await runs
 * the looper until enough messages arrive or ten seconds pass. The single test inits a 4x2 sensor
 * and then checks, in order, a capture, the read-back of the last result, a wait for the finger to
 * lift and the cut-bit setting. The order matters because each step reads the state that the step
 * before left.
 */
package com.ralvatra.fps.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensorNativeTest {
    private static final int[] IMAGE = {1, 2, 3, 4, 5, 6, 7, 8};

    private final List<Message> messages = new ArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };

    private void await(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (messages.size() < count && System.currentTimeMillis() < end);
    }

    @Test
    public void captureWaitReadResultAndCutbitReachTheSensor() throws Exception {
        SensorNative sensor = new SensorNative();
        char[] path = "/nonexistent/".toCharArray();
        // The folder does not exist; none of the steps below reads templates, so no folder is
        // needed.
        sensor.InitPara(path, path.length, true, 4, 2, 5, 1, 5);

        sensor.startCapture(handler, 1);
        ShadowSensorNative.touch(IMAGE);
        await(1);
        assertEquals(SensorNative.MSG_CAPTURE_SUCCESSFUL, messages.get(0).what);
        assertEquals(0, messages.get(0).arg1);
        // row-major: x=3, y=1 of a 4 wide image is entry 3 + 1*4
        Bitmap bitmap = (Bitmap) messages.get(0).obj;
        // Entry 7 of IMAGE is 8, and the assertion expects that value in the pixel's alpha
        // channel.
        assertEquals(8, Color.alpha(bitmap.getPixel(3, 1)));

        int[] result = new int[12];
        sensor.StartReadResult(result);
        // The last event's data was the eight image values padded with zeros to twelve entries,
        // which StartReadResult copies into result.
        assertArrayEquals(Arrays.copyOf(IMAGE, 12), result);

        // a wait reports the operation before it, the capture (0), once the finger is off
        sensor.startWait(handler, false);
        ShadowSensorNative.lift();
        await(2);
        assertEquals(SensorNative.MSG_WAITING_FOR_FINGER, messages.get(1).what);
        assertEquals(0, messages.get(1).arg1);

        sensor.FaeSetCutbit(1);
        assertEquals(1, ShadowSensorNative.cutbit());
    }
}
