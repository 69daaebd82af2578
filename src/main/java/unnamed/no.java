/*
 * Carries a failed install's status code and message, which na sends as the error details and the
 * error message.
 */
package unnamed;

/** Any other install status: the PackageInstaller status code and its message. */
public final class no {
    public final int a;
    public final String b;

    public no(int code, String message) {
        a = code;
        b = message;
    }
}
