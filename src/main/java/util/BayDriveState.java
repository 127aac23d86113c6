/*
 * Set by ChannelHandler with a trailing "/" added; volatile for readers on other threads.
 */
package util;

/** Basis-URL der BayDrive-Freigabe der Dart-Seite; null, solange keine gemeldet ist */
public final class BayDriveState {
	public static volatile String baseUrl;
}
