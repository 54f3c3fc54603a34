/*
 * Process-wide BLE tuning values with defaults, read and changed through one lazily created
 * instance whose setters return it so calls can be chained.
 */
package com.soldelix.tonot.ble.common;

public class BleConfig {

    //默认值
    //扫描20s
    private int scanTimeout = 20000;
    //连接超时设置10s
    private int connectTimeout = 10000;
    //操作超时设为5s
    private int operationTimeout = 5000;
    /**
     * Retry settings with no comment of their own; defaults are three retries and 1000 between
     * them.
     */
    private int retryCount = 3;
    private int retryInterval = 1000;

    //连续连接次数
    private int maxRetry = 5;
    /**
     * A second count and interval pair, separate from maxRetry and retryInterval.
     */
    private int maxConnectCount = 3;
    private int connectInterval = 1000;


    private static BleConfig instance;

    /**
     * Same lazy creation as BleLayer: checked once outside and again inside the class lock.
     */
    public static BleConfig getInstance() {
        if (instance == null) {
            synchronized (BleConfig.class) {
                if (instance == null) {
                    instance = new BleConfig();
                }
            }
        }
        return instance;
    }

    private BleConfig() {

    }

    public int getOperationTimeout() {
        return operationTimeout;
    }

    /**
     * No setter checks its argument, so zero or negative values are stored as given.
     */
    public BleConfig setOperationTimeout(int operationTimeout) {
        this.operationTimeout = operationTimeout;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public BleConfig setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    /**
     * scanTimeout can be set but this class offers no getter for it.
     */
    public BleConfig setScanTimeout(int scanTimeout) {
        this.scanTimeout = scanTimeout;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public BleConfig setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public BleConfig setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
        return this;
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    public BleConfig setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
        return this;
    }

    public int getMaxConnectCount() {
        return maxConnectCount;
    }

    public BleConfig setMaxConnectCount(int maxConnectCount) {
        this.maxConnectCount = maxConnectCount;
        return this;
    }

    public int getConnectInterval() {
        return connectInterval;
    }

    public BleConfig setConnectInterval(int connectInterval) {
        this.connectInterval = connectInterval;
        return this;
    }

}
