/*
 * Registers five Flutter MethodChannels on the engine's messenger when the engine is configured,
 * and handles three of them inline: audio routing, the exact-alarm check and update installation.
 * Route requests go through routeAudio, which looks up the CallKit Connection by call id and
 * re-polls on the main-thread handler until it appears or the attempt budget runs out, so each
 * Dart call gets one reply. The "install" path parks its Dart result in the static na.a field and
 * starts a new thread, answering any result already parked there with "superseded" first.
 */
package com.norvarel.talkpal;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.CallAudioState;
import android.telecom.Connection;

import androidx.core.content.FileProvider;

import com.obmefen.flutter_callkit_incoming.CallkitConnection;

import io.flutter.embedding.engine.a;

import java.io.File;

import unnamed.c2;
import unnamed.hz;
import unnamed.ia1;
import unnamed.ih1;
import unnamed.na;
import unnamed.o6;
import unnamed.oj0;
import unnamed.qh1;
import unnamed.th1;

/**
 * MainActivity
 *
 * Registers the MethodChannels used by the Flutter UI:
 *
 *   talkpal/screenshare
 *   talkpal/audio -> routeSpeaker / routeEarpiece / routeBluetooth
 *       Routes call audio on the active CallKit Connection.
 *   talkpal/screen
 *   talkpal/device
 *   talkpal/update -> install / installWithPrompt
 */
public final class MainActivity extends oj0 {

    // Routing retry: if no Connection exists yet when a route request comes in,
    // retry briefly a few times before replying to Dart. Retries are posted
    // on the main thread.
    public final Handler handler = new Handler(Looper.getMainLooper());

    private static final int ROUTE_RETRY_DELAY_MS = 150;
    /**
     * Attempts count from 0, so a Connection that never appears gets 21 lookups and 20 waits of
     * 150 ms, about 3000 ms, before the caller is told false.
     */
    private static final int ROUTE_RETRY_ATTEMPTS = 20; // ~3s total

    @Override
    public final void b(a flutterEngine) {
        super.b(flutterEngine);
        hz dartExecutor = flutterEngine.c;
        c2 messenger = dartExecutor.q;

        // Screen sharing
        new th1(
                messenger,
                "talkpal/screenshare")
                .b(new ia1(this, 0));

        // Audio routing
        new th1(
                messenger,
                "talkpal/audio")
                .b((ih1 call, qh1 result) -> {
                    // call.a is the method name; each route case reads the "callId" argument and
                    // starts at attempt 0, and any other name gets notImplemented.
                    switch (call.a) {
                        case "routeSpeaker":
                            routeAudio((String) call.a("callId"), CallAudioState.ROUTE_SPEAKER, result, 0);
                            break;
                        case "routeEarpiece":
                            routeAudio((String) call.a("callId"), CallAudioState.ROUTE_EARPIECE, result, 0);
                            break;
                        case "routeBluetooth":
                            routeAudio((String) call.a("callId"), CallAudioState.ROUTE_BLUETOOTH, result, 0);
                            break;
                        default:
                            result.notImplemented();
                    }
                });

        // Call screen
        new th1(
                messenger,
                "talkpal/screen")
                .b(new ia1(this, 2));

        // Device info: "canSchedule" -> whether the OS currently allows exact alarms.
        new th1(
                messenger,
                "talkpal/device")
                .b((ih1 call, qh1 result) -> {
                    if ("canSchedule".equals(call.a)) {
                        // Before Android 12 (S) exact alarms need no user grant, so the answer is
                        // true without asking AlarmManager; from S on it reflects the current
                        // canScheduleExactAlarms() state, which the user can change at any time.
                        boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                                || ((AlarmManager) getSystemService(Context.ALARM_SERVICE))
                                .canScheduleExactAlarms();
                        result.success(allowed);
                    } else {
                        result.notImplemented();
                    }
                });

        // Update installer. "install" hands the APK to a background install
        // thread; a still-pending earlier request is answered with "superseded".
        // Returns "permission" if the install-unknown-apps grant is missing.
        // "installWithPrompt" opens the system VIEW installer through the
        // FileProvider instead.
        new th1(
                messenger,
                "talkpal/update")
                .b((ih1 call, qh1 result) -> {
                    switch (call.a) {
                        case "install":
                            String path = (String) call.a("path");
                            // A missing path is answered with bad_args before any permission check
                            // or thread start, so na.a is left untouched.
                            if (path == null) {
                                result.error("bad_args", "path missing", null);
                                break;
                            }
                            try {
                                // From Android O on, installing needs the per-app unknown-sources
                                // grant; without it the settings screen is opened and Dart gets
                                // "permission" with nothing queued, so Dart must call install
                                // again once the grant is given.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                        && !getPackageManager().canRequestPackageInstalls()) {
                                    startActivity(new Intent(
                                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                            Uri.parse("package:" + getPackageName()))
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    result.success("permission");
                                    break;
                                }
                                Context applicationContext = getApplicationContext();
                                File apkFile = new File(path);
                                // Only one result can sit in na.a; answering the older one before
                                // overwriting it keeps its Dart future from waiting forever.
                                qh1 previous = na.a;
                                if (previous != null) {
                                    previous.success("superseded");
                                }
                                na.a = result;
                                // The result is not answered here on success; it stays in na.a to
                                // be answered later.
                                new Thread(new o6(3, applicationContext, apkFile)).start();
                            } catch (Exception e) {
                                result.error("install_failed", e.getMessage(), null);
                            }
                            break;
                        case "installWithPrompt":
                            String promptPath = (String) call.a("path");
                            if (promptPath == null) {
                                result.error("bad_args", "path missing", null);
                                break;
                            }
                            try {
                                File apk = new File(promptPath);
                                // The authority is the package name plus ".updates" and must match
                                // a FileProvider declared for the app, and the file must lie under
                                // a path it exposes; otherwise getUriForFile throws
                                // IllegalArgumentException and Dart gets install_failed.
                                Uri uri = FileProvider.getUriForFile(this,
                                        getPackageName() + ".updates", apk);
                                // FLAG_GRANT_READ_URI_PERMISSION lets the system installer read
                                // the content URI; without it the installer cannot open the APK.
                                startActivity(new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(uri,
                                                "application/vnd.android.package-archive")
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                                // "ok" only means the installer screen was launched, not that the
                                // package was installed.
                                result.success("ok");
                            } catch (Exception e) {
                                result.error("install_failed", e.getMessage(), null);
                            }
                            break;
                        default:
                            result.notImplemented();
                    }
                });
    }

    /**
     * Routes audio on the CallKit connection. If the connection isn't
     * registered yet (null) and we're still within the retry budget, wait
     * briefly and try again instead of failing the Dart call.
     */
    public final void routeAudio(final String callId,
                                 final int route,
                                 final qh1 result,
                                 final int attempt) {
        // A null result means no Connection is registered for this call id yet, the case that the
        // retry below covers.
        final Connection connection = CallkitConnection.Companion.find(callId);
        if (connection != null) {
            // A throwing setAudioRoute is reported as route_failed instead of retried, since the
            // Connection exists.
            try {
                connection.setAudioRoute(route);
                result.success(Boolean.TRUE);
            } catch (Exception e) {
                result.error("route_failed", e.getMessage(), null);
            }
            return;
        }

        // Running out of attempts is a normal false reply, not an error, so Dart can tell "no call
        // yet" apart from a failed route.
        if (attempt >= ROUTE_RETRY_ATTEMPTS) {
            result.success(Boolean.FALSE);
            return;
        }

        // The same result object is passed along each retry, so whichever attempt ends the chain
        // sends the single reply.
        handler.postDelayed(() -> routeAudio(callId, route, result, attempt + 1),
                ROUTE_RETRY_DELAY_MS);
    }
}
