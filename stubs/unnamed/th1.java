// Stand-in for the Flutter embedding: the MethodChannel.
package unnamed;

public class th1 {
    private final c2 messenger;
    private final String name;

    public th1(c2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** setMethodCallHandler */
    public void b(rh1 handler) {
        messenger.a(name, handler);
    }
}
