/*
 * Asks the Dart side for a sync and reports back through shared objects. run, meant for the main
 * thread, invokes "abgleichen" with target and passes itself as the result callback. Whichever
 * answer comes counts down latch, so the waiting thread wakes, and success is set only from a
 * successful reply.
 */
package relay;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** Bittet die Dart-Seite auf dem Hauptthread um einen Abgleich und wartet auf ihre Antwort */
public final class ChannelRequest implements Runnable, MethodChannel.Result {
	/** 4: Abgleich anfordern */
	public final int kind;

	public final MethodChannel channel;
	public final String target;
	public final AtomicBoolean success;
	public final CountDownLatch latch;

	public ChannelRequest(MethodChannel channel, String target, AtomicBoolean success, CountDownLatch latch, int kind) {
		this.channel = channel;
		this.target = target;
		this.success = success;
		this.latch = latch;
		this.kind = kind;
	}

	@Override
	public final void run() {
		channel.invokeMethod("abgleichen", target, this);
	}

	@Override
	public final void success(Object result) {
		// Only a true answer counts as a successful sync.
		success.set(Boolean.TRUE.equals(result));
		latch.countDown();
	}

	@Override
	public final void error(String errorCode, String errorMessage, Object errorDetails) {
		// An error leaves success as it was, so the waiter sees whatever value it set beforehand.
		latch.countDown();
	}

	@Override
	public final void notImplemented() {
		latch.countDown();
	}
}
