/*
 * Handles the two calls the Dart side makes to native code, chosen by kind. "bereit" records the
 * sync channel and marks the Dart side ready. "freigabe" stores the share's base URL and its
 * on/off switch, then tells document pickers to reload the provider's roots. Any other method or
 * kind gets notImplemented.
 */
package channel;

import android.content.Context;
import android.provider.DocumentsContract;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import sync.SyncState;

import util.Authority;
import util.BayDriveState;

/** Nimmt Meldungen der Dart-Seite an: 19 Abgleich bereit, 20 BayDrive-Freigabe */
public final class ChannelHandler implements MethodChannel.MethodCallHandler {
	public final int kind;

	/** 19: der Abgleich-Kanal, 20: der App-Kontext */
	public final Object target;

	public ChannelHandler(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
		if (kind == 19 && "bereit".equals(call.method)) {
			// The channel is stored before ready is set, so a thread that sees ready as true also
			// sees the channel.
			SyncState.channel = (MethodChannel) target;
			SyncState.ready = true;
			result.success(null);
		} else if (kind == 20 && "freigabe".equals(call.method)) {
			Context context = (Context) target;
			String url = call.argument("url");
			// The provider appends paths to the base URL, so it must end in "/".
			BayDriveState.baseUrl = url == null || url.endsWith("/") ? url : url + "/";
			// A missing or non-boolean "an" argument stores false.
			context.getSharedPreferences("baydrive", Context.MODE_PRIVATE).edit()
					.putBoolean("an", Boolean.TRUE.equals(call.argument("an"))).apply();
			// Notifying the roots URI makes pickers ask the provider for its roots again.
			context.getContentResolver().notifyChange(DocumentsContract.buildRootsUri(Authority.get(context)), null);
			result.success(null);
		} else {
			result.notImplemented();
		}
	}
}
