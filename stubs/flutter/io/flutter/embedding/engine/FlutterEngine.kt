// Stand-in for the Flutter embedding's FlutterEngine and DartExecutor, which no registry here
// serves: the engine's one part the app uses is the messenger its channels talk through.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no Context, unlike the embedding's FlutterEngine, which requires one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
