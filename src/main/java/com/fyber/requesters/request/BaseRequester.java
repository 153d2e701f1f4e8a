/*
 * Base for requesters that hand a typed success value U or failure value V to a listener. Success
 * and failure first go to the ad tracker when the request has caching enabled. The subclass
 * callbacks are then posted, either to the handler if one is set or to TaskRunner otherwise.
 * setRequest must be called before notifySuccess or notifyFailure, because both read the request's
 * cache flag. The fluent setters return this for chaining.
 */
package com.fyber.requesters.request;

import android.os.Handler;

import com.fyber.Fyber;
import com.fyber.TaskRunner;
import com.fyber.ads.CacheableAd;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RequestListener;
import com.fyber.requesters.request.result.ResultWrapper;
import com.fyber.utils.Task;

/**
 * <p>Base class for a custom AdRequester.</p>
 */
public abstract class BaseRequester<U, V> {

    protected RequestListener listener;
    /**
     * When null, every posted task goes to TaskRunner.run instead of a handler.
     */
    protected Handler handler;

    private RequestBuilder request;
    /**
     * Listener types this requester can serve; hasSupportedListener checks the current listener
     * against them.
     */
    protected final Class<? extends RequestListener>[] requesterClasses;

    public BaseRequester(Class<? extends RequestListener>... requesterClasses) {
        this.requesterClasses = requesterClasses;
    }

    public final BaseRequester<U, V> setListener(RequestListener listener) {
        this.listener = listener;
        return this;
    }

    protected abstract void onSuccess(U ad);

    protected abstract void onFailure(V error);

    public final void notifySuccess(final U result) {
        // Tracking is skipped entirely when caching is disabled. A CacheableAd is tracked only if
        // it reports itself cacheable, while any other result type is always tracked.
        if (request.isCacheEnabled()) {
            if (result instanceof CacheableAd) {
                if (((CacheableAd) result).isCacheable()) {
                    Fyber.getInstance().getAdTracker().trackSuccess(result, request);
                }
            } else {
                Fyber.getInstance().getAdTracker().trackSuccess(result, request);
            }
        }

        post(new Task() {
            @Override
            public final void execute() {
                onSuccess(result);
            }
        });

    }

    public final void notifyFailure(final V error) {
        if (request.isCacheEnabled()) {
            Fyber.getInstance().getAdTracker().trackFailure(error, request);
        }

        post(new Task() {
            @Override
            public final void execute() {
                onFailure(error);
            }
        });
    }

    /**
     * Only the listener is taken from the other requester; its request, handler and supported
     * classes are not.
     */
    public final BaseRequester<U, V> inheritListener(BaseRequester other) {
        this.listener = other.listener;
        return this;
    }

    public final BaseRequester<U, V> setRequest(RequestBuilder request) {
        this.request = request;
        return this;
    }

    public final void deliverError(final RequestError requestError) {
        post(new Task() {
            @Override
            public final void execute() {
                listener.onRequestError(requestError);
            }
        });
    }

    public final void deliverResult(final ResultWrapper<?, ?> result) {
        post(new Task() {
            @Override
            public final void execute() {

                // 0 is a success, 1 a failure
                switch (result.getStatus()) {
                    case 0:
                        // The casts are unchecked, so a wrapper holding a value of the wrong type
                        // fails only inside onSuccess or onFailure.
                        onSuccess((U) result.getValue());
                        break;
                    case 1:
                        onFailure((V) result.getValue());
                        break;
                    default:
                        // Any other status goes directly to the listener as UNKNOWN_ERROR,
                        // bypassing onSuccess and onFailure.
                        listener.onRequestError(RequestError.UNKNOWN_ERROR);
                        break;
                }
            }
        });
    }

    public final boolean hasSupportedListener() {
        if (listener != null) {
            for (Class<? extends RequestListener> c : requesterClasses) {
                // isAssignableFrom accepts subclasses and implementations, so a listener
                // implementing a listed interface matches; a null listener or an empty array gives
                // false.
                if (c.isAssignableFrom(listener.getClass())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void post(Task task) {
        if (handler != null) {
            handler.post(task);
        } else {
            Fyber.getInstance();
            TaskRunner.run(task);
        }
    }

}
