/*
 * Each helper uses the API 33+ overload, which takes the value as an argument, or on older
 * releases stores the value on the characteristic or descriptor and calls the legacy method. The
 * Boolean results report whether the stack accepted the operation, not whether it completed.
 */
package com.welvator.transport.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothStatusCodes
import android.os.Build

/*
 * GATT writes and notifications across the API 33 change of signatures, shared by the mesh's
 * radio bridge and the BLE spike.
 */

@SuppressLint("MissingPermission")
internal fun writeCharacteristicCompat(
    gatt: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic,
    value: ByteArray,
): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // The new overload returns a status code; comparing it with GATT_SUCCESS gives the Boolean
        // that the legacy call returns.
        gatt.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
            BluetoothGatt.GATT_SUCCESS
    } else {
        // On this path the shared characteristic object keeps the write type and value after the
        // call.
        @Suppress("DEPRECATION")
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        @Suppress("DEPRECATION")
        characteristic.value = value
        @Suppress("DEPRECATION")
        gatt.writeCharacteristic(characteristic)
    }

@SuppressLint("MissingPermission")
internal fun writeDescriptorCompat(
    gatt: BluetoothGatt,
    descriptor: BluetoothGattDescriptor,
    value: ByteArray,
) {
    // The result is discarded; completion arrives in the caller's onDescriptorWrite.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        gatt.writeDescriptor(descriptor, value)
    } else {
        @Suppress("DEPRECATION")
        descriptor.value = value
        @Suppress("DEPRECATION")
        gatt.writeDescriptor(descriptor)
    }
}

@SuppressLint("MissingPermission")
internal fun notifyCharacteristicCompat(
    server: BluetoothGattServer,
    device: BluetoothDevice,
    characteristic: BluetoothGattCharacteristic,
    value: ByteArray,
): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Success here is BluetoothStatusCodes.SUCCESS; false for confirm sends a notification,
        // not an indication.
        server.notifyCharacteristicChanged(device, characteristic, false, value) == BluetoothStatusCodes.SUCCESS
    } else {
        @Suppress("DEPRECATION")
        characteristic.value = value
        @Suppress("DEPRECATION")
        server.notifyCharacteristicChanged(device, characteristic, false)
    }
