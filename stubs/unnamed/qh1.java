// Stand-in for the Flutter embedding: the MethodChannel.Result.
package unnamed;

public interface qh1 extends sh1 {
    void notImplemented();
}
