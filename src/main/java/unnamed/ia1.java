/*
 * Answers Flutter method calls for MainActivity and picks the branch from the kind given at
 * construction. Kind 0 starts, stops and queries ScreenShareService. Kind 2 adds or clears window
 * flags that keep the call screen visible over the lock screen. For start, the result is queued in
 * ScreenShareService.pendingResults before the service starts, and it is answered here only when
 * starting throws and the result is still queued.
 */
package unnamed;

import android.content.Intent;
import android.os.Build;
import android.view.WindowManager;

import com.norvarel.talkpal.MainActivity;
import com.norvarel.talkpal.ScreenShareService;

/** MainActivity's method-call handlers: kind 0 is talkpal/screenshare, kind 2 talkpal/screen. */
public final class ia1 implements rh1 {
    /**
     * These flags show the window over the keyguard, wake the screen and keep it on. show adds
     * exactly this set and clear removes exactly it, leaving other window flags alone.
     */
    private static final int CALL_SCREEN_FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

    public final MainActivity a;
    public final int b;

    public ia1(MainActivity activity, int kind) {
        a = activity;
        b = kind;
    }

    @Override
    public final void a(ih1 call, qh1 result) {
        switch (b) {
            case 0:
                screenShare(call, result);
                break;
            case 2:
                callScreen(call, result);
                break;
        }
    }

    private void screenShare(ih1 call, qh1 result) {
        Intent service = new Intent(a, ScreenShareService.class);
        switch (call.a) {
            case "start":
                // Queued first, so the service answers it once it has started.
                synchronized (ScreenShareService.pendingResults) {
                    ScreenShareService.pendingResults.add(result);
                }
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        a.startForegroundService(service);
                    } else {
                        a.startService(service);
                    }
                } catch (Exception e) {
                    // The result is taken back under the same lock that queued it. If it is no
                    // longer in the list, something else has already claimed it, and answering it
                    // here too would answer it twice.
                    boolean queued;
                    synchronized (ScreenShareService.pendingResults) {
                        queued = ScreenShareService.pendingResults.remove(result);
                    }
                    if (queued) {
                        result.error("start_failed", e.getMessage(), null);
                    }
                }
                break;
            case "stop":
                // Answers success whether or not the service was running. A start result that is
                // still queued is not answered here; the test shows the service's destroy
                // answering it with "stopped".
                a.stopService(service);
                result.success(null);
                break;
            case "isSharing":
                // Reads the service's static isSharing flag directly, without a call to the
                // service.
                result.success(ScreenShareService.isSharing);
                break;
            default:
                result.notImplemented();
        }
    }

    private void callScreen(ih1 call, qh1 result) {
        switch (call.a) {
            case "show":
                a.getWindow().addFlags(CALL_SCREEN_FLAGS);
                result.success(null);
                break;
            case "clear":
                a.getWindow().clearFlags(CALL_SCREEN_FLAGS);
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }
}
