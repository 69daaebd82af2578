/*
 * A Runnable whose kind 3 copies an APK file into a new full-install PackageInstaller session. It
 * then commits the session with a broadcast PendingIntent aimed at UpdateStatusReceiver, which
 * later carries the installer's status. Any exception abandons the session, if one was created,
 * and posts a no with STATUS_FAILURE to the main looper, where na answers the waiting result.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.norvarel.talkpal.UpdateStatusReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Background work; kind 3 installs an APK through a PackageInstaller session. */
public final class o6 implements Runnable {
    public final int a;
    public final Context b;
    public final File c;

    public o6(int kind, Context context, File file) {
        a = kind;
        b = context;
        c = file;
    }

    @Override
    public final void run() {
        switch (a) {
            case 3:
                install();
                break;
        }
    }

    private void install() {
        PackageInstaller installer = b.getPackageManager().getPackageInstaller();
        // -1 means no session exists yet, so the catch abandons only a session that createSession
        // really returned.
        int sessionId = -1;
        try {
            sessionId = installer.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(c);
                     OutputStream out = session.openWrite("update.apk", 0, c.length())) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    // fsync flushes the written bytes to storage before the stream closes and the
                    // session commits.
                    session.fsync(out);
                }
                // Mutable from S, so that the installer can add its status extras.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT
                        >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                // The session id is used as the request code, so each session gets its own
                // PendingIntent. With one shared code, FLAG_UPDATE_CURRENT would rewrite another
                // session's intent.
                session.commit(PendingIntent.getBroadcast(b, sessionId,
                        new Intent(b, UpdateStatusReceiver.class), flags).getIntentSender());
            }
        } catch (Exception e) {
            if (sessionId != -1) {
                installer.abandonSession(sessionId);
            }
            no failure = new no(PackageInstaller.STATUS_FAILURE, e.getMessage());
            // Posted to the main looper so that na.a, which reads and clears its static slot, runs
            // on the platform thread where method-channel results are answered.
            new Handler(Looper.getMainLooper()).post(() -> na.a(failure));
        }
    }
}
