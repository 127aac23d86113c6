package app.bridge;

import android.os.Handler;
import android.os.HandlerThread;

import kotlin.jvm.functions.Function0;

/** Erzeugt einen {@link Handler} auf einem eigenen Hintergrund-Thread für Schreibvorgänge */
public final class WriteHandlerFactory implements Function0<Object> {
	@Override
	public final Object invoke() {
		// Each call starts a new thread; its looper runs until it is quit.
		HandlerThread thread = new HandlerThread("baydrive-schreiben");
		thread.start();
		return new Handler(thread.getLooper());
	}
}
