package com.zeus.core.impl.base;

import android.content.Context;

/**
 * A service that ServiceController creates by class name from the game's config. The class needs a
 * public no-arg constructor. It also receives the callbacks of each other interface of this
 * package that it implements.
 */
public interface IService {
    void init(Context context);

    void destroy();
}
