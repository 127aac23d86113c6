/*
 * Checks Task completion and listener dispatch: a single first outcome, listeners run outside the
 * lock, each listener only for its own outcome, a Forwarder copying the outcome, and a token
 * callback canceling a source. Listeners run through the direct executor. Each assertion made
 * right after completion assumes they have already run.
 */
package app.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

import token.TokenCallback;

public class TaskTest {
	private static final List<String> OUTCOMES = List.of("success", "failure", "cancel");
	private final Executor direct = Handlers.completeHandler;
	private final Exception boom = new Exception("boom");

	private void complete(Task task, String outcome) {
		switch (outcome) {
			case "success" -> task.setResult("result");
			case "failure" -> task.setException(boom);
			default -> task.setCanceled();
		}
	}

	@Test
	public void trySetExceptionCompletesOnceAndRunsListenersOutsideTheLock() {
		TaskSource source = new TaskSource();
		Task task = source.task;
		List<Object> seen = new ArrayList<>();
		// Records "locked" instead of the exception if the listener runs while lock is held.
		FailureListener listener = e -> seen.add(Thread.holdsLock(task.lock) ? "locked" : e);
		task.addListener(direct, listener);
		// A null exception must throw and leave the task incomplete.
		assertThrows(NullPointerException.class, () -> source.trySetException(null));
		assertFalse(task.complete);
		assertTrue(source.trySetException(boom));
		assertFalse(source.trySetException(new Exception("later")));
		assertSame(boom, task.exception);
		// Added after completion, this listener runs at once and adds the second entry.
		task.addListener(direct, listener);
		assertEquals(List.of(boom, boom), seen);
	}

	@Test
	public void eachListenerRunsOnlyForItsOutcome() {
		for (String outcome : OUTCOMES) {
			Task task = new Task();
			List<String> ran = new ArrayList<>();
			task.addListener(direct, (DoneListener) t -> ran.add("done"));
			task.addListener(direct, (SuccessListener) r -> ran.add("success"));
			task.addListener(direct, (FailureListener) e -> ran.add("failure"));
			task.addListener(direct, (CancelListener) () -> ran.add("cancel"));
			complete(task, outcome);
			// Done was added first and the queue keeps order, so it comes before the outcome's own
			// listener.
			assertEquals(outcome, List.of("done", outcome), ran);
		}
	}

	@Test
	public void forwarderCopiesResultExceptionOrCancellation() {
		for (String outcome : OUTCOMES) {
			Task task = new Task();
			Task target = new Task();
			task.listenerQueue.add(task, new Forwarder(direct, null, target));
			complete(task, outcome);
			// The expected values come from the source task, so all four fields are compared for
			// every outcome.
			assertEquals(outcome, Arrays.asList(true, task.result, task.exception, task.canceled),
					Arrays.asList(target.complete, target.result, target.exception, target.canceled));
		}
	}

	@Test
	public void sourceOnATokenIsCanceledWhenTheTokensTaskSucceeds() {
		Task tokenTask = new Task();
		// With kind 0, the callback stands as a token whose task is tokenTask; the source's task
		// must stay open until that task succeeds.
		TaskSource source = new TaskSource(new TokenCallback(0, tokenTask));
		assertFalse(source.task.complete);
		tokenTask.setResult(null);
		assertTrue(source.task.canceled);
	}
}
