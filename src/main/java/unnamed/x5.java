/*
 * An install status without a message, whose kind na turns into a string for Dart.
 */
package unnamed;

/** An install status with no payload: 1 pending user action, 2 success, 3 aborted. */
public final class x5 {
    public final int a;

    public x5(int kind) {
        a = kind;
    }
}
