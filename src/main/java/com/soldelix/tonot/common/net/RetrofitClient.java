/*
 * Shares one Retrofit instance, built lazily on the first getInstance call, that turns service
 * interfaces into HTTP clients against a fixed base URL. The constructor builds the OkHttp client
 * first, then Retrofit with Gson conversion and RxJava call adapters. Service methods can
 * therefore return RxJava types and have their JSON bodies mapped to objects. create is the only
 * entry point callers use.
 */
package com.soldelix.tonot.common.net;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.internal.Util;

import com.soldelix.tonot.sdk.scene.LoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RetrofitClient {
    private Retrofit retrofit;

    private static class InstanceHolder {
        private static final RetrofitClient INSTANCE = new RetrofitClient();
    }

    public static RetrofitClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public RetrofitClient() {
        OkHttpClient okHttpClient = createOkHttpClient();
        retrofit = new Retrofit.Builder().baseUrl("http://www.glassapp.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(okHttpClient)
                .build();
    }

    private OkHttpClient createOkHttpClient() {
        // With no core threads and a 60-second keep-alive, idle dispatch threads end. The
        // factory's false flag makes them non-daemon threads named share retrofit dispatch.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                0, 2,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                Util.threadFactory("share retrofit dispatch", false));
        Dispatcher dispatcher = new Dispatcher(threadPoolExecutor);
        // Caps concurrent calls at 2 across all hosts; further enqueued calls wait in the
        // dispatcher until a running one finishes.
        dispatcher.setMaxRequests(2);
        return new OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .writeTimeout(40, TimeUnit.SECONDS)
                .addInterceptor(new LoggingInterceptor())
                .build();
    }

    /**
     * Each call returns a new proxy for the interface, and all proxies share this OkHttp client
     * and its two-request limit.
     */
    public <T> T create(final Class<T> service) {
        return retrofit.create(service);
    }
}
