package com.scwang.smartrefresh.layout.a;

import android.support.annotation.ColorRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

/**
 * Builder-style interface: every setter returns the same instance so calls can be chained;
 * getLayout exposes the underlying view group.
 */
public interface j {
    j b(int value, boolean enabled);

    j b(@NonNull f target);

    j b(@NonNull g target);

    j b(com.scwang.smartrefresh.layout.b.b callback);

    j b(com.scwang.smartrefresh.layout.b.d callback);

    j c(@ColorRes int... colorIds);

    /**
     * Accepts only values between 1.0 and 10.0 inclusive, as the range annotation declares.
     */
    j d(@FloatRange(from = 1.0, to = 10.0) float value);

    j d(int value);

    j f(boolean enabled);

    @NonNull ViewGroup getLayout();

    j i();

    j i(boolean enabled);

    j j(boolean enabled);

    j k(boolean enabled);

    j l(boolean enabled);
}
