// Stand-in for the Flutter embedding: the MethodCall.
package unnamed;

import java.util.Map;

public class ih1 {
    /** The method's name. */
    public final String a;
    /** The arguments, a map or null. */
    public final Object b;

    public ih1(String method, Object arguments) {
        a = method;
        b = arguments;
    }

    /** The argument under key, null when there is none. */
    public Object a(String key) {
        // Non-map arguments give null here, while Flutter's MethodCall throws ClassCastException.
        return b instanceof Map ? ((Map<?, ?>) b).get(key) : null;
    }
}
