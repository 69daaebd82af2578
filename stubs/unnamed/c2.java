// Stand-in for the Flutter embedding: the binary messenger between Dart and the platform.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class c2 {
    private final Map<String, rh1> handlers = new HashMap<>();

    /** Sets the method-call handler of a channel. */
    public void a(String channel, rh1 handler) {
        handlers.put(channel, handler);
    }

    /** The Dart side calls a method on a channel; the reply arrives in result. */
    public void b(String channel, ih1 call, qh1 result) {
        // This stub calls the handler at once on the caller's thread, without Flutter's message
        // encoding.
        rh1 handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.a(call, result);
        }
    }
}
