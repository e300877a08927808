package com.branovel.branovel.net;

import io.reactivex.f.a;

import java.lang.ref.WeakReference;

public abstract class ResultSubscriber<T> extends a<T> {

    protected WeakReference<NetDisposableInterface> disposable;


    public ResultSubscriber(NetDisposableInterface ndi) {

        disposable = new WeakReference<>(ndi);
        ndi.getCompositeDisposable().a(this);

    }

}
