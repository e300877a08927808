package com.branovel.branovel.net;

import io.reactivex.disposables.a;

public interface NetDisposableInterface {

    a getCompositeDisposable();


    void showToast(String message);

    void showLoginExpires();
}
