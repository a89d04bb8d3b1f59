/*
 * Checks the app's fingerprint content provider through the application's ContentResolver. Each
 * row maps an fpId to a startClass, and startClasses reads the table back, sorted by fpId, into
 * one line such as 101=com.example.Mail;. The first test runs insert, update and delete against
 * FP_INFO_CONTENT_URI and checks both the counts and the contents. The second checks that a row
 * without fpId, or an insert to another path of the same authority, gives null and leaves the
 * table empty.
 */
package com.ralvatra.fps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FingerprintApkProviderTest {
    private final ContentResolver resolver =
            RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri uri = FingerprintApkProvider.FP_INFO_CONTENT_URI;

    private static ContentValues row(String fpId, String startClass) {
        ContentValues values = new ContentValues();
        values.put("fpId", fpId);
        values.put("startClass", startClass);
        return values;
    }

    private String startClasses() {
        StringBuilder text = new StringBuilder();
        // The projection puts fpId at column 0 and startClass at column 1, which getString then
        // reads. Sorting by fpId keeps the text independent of insertion order.
        Cursor c = resolver.query(uri, new String[] {"fpId", "startClass"}, null, null, "fpId");
        while (c.moveToNext()) {
            text.append(c.getString(0)).append('=').append(c.getString(1)).append(';');
        }
        c.close();
        return text.toString();
    }

    @Test
    public void insertQueryUpdateAndDeleteRows() {
        assertNotNull(resolver.insert(uri, row("101", "com.example.Mail")));
        assertNotNull(resolver.insert(uri, row("201", "com.example.Camera")));
        assertEquals("101=com.example.Mail;201=com.example.Camera;", startClasses());

        // The update changes only the row that the selection argument 201 picks, and it must
        // report exactly one row changed.
        assertEquals(1, resolver.update(uri, row("201", "com.example.Music"), "fpId = ?", new String[] {"201"}));
        assertEquals(1, resolver.delete(uri, "fpId = ?", new String[] {"101"}));
        assertEquals("201=com.example.Music;", startClasses());
    }

    @Test
    public void insertRefusesARowWithoutFpIdAndAnyOtherUri() {
        ContentValues noFpId = new ContentValues();
        noFpId.put("startClass", "com.example.Mail");
        assertNull(resolver.insert(uri, noFpId));
        assertNull(resolver.insert(Uri.parse("content://com.ralvatra.fps.activity.provider/other"),
                row("101", "com.example.Mail")));
        assertEquals("", startClasses());
    }
}
