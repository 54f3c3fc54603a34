/*
 * Describes the target of one GATT operation. The builder collects a GATT handle, a property type
 * and service, characteristic and descriptor UUIDs, and the constructor resolves them in that
 * order, each step only when the one before it was found. It also builds a string key from the
 * property value and the UUIDs that resolved. A missing GATT handle, service or characteristic
 * leaves the later objects null instead of throwing.
 */
package com.soldelix.tonot.ble.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.soldelix.tonot.ble.common.PropertyType;

import java.util.UUID;

public class BleOperation {

    private BluetoothGatt gatt;
    private BluetoothGattService service;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattDescriptor descriptor;

    private UUID serviceUuid;
    private UUID characteristicUuid;
    private UUID descriptorUuid;

    private PropertyType propertyType;
    private String key;

    private BleOperation(BluetoothGatt gatt,
                         PropertyType propertyType,
                         UUID serviceUuid,
                         UUID characteristicUuid,
                         UUID descriptorUuid) {
        this.gatt = gatt;

        this.propertyType = propertyType;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.descriptorUuid = descriptorUuid;

        // The key holds only parts that resolved: NOTIFY with its service found but no matching
        // characteristic gives "4" followed by the service UUID string.
        StringBuilder keyBuilder = new StringBuilder();

        if (propertyType != null) {
            keyBuilder.append(propertyType.getValue());
        }

        // The service lookup needs both the UUID and a GATT handle; getService returns null when
        // the device has no such service, which ends resolution.
        if (serviceUuid != null && gatt != null) {
            this.service = gatt.getService(serviceUuid);
            keyBuilder.append(serviceUuid.toString());
        }

        // Tested on the resolved service, not on serviceUuid, so an unfound service also skips the
        // characteristic and the descriptor.
        if (this.service != null && characteristicUuid != null) {
            this.characteristic = this.service.getCharacteristic(characteristicUuid);
            keyBuilder.append(characteristicUuid.toString());
        }

        if (this.characteristic != null && descriptorUuid != null) {
            this.descriptor = this.characteristic.getDescriptor(descriptorUuid);
            keyBuilder.append(descriptorUuid.toString());
        }

        this.key = keyBuilder.toString();
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return this.characteristic;
    }

    public BluetoothGattDescriptor getDescriptor() {
        return this.descriptor;
    }

    /**
     * Replaces the resolved descriptor but leaves the key unchanged.
     */
    public BleOperation setDescriptor(BluetoothGattDescriptor descriptor) {
        this.descriptor = descriptor;
        return this;
    }

    public String getKey() {
        return this.key;
    }

    public PropertyType getPropertyType() {
        return propertyType;
    }

    /**
     * Every field starts null, so build with nothing set yields an empty key and null service,
     * characteristic and descriptor.
     */
    public static class BleOperationBuilder {
        private BluetoothGatt gatt;
        private PropertyType propertyType;
        private UUID serviceUuid;
        private UUID characteristicUuid;
        private UUID descriptorUuid;

        public BleOperationBuilder() {

        }

        public BleOperationBuilder setGatt(BluetoothGatt gatt) {
            this.gatt = gatt;
            return this;
        }

        public BleOperationBuilder setCharacteristicUuid(UUID characteristicUuid) {
            this.characteristicUuid = characteristicUuid;
            return this;
        }

        public BleOperationBuilder setDescriptorUuid(UUID descriptorUuid) {
            this.descriptorUuid = descriptorUuid;
            return this;
        }

        public BleOperationBuilder setPropertyType(PropertyType propertyType) {
            this.propertyType = propertyType;
            return this;
        }

        public BleOperationBuilder setServiceUuid(UUID serviceUuid) {
            this.serviceUuid = serviceUuid;
            return this;
        }

        public BleOperation build() {
            return new BleOperation(gatt, propertyType, serviceUuid, characteristicUuid, descriptorUuid);
        }
    }
}
