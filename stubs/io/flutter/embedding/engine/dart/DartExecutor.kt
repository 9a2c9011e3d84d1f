// Stand-in for Flutter's engine (no registry serves it): where the engine's messenger lives.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
