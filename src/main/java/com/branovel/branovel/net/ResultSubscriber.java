/*
 * Holds the host weakly and registers itself in the host's CompositeDisposable at construction, so
 * ndi must be non-null.
 */
package com.branovel.branovel.net;

import io.reactivex.subscribers.DisposableSubscriber;

import java.lang.ref.WeakReference;

public abstract class ResultSubscriber<T> extends DisposableSubscriber<T> {

    protected WeakReference<NetDisposableInterface> host;


    public ResultSubscriber(NetDisposableInterface ndi) {

        host = new WeakReference<>(ndi);
        ndi.getCompositeDisposable().add(this);

    }

}
