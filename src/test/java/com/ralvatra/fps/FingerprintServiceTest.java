/*
 * Drives FingerprintService end to end under Robolectric. Each test creates the service, calls
 * onBind and talks to it through IFingerprintService, while ShadowSensorNative.touch and lift
 * press and lift fingers on the sensor. A Receiver records every callback as text. await runs the
 * main looper until enough events arrive, because the callbacks only show up once the looper runs.
 * Enrolled fingers become files in a temporary folder whose path init hands to the sensor, so
 * query, verify and delete see what earlier steps of the same test wrote.
 */
package com.ralvatra.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.ralvatra.fps.activity.ShadowSensorNative;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FingerprintServiceTest {
    /**
     * Two images of the 4x2 size that init sets, eight values each. They differ, so a press of
     * OTHER never matches a template enrolled from FINGER.
     */
    private static final int[] FINGER = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final int[] OTHER = {8, 7, 6, 5, 4, 3, 2, 1};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServiceController<FingerprintService> controller;
    private IFingerprintService service;
    private final IBinder token = new Binder();
    private final Receiver receiver = new Receiver();

    /** Keeps each callback as a line of text, in the order they came. */
    private static class Receiver extends IFingerprintServiceReceiver.Stub {
        final List<String> events = new ArrayList<String>();

        public void onAcquired(long deviceId, int acquiredInfo) {
            events.add("acquired " + acquiredInfo);
        }

        public void onAuthenticated(long deviceId, int fingerId) {
            events.add("auth " + fingerId);
        }

        public void onCaptureImage(Bitmap bitmap, int op) {
            // Only the image size is kept, so the assertions do not depend on pixel values. It is
            // always 4x2 here, because init passes width 4 and height 2.
            events.add("image " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }

        public void onEnrollResult(int fingerId, int reason, int remaining) {
            events.add("enroll " + fingerId + " " + reason + " " + remaining);
        }

        public void onError(int error) {
            events.add("error " + error);
        }

        public void onRemoved(int fingerId) {
            events.add("removed " + fingerId);
        }
    }

    @Before
    public void bind() {
        // Calls onBind directly instead of binding through a context, then passes the binder to
        // asInterface just as a client would.
        controller = Robolectric.buildService(FingerprintService.class).create();
        service = IFingerprintService.Stub.asInterface(controller.get().onBind(new Intent()));
    }

    @After
    public void unbind() {
        // ServiceController.unbind calls the service's onUnbind; the first test also calls it
        // itself, partway through.
        controller.unbind();
    }

    /** Hands the sensor a 4x2 image, five slots and the presses one enrolment needs. */
    private void init(int presses) throws RemoteException {
        // The path ends in a slash and size is its full length, so the sensor gets the folder
        // itself. Enrolled templates then appear inside it as files named by finger id.
        char[] path = (folder.getRoot().getPath() + "/").toCharArray();
        service.init(path, path.length, 4, 2, 5, presses, 5);
    }

    /** Runs the main looper until the receiver has this many events, or two seconds pass. */
    private void await(Receiver receiver, int events) throws InterruptedException {
        // The two-second bound ends a wait for an event that never comes. Several tests rely on
        // it: they wait for one event more than should arrive and then check that none came.
        long end = System.currentTimeMillis() + 2000;
        do {
            // idle runs whatever is queued on the main looper. The sleep between rounds gives the
            // sensor's worker thread time to post the next event.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (receiver.events.size() < events && System.currentTimeMillis() < end);
    }

    private void enroll(int slot) throws Exception {
        service.startEnroll(token, slot, receiver);
        ShadowSensorNative.touch(FINGER);
        // One FINGER press gives two events, the image and the enrol result, so this is enough
        // only when init asked for one press per enrolment.
        await(receiver, receiver.events.size() + 2);
    }

    @Test
    public void startRegistersTheServiceAndBindHandsOutItsBinder() throws Exception {
        assertTrue(ShadowLog.getLogsForTag("FingerprintService").stream()
                .anyMatch(log -> log.msg.equals("add service")));
        assertSame(controller.get().onBind(new Intent()), service.asBinder());

        // onUnbind stops the sensor: a verify in progress hears no more presses
        init(1);
        service.startVerify(token, 0, receiver);
        ShadowSensorNative.touch(OTHER);
        await(receiver, 2);
        controller.unbind();
        // No third event may come after unbind, so await(receiver, 3) runs out its two seconds and
        // the list stays at the two events from the first press.
        ShadowSensorNative.touch(OTHER);
        await(receiver, 3);
        assertEquals(Arrays.asList("image 4x2", "auth 0"), receiver.events);
    }

    @Test
    public void initHandsTheTemplatePathToTheSensor() throws Exception {
        // A file named 101 puts finger id 101 in slot 1 before init runs. query finds it only if
        // the sensor received the folder path.
        assertTrue(new File(folder.getRoot(), "101").createNewFile());
        // only the first size chars are the path
        char[] payload = (folder.getRoot().getPath() + "/101").toCharArray();
        // The payload ends in "/101", three chars past the folder's own path; passing length - 3
        // cuts those off, so the sensor sees the folder and lists 101 inside it.
        service.init(payload, payload.length - 3, 4, 2, 5, 3, 5);
        assertEquals(1, service.query(token, 1));
    }

    @Test
    public void enrollTakesPressesOfOneFingerIntoTheFirstFreeSlot() throws Exception {
        init(3);
        service.startEnroll(token, 0, receiver);
        ShadowSensorNative.touch(FINGER);
        ShadowSensorNative.touch(FINGER);
        ShadowSensorNative.touch(OTHER);
        ShadowSensorNative.touch(FINGER);
        await(receiver, 8);
        // With three presses needed, the remaining count goes 2, then 1. The OTHER press still
        // produces an image, but its enrol event carries other numbers and the count does not
        // drop; the last FINGER press brings it to 0 and writes file 101.
        assertEquals(Arrays.asList("image 4x2", "enroll 101 101 2", "image 4x2", "enroll 101 101 1",
                "image 4x2", "enroll 101 1 3", "image 4x2", "enroll 101 101 0"), receiver.events);
        assertTrue(new File(folder.getRoot(), "101").exists());

        // a slot past the fifth, the last, starts nothing
        service.startEnroll(token, 6, receiver);
        ShadowSensorNative.touch(OTHER);
        await(receiver, 9);
        assertEquals(8, receiver.events.size());
    }

    @Test
    public void enrollWithEverySlotTakenStartsNothing() throws Exception {
        for (int slot = 1; slot <= 5; slot++) {
            // Files 101 to 501 fill all five slots before init, so there is no free slot.
            // await(receiver, 1) then times out with nothing recorded.
            assertTrue(new File(folder.getRoot(), slot + "01").createNewFile());
        }
        init(1);
        service.startEnroll(token, 0, receiver);
        ShadowSensorNative.touch(FINGER);
        await(receiver, 1);
        assertEquals(Arrays.asList(), receiver.events);
    }

    @Test
    public void verifyNamesTheEnrolledFingerAndGoesOnAfterAnUnknownOne() throws Exception {
        init(1);
        enroll(0);
        // Clears the two enrolment events so the list holds only the verify events.
        receiver.events.clear();
        service.startVerify(token, 0, receiver);
        ShadowSensorNative.touch(OTHER);
        ShadowSensorNative.touch(FINGER);
        await(receiver, 4);
        assertEquals(Arrays.asList("image 4x2", "auth 0", "image 4x2", "auth 101"), receiver.events);
    }

    @Test
    public void queryTellsEnrolledSlotsFromFreeOnesUpToTheLast() throws Exception {
        init(1);
        assertEquals(0, service.query(token, 0));
        // Slot 5 is the last of the five given to init; its finger id is 501, as the recorded
        // event shows.
        enroll(5);
        assertEquals(Arrays.asList("image 4x2", "enroll 501 501 0"), receiver.events);
        assertEquals(1, service.query(token, 5));
        assertEquals(0, service.query(token, 4));
        assertEquals(1, service.query(token, 0));
    }

    @Test
    public void deleteRemovesTheSlotsFinger() throws Exception {
        init(1);
        enroll(2);
        assertEquals(1, service.query(token, 2));
        // delete's callbacks are not checked here; only query shows that the slot is free again.
        service.delete(token, 2, receiver);
        assertEquals(0, service.query(token, 2));
    }

    @Test
    public void setSensorModeSendsTheCommandToTheSensor() throws Exception {
        service.setSensorMode(token, 3, 7);
        // setting reads back the value the sensor's SendCmd stored for command 3, which checks
        // that cmd and data arrive unchanged and in order.
        assertEquals(7, ShadowSensorNative.setting(3));
    }

    /** A binder of another process: it hands each call on by transact, so asInterface gives a Proxy. */
    private static IBinder remote(final IBinder local) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // transact on the local binder runs its onTransact with the same parcels, so the
                // whole marshalling of Proxy and Stub is exercised without a second process.
                return local.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void callsAndCallbacksCrossProcessesThroughTheProxies() throws Exception {
        // The anonymous Binder has no interface attached, so asInterface falls back to a Proxy for
        // both the service and the receiver, as the two assertFalse lines check. The service
        // therefore calls the receiver through a marshalled binder as well.
        IFingerprintService proxy = IFingerprintService.Stub.asInterface(remote(service.asBinder()));
        final Receiver local = new Receiver();
        IFingerprintServiceReceiver remoteReceiver = IFingerprintServiceReceiver.Stub.asInterface(remote(local));
        assertFalse(proxy instanceof IFingerprintService.Stub);
        assertFalse(remoteReceiver instanceof IFingerprintServiceReceiver.Stub);

        char[] path = (folder.getRoot().getPath() + "/").toCharArray();
        proxy.init(path, path.length, 4, 2, 5, 1, 5);
        proxy.startEnroll(token, 3, remoteReceiver);
        ShadowSensorNative.touch(FINGER);
        await(local, 2);
        assertEquals(1, proxy.query(token, 3));
        proxy.startVerify(token, 0, remoteReceiver);
        ShadowSensorNative.touch(FINGER);
        await(local, 4);
        // Enrolment into slot 3 names finger 301, and verifying the same image reports that id.
        assertEquals(Arrays.asList("image 4x2", "enroll 301 301 0", "image 4x2", "auth 301"), local.events);

        // Neither stop call has anything running at this point; the test only needs them to cross
        // the Proxy and return without an exception.
        proxy.stopVerify(token);
        proxy.stopEnroll(token);
        proxy.setSensorMode(token, 2, 9);
        assertEquals(9, ShadowSensorNative.setting(2));
        proxy.delete(token, 3, remoteReceiver);
        assertEquals(0, proxy.query(token, 3));
    }

    @Test
    public void stopEnrollAndStopVerifyCancel() throws Exception {
        init(2);
        service.startEnroll(token, 1, receiver);
        ShadowSensorNative.touch(FINGER);
        await(receiver, 2);
        // Stopping after one of the two presses leaves the enrolment unfinished, so no template
        // file is written and query of slot 1 stays 0. The next FINGER press stays queued and is
        // not consumed.
        service.stopEnroll(token);
        ShadowSensorNative.touch(FINGER);
        await(receiver, 3);
        assertEquals(Arrays.asList("image 4x2", "enroll 101 101 1"), receiver.events);
        assertEquals(0, service.query(token, 1));

        service.startVerify(token, 0, receiver);
        // the press left over from the cancelled enrolment comes first
        await(receiver, 4);
        // Verify took the left-over press first and gave auth 0, since nothing is enrolled. After
        // stopVerify the OTHER press adds nothing, so await(receiver, 5) times out.
        service.stopVerify(token);
        ShadowSensorNative.touch(OTHER);
        await(receiver, 5);
        assertEquals(Arrays.asList("image 4x2", "enroll 101 101 1", "image 4x2", "auth 0"), receiver.events);
    }
}
