// Stand-in for the Flutter embedding: the FlutterEngine.
package io.flutter.embedding.engine;

import unnamed.hz;

/**
 * Unlike Flutter's FlutterEngine, this stub needs no Context and runs no Dart.
 */
public class a {
    /** The Dart executor. */
    public final hz c = new hz();
}
