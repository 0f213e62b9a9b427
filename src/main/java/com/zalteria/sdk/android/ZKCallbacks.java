/*
 * Groups the callback interfaces used by asynchronous methods. Most report through onSuccess, plus
 * onError with a code and reason. ZKBooleanCallback and ZKCallBack give a single onResult.
 */
package com.zalteria.sdk.android;

import java.util.List;

public class ZKCallbacks {

    public interface ZKCommonCallback {
        void onSuccess();

        void onError(int code, String reason);
    }

    public interface ZKListCallback<E> {
        void onSuccess(List<E> list);

        void onError(int code, String reason);
    }

    /**
     * The error code here has type T instead of int.
     */
    public interface ZKGenericStatusCallback<E, T> {
        void onSuccess(E e);

        void onError(T t, String reason);
    }


    public interface ZKIntegerCallback {
        void onSuccess(int count);

        void onError(int code, String reason);
    }

    public interface ZKBooleanCallback {
        void onResult(boolean result);
    }

    public interface ZKCallBack<T> {
        void onResult(T result);
    }

    public interface ZKGenericCallback<E> {
        void onSuccess(E e);

        void onError(int code, String reason);
    }
}
