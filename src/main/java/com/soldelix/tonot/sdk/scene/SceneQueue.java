/*
 * Runs HttpScene requests over one OkHttp client that trusts only the certificates given in
 * Base64, and tracks running scenes per listener. Public calls only post messages to a
 * SceneHandler on the scenequeuethread HandlerThread, and every change to the listener map and to
 * the client happens on that thread, so the HashMap needs no locking. A submitted scene is started
 * and recorded under its listener; when it finishes, the finisher posts message 4 from the OkHttp
 * thread and the scene is removed on the handler thread. A certificate update rebuilds the client
 * on that thread too.
 */
package com.soldelix.tonot.sdk.scene;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.internal.Util;
import okhttp3.internal.tls.OkHostnameVerifier;

import com.soldelix.tonot.sdk.scene.HttpScene.SceneListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SceneQueue {
    /**
     * Running scenes grouped by listener; emptied sets are removed, and a null listener is a valid
     * key.
     */
    private Map<SceneListener, Set<HttpScene>> scenesByListener;
    private OkHttpClient httpClient;
    private Handler handler;
    /**
     * Called from HttpScene on OkHttp callback threads; it only posts a message, so the map is
     * still changed only on the handler thread.
     */
    private SceneFinisher finisher = new SceneFinisher() {

        @Override
        public void finish(HttpScene scene, SceneListener listener) {
            SceneMessage sm = new SceneMessage();
            sm.scene = scene;
            sm.listener = listener;
            handler.sendMessage(handler.obtainMessage(4, sm));
        }

    };

    public SceneQueue(String certificate) {
        // The first client is built on the caller's thread before the handler exists, so an
        // invalid certificate makes the constructor throw.
        createClient(certificate);

        scenesByListener = new HashMap<SceneListener, Set<HttpScene>>();
        HandlerThread handlerThread = new HandlerThread("scenequeuethread");
        handlerThread.start();
        handler = new SceneHandler(handlerThread.getLooper(), this);
    }

    public void updateCertificate(String certificate) {
        // Messages are handled in order, so scenes submitted before this call use the old client
        // and scenes submitted after it use the new one.
        handler.sendMessage(handler.obtainMessage(5, certificate));
    }

    public void submit(HttpScene scene, SceneListener listener) {
        SceneMessage sm = new SceneMessage();
        sm.scene = scene;
        sm.listener = listener;
        handler.sendMessage(handler.obtainMessage(1, sm));
    }

    private void rebuildClient(String certificate) {
        shutdownClient();
        createClient(certificate);
    }

    private void shutdownClient() {
        if (httpClient == null) {
            return;
        }
        // Shutting down the executor still runs tasks already submitted to it but accepts no new
        // ones.
        httpClient.dispatcher().executorService().shutdown();
        httpClient = null;
    }

    private void createClient(String certificate) {
        byte[] certBuffer = Base64.decode(certificate, Base64.NO_WRAP);
        OkHttpClient.Builder clientBuilder = null;
        // The pool keeps no core threads and lets idle threads go after 60 seconds; with
        // setMaxRequests(2) the dispatcher runs at most two calls at once and keeps the rest
        // waiting.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 2, 60L, TimeUnit
                .SECONDS, new LinkedBlockingQueue(), Util
                .threadFactory("OkHttp Dispatcher", false));
        Dispatcher dispatcher = new Dispatcher(executor);
        dispatcher.setMaxRequests(2);

        // Connecting waits up to 20 seconds and reading and writing up to 40 seconds each, and
        // every call passes through LoggingInterceptor.
        clientBuilder = new OkHttpClient.Builder().dispatcher(dispatcher).connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS).writeTimeout(40, TimeUnit.SECONDS).addInterceptor(new LoggingInterceptor());
        clientBuilder.hostnameVerifier(OkHostnameVerifier.INSTANCE);
        try {
            // TLS trusts only the certificates decoded above; any security exception during setup
            // becomes an unchecked RuntimeException.
            X509TrustManager customTrustManager = createTrustManager(new ByteArrayInputStream(certBuffer));
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{customTrustManager}, null);
            SSLSocketFactory socketFactory = ssl.getSocketFactory();
            clientBuilder.sslSocketFactory(socketFactory);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }

        httpClient = clientBuilder.build();
    }

    private void addScene(SceneMessage sm) {
        sm.scene.setListener(sm.listener);
        // The scene is started before it is recorded; a scene already present in its listener's
        // set makes this throw on the handler thread.
        sm.scene.execute(httpClient, finisher);
        Set<HttpScene> scenes = scenesByListener.get(sm.listener);
        if (scenes == null) {
            scenes = new HashSet<HttpScene>();
            scenesByListener.put(sm.listener, scenes);
        }
        if (scenes.contains(sm.scene)) {
            throw new RuntimeException("scene is already in running");
        }
        scenes.add(sm.scene);
    }

    private void cancelAll() {
        httpClient.dispatcher().cancelAll();
    }

    private void cancelListener(SceneListener listener) {
        Set<HttpScene> scenes = scenesByListener.get(listener);
        if (scenes == null) {
            return;
        }
        // Each scene is cancelled and the whole entry removed; finish messages that arrive later
        // find no set and change nothing.
        for (HttpScene scene : scenes) {
            scene.cancel();
        }
        scenesByListener.remove(listener);
    }

    private void removeScene(SceneMessage sm) {
        Set<HttpScene> scenes = scenesByListener.get(sm.listener);
        if (scenes != null) {
            scenes.remove(sm.scene);
        }
        // Dropping emptied sets keeps listeners with no running scene out of the map.
        if (scenes != null && scenes.isEmpty()) {
            scenesByListener.remove(sm.listener);
        }
    }

    private X509TrustManager createTrustManager(InputStream in)
            throws GeneralSecurityException {
        CertificateFactory certificateFactory = CertificateFactory
                .getInstance("X.509");
        Collection<? extends Certificate> certificates = certificateFactory
                .generateCertificates(in);
        // A stream holding no certificate is refused, so a client can never be built with an empty
        // trust store.
        if (certificates.isEmpty()) {
            throw new IllegalArgumentException(
                    "expected non-empty set of trusted certificates"
            );
        }
        char[] password = "password".toCharArray();
        KeyStore keyStore = createEmptyKeyStore(password);
        int index = 0;
        for (Certificate certificate : certificates) {
            // Certificates are stored under the aliases 0, 1, 2 and so on in stream order, so
            // three certificates give three trusted entries.
            String certificateAlias = Integer.toString(index);
            keyStore.setCertificateEntry(certificateAlias, certificate);
            index++;
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory
                .getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // The factory must yield exactly one X509TrustManager, and that manager trusts only the
        // entries in keyStore.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays
                    .toString(trustManagers));
        } else {
            return (X509TrustManager) trustManagers[0];
        }
    }

    private KeyStore createEmptyKeyStore(char[] password) throws GeneralSecurityException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream initialises an empty keystore; an IOException is not
            // expected there, so it is turned into an AssertionError.
            keyStore.load(null, password);
            return keyStore;
        } catch (IOException ex) {
            throw new AssertionError(ex);
        }
    }

    private static class SceneMessage {
        HttpScene scene;
        SceneListener listener;
    }

    private static class SceneHandler extends Handler {
        /**
         * A weak reference, so pending messages do not keep the queue alive; once the queue is
         * collected, messages are ignored.
         */
        WeakReference<SceneQueue> queueRef;

        public SceneHandler(Looper looper, SceneQueue queue) {
            super(looper);
            queueRef = new WeakReference<SceneQueue>(queue);
        }

        @Override
        public void handleMessage(Message msg) {
            SceneQueue queue = queueRef.get();
            if (queue == null) {
                return;
            }
            // Codes: 1 starts a scene, 2 cancels one listener's scenes, 3 cancels every call in
            // the dispatcher, 4 removes a finished scene, 5 rebuilds the client with a new
            // certificate.
            switch (msg.what) {
                case 1: {
                    SceneMessage sm = (SceneMessage) msg.obj;
                    queue.addScene(sm);
                    break;
                }
                case 2: {
                    queue.cancelListener((SceneListener) msg.obj);
                    break;
                }
                case 3: {
                    queue.cancelAll();
                    break;
                }
                case 4: {
                    queue.removeScene((SceneMessage) msg.obj);
                    break;
                }
                case 5: {
                    queue.rebuildClient((String) msg.obj);
                    break;
                }
            }

        }
    }

    public interface SceneFinisher {

        void finish(HttpScene scene, SceneListener listener);

    }
}
