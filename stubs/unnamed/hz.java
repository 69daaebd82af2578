// Stand-in for the Flutter embedding: the DartExecutor.
package unnamed;

public class hz {
    /** The binary messenger. */
    public final c2 q = new c2();
}
