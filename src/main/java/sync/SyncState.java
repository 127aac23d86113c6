/*
 * Both fields are volatile; ChannelHandler writes them and a sync thread reads them.
 */
package sync;

import io.flutter.plugin.common.MethodChannel;

/** Ob die Dart-Seite zum Abgleich bereit ist, und ihr Kanal */
public final class SyncState {
	public static volatile boolean ready;
	public static volatile MethodChannel channel;
}
