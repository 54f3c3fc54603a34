package com.soldelix.tonot.common.net;

import b.x;

import com.soldelix.tonot.sdk.scene.LoggingInterceptor;

import d.a.a.i;
import d.n;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RetrofitClient {
    private n retrofit;

    /**
     * The holder class defers building the shared client until getInstance is first called.
     */
    private static class InstanceHolder {
        private static final RetrofitClient INSTANCE = new RetrofitClient();
    }

    public static RetrofitClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The constructor is public, so separate clients can exist beside the shared instance.
     */
    public RetrofitClient() {
        x okHttpClient = createOkHttpClient();
        retrofit = new n.a_2().dG("http://www.glassapp.example/")
                .a(d.b.a.a_2.xS())
                .a(i.xR())
                .a(okHttpClient)
                .xN();
    }

    private x createOkHttpClient() {
        // With a core size of 0 and a 60 s keep-alive, idle threads end and the pool holds none
        // while unused.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                0, 2,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                b.a.c_2.m("share retrofit dispatch", false));
        b.n dispatcher = new b.n(threadPoolExecutor);
        dispatcher.cS(2);
        return new x.a_2()
                .a(dispatcher)
                .a(20, TimeUnit.SECONDS)
                .b(40, TimeUnit.SECONDS)
                .c(40, TimeUnit.SECONDS)
                .a(new LoggingInterceptor())
                .uq();
    }

    public <T> T create(final Class<T> service) {
        return retrofit.u(service);
    }
}
