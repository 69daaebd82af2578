/*
 * Keeps the one install result that waits for a status, in the static slot a, and answers it once.
 * A no becomes an install_failed error carrying the message and the status code. An x5 of kind 1,
 * 2 or 3 becomes pending_user_action, success or aborted.
 */
package unnamed;

/** Holds the talkpal/update "install" result that waits for the installer's status. */
public final class na {
    public static qh1 a;

    /** Answers the waiting result with status (an x5 or a no) and empties the slot. */
    public static void a(Object status) {
        qh1 result = a;
        if (result == null) {
            return;
        }
        // The slot is emptied before answering, so a second status for the same install finds null
        // and returns.
        a = null;
        if (status instanceof no) {
            no failure = (no) status;
            result.error("install_failed", failure.b, failure.a);
            return;
        }
        switch (((x5) status).a) {
            case 1:
                result.success("pending_user_action");
                break;
            case 2:
                result.success("success");
                break;
            case 3:
                result.success("aborted");
                break;
        }
    }
}
