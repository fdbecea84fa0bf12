/*
 * Stand-in for the SignalR Java client's SignalRFuture (signalr-client-sdk): the result of a
 * connection start or a hub call; get() waits for it, done/onError callbacks run on completion
 * (at once when it has already completed), on the thread that completes it.
 */
package microsoft.aspnet.signalr.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

/**
 * Unlike the real SignalRFuture, which implements Future, this has no cancel, timed get or
 * onCancelled.
 */
public class SignalRFuture<V> {
    private final CountDownLatch mLatch = new CountDownLatch(1);
    private final List<Action<V>> mDoneActions = new ArrayList<>();
    private final List<ErrorCallback> mErrorCallbacks = new ArrayList<>();
    private boolean mCompleted;
    private V mResult;
    private Throwable mError;

    public void setResult(V result) {
        List<Action<V>> actions;
        synchronized (this) {
            mResult = result;
            mCompleted = true;
            actions = new ArrayList<>(mDoneActions);
        }
        mLatch.countDown();
        for (Action<V> action : actions) {
            runAction(action, result);
        }
    }

    public void triggerError(Throwable error) {
        List<ErrorCallback> callbacks;
        synchronized (this) {
            mError = error;
            mCompleted = true;
            callbacks = new ArrayList<>(mErrorCallbacks);
        }
        mLatch.countDown();
        for (ErrorCallback callback : callbacks) {
            callback.onError(error);
        }
    }

    public V get() throws InterruptedException, ExecutionException {
        mLatch.await();
        synchronized (this) {
            if (mError != null) {
                throw new ExecutionException(mError);
            }
            return mResult;
        }
    }

    public SignalRFuture<V> done(Action<V> action) {
        boolean runNow;
        V result;
        synchronized (this) {
            mDoneActions.add(action);
            runNow = mCompleted && mError == null;
            result = mResult;
        }
        if (runNow) {
            runAction(action, result);
        }
        return this;
    }

    public SignalRFuture<V> onError(ErrorCallback errorCallback) {
        Throwable error;
        synchronized (this) {
            mErrorCallbacks.add(errorCallback);
            error = mError;
        }
        if (error != null) {
            errorCallback.onError(error);
        }
        return this;
    }

    private void runAction(Action<V> action, V result) {
        try {
            action.run(result);
        } catch (Exception e) {
            triggerError(e);
        }
    }
}
