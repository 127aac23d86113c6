/*
 * Runs a sync pass by asking the Flutter side to sync one target over a method channel. The target
 * is cut from the authority. If the Flutter side is not ready, a start runnable is posted to the
 * main thread. The adapter then polls for readiness, posts the channel request on the main thread
 * and blocks on a latch for the answer. Any outcome other than success is counted as an I/O error
 * in the sync result.
 */
package app.bridge;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import relay.ChannelRequest;

import start.ContextRunnable;

import sync.EngineHolder;
import sync.SyncState;

public final class AbgleichSyncAdapter extends AbstractThreadedSyncAdapter {

	public AbgleichSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public final void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
		try {
			String target = authority;
			// Teil der Authority nach dem letzten ".abgleich."
			int index = authority.lastIndexOf(".abgleich.");
			if (index != -1) {
				// Ten is the length of ".abgleich.", so "x.abgleich.fotos" yields "fotos"; without
				// the marker the full authority is used.
				target = authority.substring(index + 10);
			}
			Context context = getContext();
			if (!SyncState.ready && EngineHolder.engine == null) {
				new Handler(Looper.getMainLooper()).post(new ContextRunnable(context, 3));
			}
			// Polls every 200 ms for at most 30 seconds; if readiness never comes, the loop just
			// ends and whatever channel is set is used.
			long end = System.currentTimeMillis() + 30000;
			while (!SyncState.ready && System.currentTimeMillis() < end) {
				Thread.sleep(200L);
			}
			MethodChannel channel = SyncState.channel;
			boolean synced = false;
			if (channel != null) {
				CountDownLatch latch = new CountDownLatch(1);
				AtomicBoolean success = new AtomicBoolean();
				new Handler(Looper.getMainLooper()).post(new ChannelRequest(channel, target, success, latch, 4));
				// The await result is not checked: after a five-minute timeout, synced takes
				// whatever the flag holds at that moment.
				latch.await(5L, TimeUnit.MINUTES);
				synced = success.get();
			}
			if (!synced) {
				// A nonzero I/O exception count marks the run as a soft error in the SyncResult.
				syncResult.stats.numIoExceptions++;
			}
		} catch (Throwable thrown) {
			// Rethrows without wrapping, so an InterruptedException from sleep or await reaches
			// the caller unchanged.
			throw sneakyThrow(thrown);
		}
	}

	/** Reicht auch geprüfte Ausnahmen unverändert weiter */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
