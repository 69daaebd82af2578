/*
 * Robolectric tests that drive MainActivity's method channels through the messenger's b and record
 * every answer in a Reply. Each test launches a fresh activity and calls a channel method through
 * call. It then plays the platform's part by starting services, sending broadcasts or idling the
 * main looper, and checks both the answers and the side effects. The install tests share na's
 * static slot, so they leave it empty when they finish. The Telecom test works CallkitConnection's
 * map and callbacks directly.
 */
package com.norvarel.talkpal;

import static android.content.pm.PackageInstaller.EXTRA_STATUS;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.WindowManager.LayoutParams;

import com.obmefen.flutter_callkit_incoming.CallkitConnection;
import com.obmefen.flutter_callkit_incoming.CallkitConnectionService;
import com.obmefen.flutter_callkit_incoming.CallkitEventCallback;
import com.obmefen.flutter_callkit_incoming.CallkitEventCallback.CallEvent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode;

import unnamed.ih1;
import unnamed.na;
import unnamed.qh1;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Plays Dart's side of one call: every answer it gets, in order. */
    static final class Reply extends ArrayList<Object> implements qh1 {
        public void success(Object result) {
            add(result);
        }

        public void error(String code, String message, Object details) {
            // An error is stored as a three-element list, so assertions compare it with
            // asList(code, message, details).
            add(asList(code, message, details));
        }

        public void notImplemented() {
            // The fixed string "notImplemented" marks this answer, so it can be told apart from a
            // success that carries a value.
            add("notImplemented");
        }
    }

    private MainActivity activity;
    private Application app;

    @Before
    public void launch() {
        // setup runs create, start and resume. onCreate hands the engine to b, where the activity
        // registers its channels.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
    }

    private Reply call(String channel, String method, String... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        // keyValues alternate key and value. For example, call(c, m, "path", "/x.apk") builds
        // {path=/x.apk}. An odd count reads past the array and throws.
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put(keyValues[i], keyValues[i + 1]);
        }
        Reply reply = new Reply();
        // e.c.q goes from the engine to the Dart executor to the messenger. Its b calls the
        // handler directly, so any answer given at once is already in reply when call returns.
        activity.e.c.q.b(channel, new ih1(method, arguments), reply);
        return reply;
    }

    /** Waits until the install thread has posted its outcome to the main looper. */
    private static void awaitPosted() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds in all, while the main looper has
        // nothing queued. It returns early once the install thread's post arrives, and after the
        // last try it returns without failing.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void screenShareAnswersOnceTheServiceRunsOrStops() {
        Reply start = call("talkpal/screenshare", "start");
        Intent started = shadowOf(app).getNextStartedService();
        // Still empty, because the start result waits in the queue until the service runs.
        assertEquals(asList(), start);
        ServiceController<ScreenShareService> service =
                Robolectric.buildService(ScreenShareService.class, started).create().startCommand(0, 1);
        assertEquals(asList((Object) null), start);
        assertEquals(asList(true), call("talkpal/screenshare", "isSharing"));

        // This second start stays queued. stop answers at once, and the result is answered only
        // when the service is destroyed.
        Reply waiting = call("talkpal/screenshare", "start");
        assertEquals(asList((Object) null), call("talkpal/screenshare", "stop"));
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        service.destroy();
        assertEquals(asList(asList("stopped", "screen share service stopped", null)), waiting);
    }

    @Test
    public void callScreenShowsOverTheLockScreenAndClears() {
        int flags = LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | LayoutParams.FLAG_TURN_SCREEN_ON;
        call("talkpal/screen", "show");
        // Masking with flags checks only these three bits, whatever other flags the window has.
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        assertEquals(asList((Object) null), call("talkpal/screen", "clear"));
        assertEquals(0, activity.getWindow().getAttributes().flags & flags);
    }

    @Test
    public void audioRoutesAnIncomingCallUntilItEnds() {
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        // ALLOW_ALL lets the Telecom shadow accept the incoming call, and setConnectionService
        // sends it to CallkitConnectionService, so the connection exists when addNewIncomingCall
        // returns.
        shadowOf(telecom).setCallRequestMode(CallRequestMode.ALLOW_ALL);
        shadowOf(telecom).setConnectionService(Robolectric.setupService(CallkitConnectionService.class));
        // Robolectric's Telecom hands these extras to the request as they are.
        Bundle extras = new Bundle();
        extras.putString("callId", "call-1");
        telecom.addNewIncomingCall(new PhoneAccountHandle(
                new ComponentName(app, CallkitConnectionService.class), "talkpal"), extras);

        Connection connection = CallkitConnection.Companion.find("call-1");
        assertEquals(Connection.STATE_RINGING, connection.getState());
        // Routing answers true while a live connection exists for the given callId.
        assertEquals(asList(true), call("talkpal/audio", "routeSpeaker", "callId", "call-1"));

        List<String> events = new ArrayList<>();
        CallkitEventCallback callback = (event, extra) -> events.add(event + " " + extra.getString("callId"));
        // Registered after the ringing state, so only the three later events are recorded.
        CallkitConnection.Companion.register(callback);
        connection.onAnswer();
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        connection.onDisconnect();
        // A connection built by hand enters the map as well; onReject removes it and sends
        // DECLINE.
        new CallkitConnection("call-2").onReject();
        // Unregistered so the static callback list does not carry this lambda into other tests.
        CallkitConnection.Companion.unregister(callback);

        assertEquals(asList("ACCEPT call-1", "END call-1", "DECLINE call-2"), events);
        // onDisconnect ends with LOCAL, while onReject would have ended with REJECTED.
        assertEquals(DisconnectCause.LOCAL, connection.getDisconnectCause().getCode());
        assertNull(CallkitConnection.Companion.find("call-1"));
        assertNull(CallkitConnection.Companion.find("call-2"));
    }

    @Test
    public void routeAnswersFalseAfterTheRetries() {
        Reply reply = call("talkpal/audio", "routeBluetooth", "callId", "nobody");
        // After 2999 ms the reply is still empty, and one more millisecond brings false. So the
        // retries give up at exactly 3000 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(asList(), reply);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(asList(false), reply);
    }

    @Test
    public void deviceAnswersWhetherExactAlarmsAreAllowed() {
        // Makes the alarm manager report that exact alarms are not allowed, so the answer is
        // false.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals(asList(false), call("talkpal/device", "canSchedule"));
    }

    @Test
    public void installCommitsASessionWhoseStatusReachesDart() throws Exception {
        // Granting the install permission sends the call down the session path instead of the
        // settings prompt.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = new File(app.getCacheDir(), "update.apk");
        // Three bytes are enough, since nothing here parses the package contents.
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        Reply reply = call("talkpal/update", "install", "path", apk.getPath());

        // The committed session sends its status broadcast; the test plays the platform's part,
        // which fills in the status.
        awaitPosted();
        // get(0) assumes the session's broadcast is the only one this test has sent so far.
        Intent status = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(UpdateStatusReceiver.class.getName(), status.getComponent().getClassName());
        new UpdateStatusReceiver().onReceive(app, status.putExtra(EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("success"), reply);
    }

    @Test
    public void installRejectsMissingPathAndPermissionAndSupersedes() throws Exception {
        // With no path argument, the argument lookup gives null and the handler answers bad_args
        // at once.
        assertEquals(asList(asList("bad_args", "path missing", null)), call("talkpal/update", "install"));

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without the permission, the reply is "permission" and the unknown-sources settings
        // screen opens for this app's package.
        assertEquals(asList("permission"), call("talkpal/update", "install", "path", "/x.apk"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.norvarel.talkpal", settings.getDataString());

        // A missing APK fails on the install thread, which answers the waiting result.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Reply first = call("talkpal/update", "install", "path", "/missing/a.apk");
        Reply second = call("talkpal/update", "install", "path", "/missing/b.apk");
        // The second install supersedes the first, which is answered "superseded" at once, while
        // na's slot now holds second.
        assertEquals(asList("superseded"), first);
        awaitPosted();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 2 of the error list is the details, which na fills with the failure's status code.
        assertEquals(PackageInstaller.STATUS_FAILURE, ((List<?>) second.get(0)).get(2));
        // Answering the failure emptied the slot, so nothing is left waiting.
        assertNull(na.a);
    }

    @Test
    public void statusReceiverAnswersEachStatus() {
        // Each status goes through a fresh Reply placed in na's slot. CONFLICT is not one of the
        // three named outcomes, so it arrives as install_failed with the message "why" and its
        // status code as details.
        Object[][] cases = {
                {PackageInstaller.STATUS_PENDING_USER_ACTION, asList("pending_user_action")},
                {PackageInstaller.STATUS_SUCCESS, asList("success")},
                {PackageInstaller.STATUS_FAILURE_ABORTED, asList("aborted")},
                {PackageInstaller.STATUS_FAILURE_CONFLICT, asList(asList("install_failed", "why", 5))},
        };
        for (Object[] c : cases) {
            Reply reply = new Reply();
            na.a = reply;
            new UpdateStatusReceiver().onReceive(app, new Intent().putExtra(EXTRA_STATUS, (int) c[0])
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "why"));
            assertEquals(c[1], reply);
        }

        // With the installer's prompt, the prompt opens and the result keeps waiting.
        na.a = new Reply();
        new UpdateStatusReceiver().onReceive(app, new Intent()
                .putExtra(EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent("confirm")));
        assertEquals("confirm", shadowOf(app).getNextStartedActivity().getAction());
        // Reply is an ArrayList, so it compares equal to an empty list by content, which shows the
        // slot still holds an unanswered Reply.
        assertEquals(asList(), na.a);
        // Cleared so the waiting Reply does not leak into other tests through the static slot.
        na.a = null;
    }

    @Test
    public void installWithPromptOpensTheInstallerOnAProviderUri() throws Exception {
        File apk = new File(app.getCacheDir(), "prompt.apk");
        Files.write(apk.toPath(), new byte[] {1});
        // Answers "ok" at once and opens the installer on a content URI of the app's updates
        // provider.
        assertEquals(asList("ok"), call("talkpal/update", "installWithPrompt", "path", apk.getPath()));
        Intent view = shadowOf(activity).getNextStartedActivity();
        // The file in the cache dir maps to the path cache/prompt.apk under the provider's
        // authority.
        assertEquals("content://com.norvarel.talkpal.updates/cache/prompt.apk", view.getDataString());
        // The viewer gets read access to the URI through this grant flag.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // A file outside the provider's roots cannot get a URI, so the reply is an install_failed
        // error.
        Reply outside = call("talkpal/update", "installWithPrompt", "path", "/outside/x.apk");
        assertEquals("install_failed", ((List<?>) outside.get(0)).get(0));
    }

    @Test
    public void callEventEntriesAreTheThreeEvents() {
        // The comparison checks order as well as content, so the entries must come as ACCEPT,
        // DECLINE, END.
        assertEquals(asList(CallEvent.ACCEPT, CallEvent.DECLINE, CallEvent.END), CallEvent.getEntries());
    }
}
