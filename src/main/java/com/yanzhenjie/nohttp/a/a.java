package com.yanzhenjie.nohttp.a;

/**
 * <p>A cancellable operation.</p>
 */
public interface a {

    void j();

    /**
     * <p>Returns <tt>true</tt> if this operation was cancelled.</p>
     *
     * @return <tt>true</tt> if this operation was cancelled
     */
    boolean isCancelled();
}
