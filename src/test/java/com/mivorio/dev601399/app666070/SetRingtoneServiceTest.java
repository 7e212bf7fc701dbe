/*
 * Runs SetRingtoneService's worker on two items and checks the local broadcast each sends. A
 * bundled asset track becomes the default ringtone, and its stored copy is readable through the
 * content resolver. A live stream is refused with ERROR and leaves the default alarm unset. The
 * receiver is registered per test for just the RINGTONE_SET and ERROR actions and unregistered
 * afterwards.
 */
package com.mivorio.dev601399.app666070;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix of both the broadcast actions and the extra keys.
     */
    private static final String P = "com.mivorio.dev601399.app666070.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void send(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audio361933/playlist_2")
                .putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent is called on the test thread after create(), so the work has finished
        // when it returns. Idling the main looper then delivers the local broadcast.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAnAssetTrackAsRingtoneAndRefusesALiveStream() throws Exception {
        send(new AudioItem("Morning", "morning.mp3", null, AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE);
        // remove(0) takes each broadcast off the list, so the second send is checked against an
        // empty list.
        assertEquals(P + "RINGTONE_SET", broadcasts.remove(0));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        int length = 0;
        // Counts the bytes of the copy the ringtone URI points at and compares the count with the
        // asset's fixed size.
        try (InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            while (copy.read() != -1) {
                length++;
            }
        }
        assertEquals(2172, length);

        send(new AudioItem("Radio", "http://localhost:8000/stream", null, AudioItem.Type.LIVE_STREAM), RingtoneManager.TYPE_ALARM);
        assertEquals(P + "ERROR", broadcasts.remove(0));
        // A null URI means no default alarm was set by the refused request.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Each send produced exactly one broadcast.
        assertTrue(broadcasts.isEmpty());
    }
}
