/*
 * Adapts a pending operation and its completer into a failure listener, so that each reported
 * exception is handed, together with both, to a helper in the same package.
 */
package app.callbacks;

import app.tasks.FailureListener;

import app.operations.PendingOperation;

import app.completion.Completer;

final class FailureForwarder implements FailureListener {
    private final PendingOperation future;
    private final Completer completer;

    private FailureForwarder(PendingOperation future, Completer completer) {
        this.future = future;
        this.completer = completer;
    }

    /**
     * The only way to build one, because the constructor is private.
     */
    public static FailureListener create(PendingOperation future, Completer completer) {
        return new FailureForwarder(future, completer);
    }

    @Override
    public void onFailure(Exception e) {
        CallbackHelper.access$000(this.future, this.completer, e);
    }
}
