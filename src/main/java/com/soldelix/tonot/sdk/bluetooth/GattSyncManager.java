/*
 * Keeps one Bluetooth LE link to a device and offers it over a binder interface, driving every
 * step through a table-based state machine on a private handler thread. Binder calls and BLE
 * callbacks never change state themselves: they post actions through sendAction, and handleMessage
 * then runs performAction, which checks the rule table, moves state, broadcasts the change and
 * runs the entry step for the new state. A normal run creates the channel, resolves the service
 * UUID, enables notification, builds a SequenceChannel, and then runs either a bind or a connect
 * handshake of "core" SyncData messages. Incoming bytes are handled as core replies or routed to
 * registered module dispatchers.
 */
package com.soldelix.tonot.sdk.bluetooth;

import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.soldelix.tonot.ble.callback.ConnectCallback;
import com.soldelix.tonot.ble.callback.DataCallback;
import com.soldelix.tonot.ble.common.PropertyType;
import com.soldelix.tonot.ble.core.BleConnection;
import com.soldelix.tonot.ble.core.BleOperation;
import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.ble.model.BluetoothLeDevice;
import com.soldelix.tonot.sdk.R;
import com.soldelix.tonot.sdk.channel.ReceiveListener;
import com.soldelix.tonot.sdk.channel.StateListener;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.framework.BleLoopConnector;
import com.soldelix.tonot.sdk.framework.ChunkAssembler;
import com.soldelix.tonot.sdk.framework.ModuleCallbackDispatcher;
import com.soldelix.tonot.sdk.framework.ModuleCallback;
import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.framework.ISyncService;
import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.sdk.log.StateMachine;
import com.soldelix.tonot.sdk.sync.status.SupportedFeature;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GattSyncManager extends ISyncService.Stub implements Handler.Callback {

    /**
     * Built only on entering STATE_CHANNEL_BOND, in onChannelBonded, so it is null until the first
     * notify subscription succeeds; every user checks for null before use.
     */
    @Nullable private SequenceChannel sequenceChannel;
    /**
     * Starts as the canonical service UUID. onChannelCreated replaces it with whichever byte order
     * the device's GATT table actually lists, and both the notify operation and the
     * SequenceChannel use this value.
     */
    private UUID serviceUuid = UUID.fromString("CE9ECF03-D64B-4586-A405-50D0F4FABC86");



    /**
     * Set in onChannelCreated; cleanUp closes it and sets it back to null.
     */
    private BleConnection conn;
    /**
     * Set by sendPairInfo and cleared by sendAddress. In onBinding, a non-empty value selects a
     * type 3 request that carries the password; otherwise the request is type 0.
     */
    private String password = null;
    /**
     * Holds the follow-up action, ACTION_BIND or ACTION_CONNECT, to replay once notification is
     * bound. While it is non-null, createChannel ignores further requests; onChannelBonded and
     * cleanUp clear it.
     */
    private GattAction pendingAction = null;
    private BleLoopConnector channel;

    /**
     * Ensures only the first notify success builds a SequenceChannel; cleanUp resets it to false.
     */
    private boolean channelBonded = false;
    /**
     * Bound to the looper of "gatt_sync_thread", so every state transition and entry step runs
     * serially on that thread.
     */
    private final Handler handler;
    private final StateMachine stateMachine;
    private final Context context;

    /**
     * One assembler per module name for a SyncData sent in slices, so each module can have only
     * one large transfer in progress. A new header for the same module replaces an unfinished
     * assembler.
     */
    private Map<String, ChunkAssembler> largeDataBuilders = new HashMap<>();
    private Map<String, ModuleCallbackDispatcher> moduleCallbacks = new HashMap<>();

    /**
     * Receives results from the BleLoopConnector started in createChannel and turns each one into
     * a state-machine action.
     */
    private ConnectCallback connectionCallback = new ConnectCallback() {
        @Override
        public void onConnected(BleConnection bleConnection) {
            Logger.info("GattSyncManager", "onConnectSuccess");
            sendAction(GattAction.ACTION_CHANNEL_CREATE_SUCCESS, 0, bleConnection);
        }

        @Override
        public void onFailed(BleException exception) {
            // During a bind, the UI gets a failure broadcast with reason -1 at once. Failing while
            // still creating the channel maps to CHANNEL_CREATE_FAILED; failing in any later state
            // is treated as a lost link.
            Logger.infoFormatted("GattSyncManager", "onConnectFailure, ActionAfterChannelCreated: %s", pendingAction);
            if (pendingAction == GattAction.ACTION_BIND) {
                broadcastBindFailure(-1);
            }
            if (GattState.values()[stateMachine.getState()] != GattState.STATE_CREATING_CHANNEL) {
                sendAction(GattAction.ACTION_CONNECT_LOST, -1, null);
            } else {
                sendAction(GattAction.ACTION_CHANNEL_CREATE_FAILED, -1, null);
            }
        }

        @Override
        public void onConnectionChanged(boolean isConnected) {
            Logger.info("GattSyncManager", "onDisconnect");
            // The isConnected flag is ignored: any connection change counts as a loss. In states
            // with no CONNECT_LOST rule, such as IDLE, performAction logs it and drops it.
            sendAction(GattAction.ACTION_CONNECT_LOST, 0, null);
        }
    };

    /**
     * Reports the result of enabling notification, which was queued in onBindingChannel. On
     * success the BleOperation goes on as the data of STATE_CHANNEL_BOND, where onChannelBonded
     * checks that it is a notify operation.
     */
    private DataCallback bindCallback = new DataCallback() {
        @Override
        public void onData(byte[] bytes, BleOperation bleOperation, BluetoothLeDevice bluetoothLeDevice) {
            sendAction(GattAction.ACTION_BIND_CHANNEL_SUCCESS, 0, bleOperation);
        }

        @Override
        public void onResult(BleException e) {
            Logger.info("GattSyncManager", "onConnectFailure");
            if (pendingAction == GattAction.ACTION_BIND) {
                broadcastBindFailure(-1);
            }
            sendAction(GattAction.ACTION_BIND_CHANNEL_FAILED, -1, null);
        }
    };

    public GattSyncManager(Context context) {
        this.context = context;
        // The state machine is built before the handler exists; it starts in STATE_IDLE and has no
        // effects until the first action is posted.
        this.stateMachine = createStateMachine();
        HandlerThread ht = new HandlerThread("gatt_sync_thread");
        ht.start();
        handler = new Handler(ht.getLooper(), this);
    }

    @Override
    public boolean isConnected() {
        // Reads the state from the calling binder thread rather than the handler thread.
        return GattState.STATE_CONNECTED == GattState.values()[stateMachine.getState()];
    }

    @Override
    public String getInfo() {
        // Returns the address of the current connection, or null before onChannelCreated or after
        // cleanUp.
        return conn == null ? null : conn.getDevice().getAddress();
    }

    @Override
    public boolean registerModule(final String moduleName, ModuleCallback moduleCallback) throws RemoteException {
        // linkToDeath throws RemoteException if the module's process is already dead, in which
        // case nothing is registered.
        final IBinder callback = moduleCallback.asBinder();

        // Used in case module process died.
        callback.linkToDeath(new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                Logger.warnFormatted("GattSyncManager", "Process where module: %s lives died.", moduleName);
                // Only the module's unfinished large transfer is discarded. Its dispatcher stays
                // in moduleCallbacks until the same name registers again.
                largeDataBuilders.remove(moduleName);
                // After this we wouldn't be invoked anymore
                callback.unlinkToDeath(this, 0);
            }
        }, 0);

        // Registering the same name again replaces the dispatcher, so the latest callback wins.
        if (moduleCallbacks.containsKey(moduleName)) {
            Logger.errorFormatted("GattSyncManager", "Module: %s has already been registed!", moduleName);
            moduleCallbacks.remove(moduleName);
        }
        moduleCallbacks.put(moduleName, new ModuleCallbackDispatcher(moduleCallback));
        return true;
    }

    @Override
    public boolean sendData(SyncData syncData) {
        if (syncData == null) {
            Logger.warn("GattSyncManager", "null syncData is invalid.");
            return false;
        }

        String module = syncData.getModule();
        if (TextUtils.isEmpty(module)) {
            Logger.warn("GattSyncManager", "null module is invalid.");
            return false;
        }

        int totalLen = syncData.getInt("key_total_len", 0);
        if (totalLen > 0) {
            Logger.debug("GattSyncManager", "Receive(onRetrive) serializable SyncData start ...");
            largeDataBuilders.put(syncData.getModule(), new ChunkAssembler(totalLen, syncData));
            return true;
        }

        // This syncData is large data slice
        if (largeDataBuilders.containsKey(module)) {
            ChunkAssembler builder = largeDataBuilders.get(module);
            if (!builder.appendData(syncData)) {
                Logger.error("GattSyncManager", "TooLargeSyncDataBuilder overflowed, give up the large SyncData.");
                largeDataBuilders.remove(module);
                return true;
            }

            if (!builder.isFull()) {
                return true;
            }

            syncData = builder.finish();
            largeDataBuilders.remove(module);
            Logger.debug("GattSyncManager", "Receive(send) serializable SyncData end ...");
        }

        // Only a failed send over BLE counts as a lost link; a failure reported for any other path
        // leaves the state alone.
        return dispatchData(syncData, new StateListener() {
            @Override
            public void onStateChanged(boolean connected, boolean viaBle) {
                if (viaBle && !connected) {
                    Logger.error("GattSyncManager", "ble send data failed, disconnect ble now!");
                    sendAction(GattAction.ACTION_CONNECT_LOST, 0, null);
                }
            }
        });
    }

    @Override
    public void sendAddress(String address) {
        // Clears any earlier pair password, so onBinding sends the type 0 request.
        password = null;
        // The follow-up action travels as the int param. When STATE_CREATING_CHANNEL is entered,
        // onEnterState turns it back into a GattAction for createChannel.
        sendAction(
            GattAction.ACTION_CREATE_CHANNEL,
            GattAction.ACTION_BIND.ordinal(),
            address);
    }

    @Override
    public void sendPairInfo(String address, String password) {
        this.password = password;
        sendAction(
            GattAction.ACTION_CREATE_CHANNEL,
            GattAction.ACTION_BIND.ordinal(),
            address);
    }

    @Override
    public void connectDevice(String address) {
        // Follows the connect path, which proves identity with the token stored at bind time
        // instead of pairing again.
        sendAction(
                GattAction.ACTION_CREATE_CHANNEL,
                GattAction.ACTION_CONNECT.ordinal(),
                address);
    }

    @Override
    public boolean isReady() {
        return sequenceChannel != null && sequenceChannel.isSocketConnected();
    }

    @Override
    public void connectSocket(String host, int port) {
        if (sequenceChannel == null) {
            Logger.warn("GattSyncManager", "Sequence channel is null");
            return;
        }
        sequenceChannel.connectSocket(host, port);
    }

    @Override
    public void disconnect() {
        // CANCEL returns every active state to IDLE, which runs cleanUp. In IDLE and BIND_FAILED
        // it has no rule and is dropped.
        sendAction(GattAction.ACTION_CANCEL, 0, null);
    }

    // Handle Message OR Action
    @Override
    public boolean handleMessage(Message msg) {
        // Message 0 carries an action from sendAction: arg1 is the GattAction ordinal, arg2 the
        // int param, obj the data.
        switch (msg.what) {
            case 0:
                performAction(
                    GattAction.values()[msg.arg1],
                    msg.arg2,
                    msg.obj);
                break;

            // Each heartbeat sends a core type 6 ping, arms a 6 s timeout, and schedules the next
            // ping in 3 s. A type 1006 reply removes every pending timeout, so the link is
            // declared lost only if 6 s pass after some ping with no reply.
            case MSG_HEART_BEAT_PACKAGE:
                SyncData syncData = new SyncData();
                syncData.setModule("core");
                syncData.putInt("type", 6);
                try {
                    sendData(syncData);
                } catch (Exception e) {
                    Logger.error("GattSyncManager", "send heart beat package failed. ", e);
                }
                handler.sendEmptyMessageDelayed(MSG_HEART_BEAT_TIMEOUT, 6000);
                handler.sendEmptyMessageDelayed(MSG_HEART_BEAT_PACKAGE, 3000);
                break;

            case MSG_HEART_BEAT_TIMEOUT:
                sendAction(GattAction.ACTION_CONNECT_LOST, 0, null);
                break;
        }
        return false;
    }

    /**
     * Core messages skip the CONNECTED check because the bind and connect handshakes must go out
     * before that state is reached. false only means a non-core message was refused because the
     * state was not CONNECTED.
     */
    private boolean dispatchData(SyncData data, StateListener listener) {
        if (!"core".equals(data.getModule())) {
            if (GattState.values()[stateMachine.getState()] != GattState.STATE_CONNECTED) {
                return false;
            }
        }

        // Send data to peer.
        if (null != sequenceChannel) {
            sequenceChannel.send(data, listener);
        } else {
            Logger.error("GattSyncManager", "channel is null");
        }
        return true;
    }

    /**
     * The int is the param from sendAction. For STATE_CREATING_CHANNEL it is the follow-up action
     * ordinal; for STATE_BIND_FAILED it is the error code. Each cast matches the data that the
     * action leading into that state carries.
     */
    private void onEnterState(int action, Object param) {
        GattState state = GattState.values()[stateMachine.getState()];
        switch (state) {
            case STATE_IDLE:
                onIdle();
                break;
            case STATE_CREATING_CHANNEL:
                createChannel(GattAction.values()[action], (String) param);
                break;
            case STATE_CHANNEL_CREATED:
                onChannelCreated((BleConnection) param);
                break;
            case STATE_CHANNEL_BOND:
                onChannelBonded((BleOperation) param);
                break;
            case STATE_BINDING_CHANNEL:
                onBindingChannel();
                break;
            case STATE_CONNECTING:
                onConnecting();
                break;
            case STATE_BINDING:
                onBinding();
                break;
            case STATE_CONNECTED:
                onConnected();
                break;
            case STATE_BIND_FAILED:
                onBindFailed(action);
                break;
        }

    }

    /**
     * The heartbeat only watches the wait for user confirmation during binding, so reaching
     * CONNECTED stops it.
     */
    private void onConnected() {
        handler.removeMessages(MSG_HEART_BEAT_PACKAGE);
        handler.removeMessages(MSG_HEART_BEAT_TIMEOUT);
    }

    /**
     * STATE_BIND_FAILED is transient: it broadcasts the error code, then posts the one action it
     * has a rule for, which moves it to IDLE.
     */
    private void onBindFailed(int action) {
        // Bind failed notification
        broadcastBindFailure(action);

        // Go idle state
        sendAction(GattAction.ACTION_BIND_FAILED, 0, 0);
    }

    /**
     * The reason is either a device error code or -1 for a local failure to create or bind the
     * channel.
     */
    private void broadcastBindFailure(int action) {
        Intent intent = new Intent(ACTION_FINISHED);
        intent.putExtra(EXTRA_RESULT, RESULT_FAILED);
        intent.putExtra(EXTRA_FAILURE_REASON, action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void onIdle() {
        cleanUp();
    }

    /**
     * conn is non-null here, because ACTION_BIND_CHANNEL is posted only from onChannelCreated
     * after conn and its GATT have been checked. The result comes back through bindCallback.
     */
    private void onBindingChannel() {
        BleOperation operation = new BleOperation.BleOperationBuilder()
                .setGatt(conn.getGatt())
                .setPropertyType(PropertyType.PROPERTY_NOTIFY)
                .setServiceUuid(serviceUuid)
                .setCharacteristicUuid(UUID.fromString("1FABD91D-5521-4B6D-B0C8-7B3C0B18577D"))
                .setDescriptorUuid(null)
                .build();
        conn.addOperation(bindCallback, operation);
        conn.execute(false);
    }

    private void createChannel(GattAction action, String address) {
        // A request made while another creation is still in progress is dropped, even if its
        // follow-up action differs.
        if (null != pendingAction) {
            Logger.warn("GattSyncManager", "is creating channel, ingore this");
            return;
        }
        pendingAction = action;
        channel = new BleLoopConnector(address, connectionCallback);
        channel.startLoopConnect();

        Logger.infoFormatted("GattSyncManager", "create channel to device: %s, action: %s", address, pendingAction);
    }

    /**
     * If the connection or its GATT is null, the method returns without posting anything, so the
     * state stays in CHANNEL_CREATED until a cancel or a lost-link action arrives.
     */
    private void onChannelCreated(BleConnection connection) {
        if (connection == null) {
            return;
        }
        conn = connection;
        if (conn.getGatt() == null) {
            return;
        }
        // The services must already be discovered for the check to find the device's UUID; if none
        // is found, the canonical form is used.
        serviceUuid = resolveServiceUuid(conn.getGatt().getServices());
        sendAction(GattAction.ACTION_BIND_CHANNEL, 0, null);
    }

    private void onChannelBonded(BleOperation ble) {
        // A duplicate or non-notify result leaves the machine waiting in CHANNEL_BOND. Only the
        // first notify success builds the channel.
        if (!channelBonded && ble != null && ble.getPropertyType() == PropertyType.PROPERTY_NOTIFY) {
            // The channel gets the handler's looper, and its receive listener feeds
            // onRetrieveData.
            sequenceChannel = new SequenceChannel(
                    handler.getLooper(),
                    new ReceiveListener() {
                        @Override
                        public void onData(byte[] data) {
                            onRetrieveData(data);
                        }
                    },
                    conn,
                    serviceUuid,
                    UUID.fromString("1FABD91D-5521-4B6D-B0C8-7B3C0B18577D"),
                    ble
            );
            channelBonded = true;
            if (pendingAction == null) {
                return;
            }
            // Replays the stored request: ACTION_BIND leads to BINDING, ACTION_CONNECT leads to
            // CONNECTING. After a plain channel setup with no request, nothing moves.
            sendAction(pendingAction, 0, null);
            pendingAction = null;
        }
    }

    /**
     * The data goes into the intent only if it is Serializable or Parcelable. For example, the
     * address String or the has_password Boolean from a failed connect is included; other objects
     * are left out.
     */
    private void broadcastStateChanged(GattState oldState, GattState newState, int action, Object param) {
        Intent intent = new Intent(ACTION_STATE_CHANGED);
        intent.putExtra("gatt_manager_old_state", oldState);
        intent.putExtra("gatt_manager_new_state", newState);
        intent.putExtra("gatt_manager_int_param", action);
        if (param instanceof Serializable) {
            intent.putExtra("gatt_manager_serializable_param", (Serializable) param);
        } else if (param instanceof Parcelable) {
            intent.putExtra("gatt_manager_parcelable_param", (Parcelable) param);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // Modules are told only when CONNECTED is entered or left. For example, CONNECTING to
        // CONNECTED notifies true, CONNECTED to IDLE notifies false, and CHANNEL_BOND to BINDING
        // notifies nothing.
        if (oldState == GattState.STATE_CONNECTED || newState == GattState.STATE_CONNECTED) {
            for (ModuleCallbackDispatcher callback : moduleCallbacks.values()) {
                callback.notifyConnectivityChanged(newState == GattState.STATE_CONNECTED);
            }
        }
    }

    private void onConnecting() {
        if (null != sequenceChannel) {
            // The pack size goes out before the handshake request.
            sequenceChannel.sendPackSize();
        }

        // The stored token from an earlier bind, or an empty string if there is none. The device's
        // reply, type 1002, is handled in handleConnectResult.
        String token = GlassCore.getDataStore().get("bond_device_token", "");
        SyncData syncData = new SyncData();
        syncData.setModule("core");
        syncData.putInt("type", 5);
        syncData.putString("token", token);
        syncData.putString("uuid", GlassCore.getDataStore().getPseudoUuid());
        dispatchData(syncData, new StateListener() {
            @Override
            public void onStateChanged(boolean connected, boolean viaBle) {
                // Any failed send of the connect request returns CONNECTING to IDLE.
                if (!connected) {
                    sendAction(GattAction.ACTION_CONNECT_LOST, 0, null);
                }
            }
        });


    }

    /**
     * The device answers with type 1007 to ask for user confirmation, 1005 with a bind error, or
     * 1001 with the bind details.
     */
    private void onBinding() {
        if (null != sequenceChannel) {
            sequenceChannel.sendPackSize();
        }

        SyncData syncData = new SyncData();
        syncData.setModule("core");
        if (!TextUtils.isEmpty(this.password)) {
            syncData.putInt("type", 3);
            syncData.putString("password", this.password);
        } else {
            syncData.putInt("type", 0);
        }

        syncData.putBoolean("need_user_confirm", true);

        syncData.putBoolean("need_signature", BluetoothQuirks.shouldUseDefaultBleConfig());

        syncData.putString("uuid", GlassCore.getDataStore().getPseudoUuid());

        dispatchData(syncData, new StateListener() {
            @Override
            public void onStateChanged(boolean connected, boolean viaBle) {
                if (!connected) {
                    // A failed send posts error -1, which moves BINDING to BIND_FAILED and so
                    // broadcasts reason -1.
                    sendAction(GattAction.ACTION_BIND_FAILED, -1, null);
                }
            }
        });
    }

    // The device may advertise the sync service UUID in either byte order
    private UUID resolveServiceUuid(List<BluetoothGattService> serviceList) {
        // Returns the first service, in list order, that matches either byte order. A null list or
        // a list with no match falls back to the canonical form.
        if (serviceList == null) {
            return UUID.fromString("CE9ECF03-D64B-4586-A405-50D0F4FABC86");
        }
        UUID beUuid = UUID.fromString("CE9ECF03-D64B-4586-A405-50D0F4FABC86");
        UUID leUuid = toLittleEndianUuid(beUuid);
        for (BluetoothGattService service : serviceList) {
            if (beUuid.equals(service.getUuid())) {
                return beUuid;
            } else if (leUuid.equals(service.getUuid())) {
                return leUuid;
            }
        }
        return UUID.fromString("CE9ECF03-D64B-4586-A405-50D0F4FABC86");
    }

    /**
     * Resets everything that onEnterState built up, so that a new CREATE_CHANNEL starts clean. The
     * sequence channel is cleaned before its connection is closed, and any heartbeat still
     * scheduled is cancelled.
     */
    private void cleanUp() {
        Logger.info("GattSyncManager", "clean up");
        pendingAction = null;
        channelBonded = false;

        if (null != sequenceChannel) {
            sequenceChannel.cleanUp();
        }

        if (channel != null) {
            channel.cancelConnect();
            channel = null;
        }

        if (conn != null) {
            conn.close();
            conn = null;
        }

        largeDataBuilders.clear();

        handler.removeMessages(MSG_HEART_BEAT_PACKAGE);
        handler.removeMessages(MSG_HEART_BEAT_TIMEOUT);
    }

    private void onRetrieveData(byte[] data) {
        Logger.info("GattSyncManager", "onRetriveData size: " + data.length);
        SyncData syncData = new SyncData();
        syncData.deserialize(data);
        syncData.retain();
        // Core replies that handleCoreData does not consume, such as type 1006 or unknown types,
        // still go through the error-code check and the module routing below.
        if ("core".equals(syncData.getModule())) {
            if (handleCoreData(syncData)) {
                return;
            }
        }

        // Error code -2 on any message ends the link through CANCEL.
        if (syncData.getInt("errorCode") == -2) {
            Logger.error("GattSyncManager", "we use wrong token, maybe device has been bond to another phone");
            disconnect();
            return;
        }

        // Data for a module name with no registered dispatcher is dropped.
        ModuleCallbackDispatcher moduleCallback = moduleCallbacks.get(syncData.getModule());
        if (moduleCallback != null) {
            moduleCallback.sendData(syncData);
        }
    }

    /**
     * Returns true only for replies that fully drive the handshake. The heartbeat acknowledgement
     * clears timeouts but returns false, so it is routed on like other data.
     */
    private boolean handleCoreData(SyncData syncData) {
        int type = syncData.getInt("type");
        Logger.infoFormatted("GattSyncManager", "receive core data, type: %d", type);
        if (1001 == type) {
            handleBindModule(syncData);
            return true;
        } else if (1002 == type) {
            handleConnectResult(syncData);
            return true;
        } else if (1005 == type) {
            handleBindResult(syncData);
            return true;
        }
        else if (1007 == type) {
            onNeedUserConfirm();
            return true;
        } else if (1006 == type) {
            handler.removeMessages(MSG_HEART_BEAT_TIMEOUT);
        }
        return false;
    }

    private void onNeedUserConfirm() {
        Intent intent = new Intent(ACTION_NEEDUSERCONFIRM);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // We should check whether remote connection still alive
        handler.sendEmptyMessageDelayed(MSG_HEART_BEAT_PACKAGE, 3000);
    }

    private void handleConnectResult(SyncData syncData) {
        // A missing errorCode defaults to -1 and so counts as failure. has_password defaults to
        // true.
        int errorCode = syncData.getInt("errorCode", -1);
        boolean hasPassword = syncData.getBoolean("has_password", true);
        if (0 == errorCode) {
            GlassCore.getInstance().loadSyncFlags(syncData);
            sendAction(GattAction.ACTION_CONNECT_SUCCEED, 0, null);
        } else {
            // The error code becomes the int param and the Boolean the data of the state-change
            // broadcast, so listeners get both when CONNECTING drops to IDLE.
            sendAction(GattAction.ACTION_CONNECT_FAILED, errorCode, hasPassword);
        }
    }

    private void handleBindResult(SyncData syncData) {
        int errorCode = syncData.getInt("errorCode", -1);
        // A zero code needs no action here, because a successful bind finishes through the type
        // 1001 reply.
        if (0 != errorCode) {
            // BIND FAILED
            sendAction(GattAction.ACTION_BIND_FAILED, errorCode, null);
        }
    }

    /**
     * A non-zero errorCode, or a missing one (which defaults to -1), fails the bind. On success it
     * broadcasts the bind details to the app, sends the device a type 1 acknowledgement, and only
     * then moves BINDING to CONNECTED.
     */
    private void handleBindModule(SyncData syncData) {
        int errorCode = syncData.getInt("errorCode", -1);
        if (0 != errorCode) {
            sendAction(GattAction.ACTION_BIND_FAILED, errorCode, null);
            return;
        }
        String name = conn.getDevice().getName();
        Logger.infoFormatted("GattSyncManager", "receive bind module, name: %s", name);

        // Notify bind info
        SyncData bindInfo = new SyncData();
        bindInfo.setModule("core");
        bindInfo.putString("token", syncData.getString("token"));
        bindInfo.putString("serial", syncData.getString("serial"));
        bindInfo.putString("app_bond_glass_name", name);
        bindInfo.putString("deviceId", syncData.getString("deviceId"));
        bindInfo.putString("deviceSecret", syncData.getString("deviceSecret"));
        bindInfo.putBoolean("has_password", syncData.getBoolean("has_password", false));

        String signString = syncData.getString("sign");
        if (TextUtils.isEmpty(signString)) {
            // Falls back to a signature string stored as a resource when the device sends none.
            signString = context.getString(R.string.str_ingenic_fake_ssl_cert);
            Logger.info("GattSyncManager", "didn't get signature, use default");
        }
        bindInfo.putString("sign", signString);
        // Copies each supported feature's entry, keyed by the feature type's decimal string, from
        // the reply into the bind info.
        for (SupportedFeature feature : SupportedFeature.values()) {
            bindInfo.copyEntry(syncData, String.valueOf(feature.getType()));
        }

        Intent intent = new Intent(ACTION_FINISHED);
        intent.putExtra(EXTRA_RESULT, RESULT_OK);
        intent.putExtra(EXTRA_BIND_INFO, bindInfo);
        intent.putExtra(EXTRA_ADDRESS, conn.getDevice().getAddress());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // Notify bind success
        SyncData bindSuccess = new SyncData();
        bindSuccess.setModule("core");
        bindSuccess.putInt("type", 1);
        bindSuccess.putString("uuid", GlassCore.getDataStore().getPseudoUuid());
        // The listener is null, so a failure to send the acknowledgement does not change state.
        dispatchData(bindSuccess, null);

        sendAction(GattAction.ACTION_BIND_SUCCEED, 0, null);
    }

    private void sendAction(GattAction action, int errorCode, Object data) {
        // Messages are handled in order, so actions posted from inside an entry step run only
        // after the current transition has finished.
        Message msg = handler.obtainMessage(0, action.ordinal(), errorCode, data);
        handler.sendMessage(msg);
    }

    private void performAction(GattAction action, int param, Object data) {
        GattState oldState = GattState.values()[stateMachine.getState()];
        // Actions with no rule for the current state are logged and ignored. For example,
        // CONNECT_LOST in IDLE does nothing, which makes repeated loss reports harmless.
        if (!stateMachine.hasRule(stateMachine.getState(), action.ordinal())) {
            Logger.errorFormatted("GattSyncManager", "No rule for %s with %s", oldState, action);
            return;
        }
        stateMachine.transit(action.ordinal());
        GattState newState = GattState.values()[stateMachine.getState()];

        Logger.infoFormatted("GattSyncManager", "from oldState: %s to newState: %s, action: %s", oldState, newState, action);

        // The broadcast goes out before the entry step, so listeners see each state before the
        // actions it posts take effect.
        broadcastStateChanged(oldState, newState, param, data);
        // Enter a new State
        onEnterState(param, data);
    }

    /**
     * Any state and action pair not listed here is rejected by performAction. In CHANNEL_BOND only
     * BIND and CONNECT are listed, so the state is left only by the replayed pending action.
     */
    private StateMachine createStateMachine() {
        StateMachine machine = new StateMachine();
        machine.setInitialState(GattState.STATE_IDLE.ordinal());
        addTransition(machine, GattState.STATE_IDLE, GattAction.ACTION_CREATE_CHANNEL, GattState.STATE_CREATING_CHANNEL);

        addTransition(machine, GattState.STATE_CREATING_CHANNEL, GattAction.ACTION_CHANNEL_CREATE_SUCCESS, GattState.STATE_CHANNEL_CREATED);
        addTransition(machine, GattState.STATE_CREATING_CHANNEL, GattAction.ACTION_CHANNEL_CREATE_FAILED, GattState.STATE_IDLE);
        addTransition(machine, GattState.STATE_CREATING_CHANNEL, GattAction.ACTION_CONNECT_LOST, GattState.STATE_IDLE);
        addTransition(machine, GattState.STATE_CREATING_CHANNEL, GattAction.ACTION_CANCEL, GattState.STATE_IDLE);

        addTransition(machine, GattState.STATE_CHANNEL_CREATED, GattAction.ACTION_BIND_CHANNEL, GattState.STATE_BINDING_CHANNEL);
        addTransition(machine, GattState.STATE_CHANNEL_CREATED, GattAction.ACTION_CANCEL, GattState.STATE_IDLE);
        addTransition(machine, GattState.STATE_CHANNEL_CREATED, GattAction.ACTION_CONNECT_LOST, GattState.STATE_IDLE);

        addTransition(machine, GattState.STATE_BINDING_CHANNEL, GattAction.ACTION_BIND_CHANNEL_SUCCESS, GattState.STATE_CHANNEL_BOND);
        addTransition(machine, GattState.STATE_BINDING_CHANNEL, GattAction.ACTION_BIND_CHANNEL_FAILED, GattState.STATE_IDLE);
        addTransition(machine, GattState.STATE_BINDING_CHANNEL, GattAction.ACTION_CANCEL, GattState.STATE_IDLE);
        addTransition(machine, GattState.STATE_BINDING_CHANNEL, GattAction.ACTION_CONNECT_LOST, GattState.STATE_IDLE);

        // for both bind and connect
        addTransition(machine, GattState.STATE_CHANNEL_BOND, GattAction.ACTION_BIND, GattState.STATE_BINDING);
        addTransition(machine, GattState.STATE_CHANNEL_BOND, GattAction.ACTION_CONNECT, GattState.STATE_CONNECTING);

        // bind/connect to screen
        addTransition(machine, GattState.STATE_BINDING, GattAction.ACTION_BIND_SUCCEED, GattState.STATE_CONNECTED);
        // Bind failures and a lost link during binding go through BIND_FAILED, so the UI always
        // receives a failure broadcast; a cancel skips that broadcast and goes straight to IDLE.
        addTransition(machine, GattState.STATE_BINDING, GattAction.ACTION_BIND_FAILED, GattState.STATE_BIND_FAILED);
        addTransition(machine, GattState.STATE_BINDING, GattAction.ACTION_CONNECT_LOST, GattState.STATE_BIND_FAILED);
        addTransition(machine, GattState.STATE_BINDING, GattAction.ACTION_CHANNEL_CREATE_FAILED, GattState.STATE_BIND_FAILED);
        addTransition(machine, GattState.STATE_BINDING, GattAction.ACTION_CANCEL, GattState.STATE_IDLE);

        // Bind fail notification 
        addTransition(machine, GattState.STATE_BIND_FAILED, GattAction.ACTION_BIND_FAILED, GattState.STATE_IDLE);

        addTransition(machine, GattState.STATE_CONNECTING, GattAction.ACTION_CONNECT_SUCCEED, GattState.STATE_CONNECTED);
        addTransition(machine, GattState.STATE_CONNECTING, GattAction.ACTION_CONNECT_FAILED, GattState.STATE_IDLE);
        addTransition(machine, GattState.STATE_CONNECTING, GattAction.ACTION_CONNECT_LOST, GattState.STATE_IDLE);
        addTransition(machine, GattState.STATE_CONNECTING, GattAction.ACTION_CANCEL, GattState.STATE_IDLE);

        addTransition(machine, GattState.STATE_CONNECTED, GattAction.ACTION_CONNECT_LOST, GattState.STATE_IDLE);
        // CHANNEL_CREATE_FAILED also ends a live connection, in the same way as a lost link or a
        // cancel.
        addTransition(machine, GattState.STATE_CONNECTED, GattAction.ACTION_CHANNEL_CREATE_FAILED, GattState.STATE_IDLE);
        addTransition(machine, GattState.STATE_CONNECTED, GattAction.ACTION_CANCEL, GattState.STATE_IDLE);
        return machine;
    }

    private void addTransition(StateMachine stateMachine, GattState currentState, GattAction action, GattState newState) {
        // Stores the rule using the ordinals of the two enums.
        stateMachine.addRule(currentState.ordinal(), action.ordinal(), newState.ordinal());
    }

    /**
     * Chosen to differ from 0, the what code that handleMessage uses for action messages.
     */
    private static final int MSG_HEART_BEAT_PACKAGE = 2;
    private static final int MSG_HEART_BEAT_TIMEOUT = 3;

    /**
     * Names for local broadcasts and their extras. The bind flow reports its result through
     * ACTION_FINISHED with EXTRA_RESULT set to RESULT_OK or RESULT_FAILED.
     */
    public static final String ACTION_STATE_CHANGED = "action.gatt.manager.state.changed";
    public static final String ACTION_NEEDUSERCONFIRM = "receiver.appbind.needuserconfirm";
    public static final String EXTRA_BIND_INFO = "app_bind_info";
    public static final String EXTRA_ADDRESS = "app_address";
    public static final String ACTION_FINISHED = "receiver.appbind.finished";
    public static final String EXTRA_RESULT = "app_result";
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = -1;
    public static final String EXTRA_FAILURE_REASON = "app_failure_reason";


    /**
     * Counts only CONNECTED to IDLE as a drop. Leaving BINDING or CONNECTING for IDLE is not
     * counted.
     */
    public static boolean isConnectionDropped(GattState state, GattState newState) {
        return state == GattState.STATE_CONNECTED
            && newState == GattState.STATE_IDLE;
    }

    /**
     * Ordinals serve as the keys of the rule table and travel in Message.arg1, and ACTION_BIND and
     * ACTION_CONNECT also travel in arg2 as the follow-up action.
     */
    enum GattAction {
        ACTION_CREATE_CHANNEL,

        ACTION_CHANNEL_CREATE_SUCCESS,
        ACTION_CHANNEL_CREATE_FAILED,

        ACTION_BIND_CHANNEL,

        ACTION_BIND_CHANNEL_SUCCESS,
        ACTION_BIND_CHANNEL_FAILED,

        ACTION_CONNECT,
        ACTION_CONNECT_SUCCEED,
        ACTION_CONNECT_FAILED,

        ACTION_BIND,
        ACTION_BIND_SUCCEED,
        ACTION_BIND_FAILED,

        ACTION_CONNECT_LOST,
        ACTION_CANCEL,
    }

    /**
     * Public, and put into state-change intents as Serializable values under the old-state and
     * new-state extras.
     */
    public enum GattState {
        STATE_IDLE,

        STATE_CREATING_CHANNEL,
        STATE_CHANNEL_CREATED,
        STATE_BINDING_CHANNEL,
        STATE_CHANNEL_BOND,

        STATE_BINDING,
        STATE_CONNECTING,
        STATE_CONNECTED,
        STATE_BIND_FAILED,
    }

    /**
     * Writes the low 64 bits and then the high 64 bits big-endian, then reads both back
     * little-endian, which reverses all 16 bytes. For example, bytes 00 01 … 0F become 0F 0E … 00.
     */
    private static UUID toLittleEndianUuid(UUID beUuid) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(beUuid.getLeastSignificantBits())
                .putLong(beUuid.getMostSignificantBits());
        ((Buffer) buffer).rewind();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return new UUID(buffer.getLong(), buffer.getLong());
    }
}
