// Stand-in for the Flutter embedding: the MethodCallHandler.
package unnamed;

public interface rh1 {
    void a(ih1 call, qh1 result);
}
