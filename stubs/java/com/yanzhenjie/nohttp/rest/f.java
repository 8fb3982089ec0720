// Stand-in for the HTTP library's request queue (outside code): a worker pool that runs higher
// priorities first (FIFO within one) and calls the listener on the main thread.
package com.yanzhenjie.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.h;
import com.yanzhenjie.nohttp.j;
import com.yanzhenjie.nohttp.k;
import com.yanzhenjie.nohttp.n;

import java.io.IOException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class f {
    private final ThreadPoolExecutor a;
    private final AtomicLong b = new AtomicLong();
    private final Handler c = new Handler(Looper.getMainLooper());

    public f(int poolSize) {
        a = new ThreadPoolExecutor(poolSize, poolSize, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(), r -> {
            Thread t = new Thread(r, "nohttp-worker");
            t.setDaemon(true);
            return t;
        });
    }

    public <T> void a(final int what, final c<T> request, final b listener) {
        a.execute(new Task(b.getAndIncrement(), request.f().ordinal()) {
            @Override
            public void run() {
                c.post(() -> listener.a(what));
                j config = n.a();
                g<T> response = null;
                for (int tries = 0; response == null; tries++) {
                    try {
                        response = config.c().a(request, config);
                    } catch (IOException e) {
                        if (tries >= config.e()) {
                            k.a(e);
                            break;
                        }
                    }
                }
                final g<T> result = response;
                c.post(() -> {
                    if (result != null) {
                        listener.a(what, result);
                    } else {
                        listener.b(what, new g<T>(new h(), null));
                    }
                });
                c.post(() -> listener.b(what));
            }
        });
    }

    private abstract static class Task implements Runnable, Comparable<Task> {
        final long a;
        final int b;

        Task(long sequence, int priority) {
            a = sequence;
            b = priority;
        }

        @Override
        public int compareTo(Task o) {
            return b != o.b ? o.b - b : Long.compare(a, o.a);
        }
    }
}
