/*
 * Host contract for requests: a disposable container, plus toast and login-expiry prompts.
 */
package com.branovel.branovel.net;

import io.reactivex.disposables.CompositeDisposable;

public interface NetDisposableInterface {

    CompositeDisposable getCompositeDisposable();


    void showToast(String message);

    void showLoginExpires();
}
