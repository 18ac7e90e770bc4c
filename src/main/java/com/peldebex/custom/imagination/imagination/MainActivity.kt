/*
 * Flutter host activity; adds nothing to FlutterActivity.
 */
package com.peldebex.custom.imagination.imagination

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity() {
}
