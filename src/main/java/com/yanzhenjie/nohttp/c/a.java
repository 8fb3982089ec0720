package com.yanzhenjie.nohttp.c;

import java.net.CookieStore;

/**
 * <p>Base cookie store with an on/off flag.</p>
 */
public abstract class a<T extends a<T>> implements CookieStore {

    /**
     * Starts true, so a new store is on until a(false) is called.
     */
    private boolean a = true;

    /**
     * <p>Sets the on/off flag of this store.</p>
     *
     * @param enabled the new flag value.
     * @return this store, for chaining.
     */
    public T a(boolean enabled) {
        this.a = enabled;
        // Unchecked cast; it holds only when T is the concrete subclass itself, as the bound T
        // extends a<T> expects.
        return (T) this;
    }

    /**
     * <p>Returns the on/off flag of this store, <code>true</code> by default.</p>
     *
     * @return the flag value.
     */
    public boolean a() {
        return this.a;
    }
}
