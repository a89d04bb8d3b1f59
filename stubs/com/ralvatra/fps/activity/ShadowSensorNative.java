/*
 * Stand-in for the sensor and its native library libfps_jni_apk, which are a device and are not
 * rebuilt here: a Robolectric shadow of SensorNative that takes the place of its native methods,
 * so that SensorNative and the service above it run unchanged. Robolectric makes the class's
 * System.loadLibrary call a no-op, so its static block runs as written.
 *
 * A finger is an image of width x height values: touch(int[]) presses one on the sensor and
 * lift() takes it off. An enrolled finger's template is the image itself, kept as a file named by
 * its finger id in the template folder. Events go through SensorNative.notify on the worker thread
 * that called the native method, as the library's do.
 */
package com.ralvatra.fps.activity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SensorNative.class)
public class ShadowSensorNative {
    // events, as SensorNative.notify reads them
    private static final int FINGERPRINT_ERROR              = -1;
    private static final int FINGERPRINT_ACQUIRED           = 1;
    private static final int FINGERPRINT_TEMPLATE_ENROLLING = 3;
    private static final int FINGERPRINT_AUTHENTICATED      = 5;
    private static final int FINGERPRINT_WAIT_FINGER        = 6;

    // a negative result keeps the operation going after an image
    private static final int RESULT_GOES_ON = -1;
    // the reason sent with FINGERPRINT_ERROR for a press of another finger during an enrolment
    private static final int REASON_OTHER_FINGER = 1;
    private static final int RESULT_ENTRIES = 12;

    private static final Object lock = new Object();
    private static final ArrayDeque<int[]> presses = new ArrayDeque<int[]>();
    private static boolean fingerOn;
    private static boolean shouldExit;

    private static SensorNative sensor;
    private static File templates;
    private static int imageSize;
    private static int fingers;
    private static int enrollTimes;
    private static final Map<Integer, Integer> settings = new HashMap<Integer, Integer>();
    private static int cutbit;
    private static int[] lastResults = new int[RESULT_ENTRIES];

    /** Presses a finger with this image on the sensor; it waits until an operation takes it. */
    public static void touch(int[] image) {
        synchronized (lock) {
            presses.add(image.clone());
            fingerOn = true;
            lock.notifyAll();
        }
    }

    /** Takes the finger off the sensor. */
    public static void lift() {
        synchronized (lock) {
            fingerOn = false;
            lock.notifyAll();
        }
    }

    /** The value last sent for a sensor setting by SendCmd. */
    public static int setting(int cmd) {
        synchronized (lock) {
            return settings.containsKey(cmd) ? settings.get(cmd) : 0;
        }
    }

    /** The flag last set by SetCutbit. */
    public static int cutbit() {
        return cutbit;
    }

    /** A new SensorNative starts the sensor afresh, so no test sees an earlier one's presses or Init. */
    @Implementation
    protected void InitJni(SensorNative object) {
        synchronized (lock) {
            sensor = object;
            templates = null;
            imageSize = 0;
            fingers = 0;
            enrollTimes = 0;
            presses.clear();
            fingerOn = false;
            settings.clear();
            cutbit = 0;
            lastResults = new int[RESULT_ENTRIES];
        }
    }

    @Implementation
    protected void Init(char[] path, int path_len, boolean fact_mode, int width, int height,
            int max_fingers_allowed, int finger_all_enroll_times, int finger_single_enroll_times) {
        templates = new File(new String(path, 0, path_len));
        imageSize = width * height;
        fingers = max_fingers_allowed;
        enrollTimes = finger_all_enroll_times;
    }

    @Implementation
    protected int EnrolNative(int user_id, int finger_id) throws IOException, InterruptedException {
        begin();
        if (finger_id / 100 < 1 || finger_id / 100 > fingers) {
            return -1;
        }
        int[] first = null;
        int remaining = enrollTimes;
        while (remaining > 0) {
            int[] image = nextPress();
            if (image == null) {
                return -1;
            }
            send(FINGERPRINT_ACQUIRED, RESULT_GOES_ON, 0, image);
            if (first != null && !Arrays.equals(first, image)) {
                send(FINGERPRINT_ERROR, REASON_OTHER_FINGER, 0, new int[] {REASON_OTHER_FINGER});
                continue;
            }
            first = image;
            remaining--;
            if (remaining == 0) {
                Files.write(new File(templates, String.valueOf(finger_id)).toPath(),
                        Arrays.toString(image).getBytes("UTF-8"));
            }
            send(FINGERPRINT_TEMPLATE_ENROLLING, finger_id, remaining, new int[] {finger_id, remaining});
        }
        return 0;
    }

    @Implementation
    protected int VerifyNative(int op_flag) throws IOException, InterruptedException {
        begin();
        while (true) {
            int[] image = nextPress();
            if (image == null) {
                return -1;
            }
            send(FINGERPRINT_ACQUIRED, RESULT_GOES_ON, 0, image);
            int fingerId = 0;
            String template = Arrays.toString(image);
            for (File file : templateFiles()) {
                if (template.equals(new String(Files.readAllBytes(file.toPath()), "UTF-8"))) {
                    fingerId = Integer.parseInt(file.getName());
                }
            }
            send(FINGERPRINT_AUTHENTICATED, fingerId, 0, new int[] {fingerId});
            if (fingerId != 0) {
                return fingerId;
            }
        }
    }

    @Implementation
    protected int CaptureNative(int num) throws InterruptedException {
        begin();
        int[] image = nextPress();
        if (image == null) {
            return -1;
        }
        send(FINGERPRINT_ACQUIRED, 0, 0, image);
        return 0;
    }

    @Implementation
    protected int WaitForFingerState(final boolean finger) {
        begin();
        try {
            if (!await(new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return fingerOn == finger;
                }
            })) {
                return -1;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        send(FINGERPRINT_WAIT_FINGER, finger ? 1 : 0, 0, new int[] {finger ? 1 : 0});
        return 0;
    }

    @Implementation
    protected int IsFingerExist(int is_delete_para) {
        for (File file : templateFiles()) {
            if (Integer.parseInt(file.getName()) / 100 == is_delete_para) {
                return 1;
            }
        }
        return 0;
    }

    @Implementation
    protected int FpsDelTemplate(int fps_index) {
        int result = -1;
        for (File file : templateFiles()) {
            if (Integer.parseInt(file.getName()) / 100 == fps_index && file.delete()) {
                result = 0;
            }
        }
        return result;
    }

    @Implementation
    protected void SendCmd(int cmdid, int num) {
        synchronized (lock) {
            settings.put(cmdid, num);
        }
    }

    @Implementation
    protected void SetCutbit(int bit_flag) {
        cutbit = bit_flag;
    }

    @Implementation
    protected void ReadResult(int[] buffer_result) {
        synchronized (lock) {
            System.arraycopy(lastResults, 0, buffer_result, 0,
                    Math.min(lastResults.length, buffer_result.length));
        }
    }

    @Implementation
    protected void SetShouldExit(boolean is_exit) {
        synchronized (lock) {
            shouldExit = is_exit;
            lock.notifyAll();
        }
    }

    // each operation clears the exit request when it starts
    private static void begin() {
        synchronized (lock) {
            shouldExit = false;
        }
    }

    /** Waits until ready holds; false when SetShouldExit(true) came first. */
    private static boolean await(BooleanSupplier ready) throws InterruptedException {
        synchronized (lock) {
            while (!shouldExit && !ready.getAsBoolean()) {
                lock.wait();
            }
            return !shouldExit;
        }
    }

    /** The next press, as an image of the size given to Init, or null on an exit request. */
    private static int[] nextPress() throws InterruptedException {
        synchronized (lock) {
            if (!await(new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return !presses.isEmpty();
                }
            })) {
                return null;
            }
            return Arrays.copyOf(presses.poll(), imageSize);
        }
    }

    private static File[] templateFiles() {
        File[] files = templates == null ? null : templates.listFiles();
        return files == null ? new File[0] : files;
    }

    private static void send(int msg, int arg1, int arg2, int[] data) {
        int[] results = Arrays.copyOf(data, Math.max(data.length, RESULT_ENTRIES));
        synchronized (lock) {
            lastResults = results;
        }
        sensor.notify(msg, arg1, arg2, results);
    }
}
