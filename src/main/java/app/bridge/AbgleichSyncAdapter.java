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

import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import relay.ChannelRequest;

import start.ContextRunnable;

import sync.EngineHolder;
import sync.SyncState;

public final class AbgleichSyncAdapter extends AbstractThreadedSyncAdapter {

	public AbgleichSyncAdapter(Context context, boolean z) {
		super(context, z);
	}

	@Override
	public final void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
		try {
			String text = authority;
			// Teil der Authority nach dem letzten ".abgleich."
			int indexOf = authority.lastIndexOf(".abgleich.", StringsKt.getLastIndex(authority));
			if (indexOf != -1) {
				String substring = authority.substring(indexOf + 10, authority.length());
				text = substring;
			}
			Context context = getContext();
			// The engine start is posted to the main thread only when no engine exists and the
			// state is not ready.
			if (!SyncState.ready && EngineHolder.engine == null) {
				new Handler(Looper.getMainLooper()).post(new ContextRunnable(context, 3));
			}
			// Polls every 200 ms for up to 30 seconds, then continues even if still not ready.
			long currentTimeMillis = System.currentTimeMillis() + 30000;
			while (!SyncState.ready && System.currentTimeMillis() < currentTimeMillis) {
				Thread.sleep(200L);
			}
			MethodChannel channel = SyncState.channel;
			boolean z = false;
			if (channel != null) {
				CountDownLatch countDownLatch = new CountDownLatch(1);
				Ref.BooleanRef success = new Ref.BooleanRef();
				new Handler(Looper.getMainLooper()).post(new ChannelRequest(channel, text, success, countDownLatch, 4));
				// Waits at most five minutes; on timeout success stays false.
				countDownLatch.await(5L, TimeUnit.MINUTES);
				z = success.element;
			}
			if (!z) {
				// A missing channel, timeout or failed request is recorded as an I/O error in the
				// sync result.
				syncResult.stats.numIoExceptions++;
			}
		} catch (Throwable thrown) {
			// Checked exceptions from sleep or await are rethrown unchanged.
			throw sneakyThrow(thrown);
		}
	}

	/** Reicht auch geprüfte Ausnahmen unverändert weiter */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
