/*
 * Tests the LoRa mesh transport over Meshtastic nodes. Frames go out as protobuf ToRadio messages
 * over BLE GATT or USB serial, come back as FromRadio packets, and are split into size-limited
 * chunks under region and airtime rules. The first test boots the real service runtime, links a
 * shadowed BLE node and reads raw protobuf fields through UnknownFieldSet, so its checks follow
 * field numbers rather than generated classes. The second builds a fake USB CDC device and reads
 * the stream framing off the shadow connection. The third swaps in an in-memory link bridge and a
 * hand-driven clock to check region gating, the duty-cycle budget, segment limits and the
 * reassembly of interleaved frames.
 */
package com.welvator.transport.lora

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import com.google.protobuf.UnknownFieldSet
import com.welvator.app.AndroidWelvaTorService
import com.welvator.app.WelvaTorServiceLocator
import com.welvator.stubs.keystore.SoftwareAndroidKeyStoreProvider
import com.welvator.core.transport.InboundFrame
import com.welvator.core.transport.SendResult
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LoraMeshTransportTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun runtimeLoraFrameGoesOutAsToRadioOverBleAndComesBackFromRadioAsInboundFrame() = runBlocking {
        // Installs a software keystore provider and resets the locator before the real runtime is
        // initialized, so this test builds its runtime from scratch.
        SoftwareAndroidKeyStoreProvider.install()
        WelvaTorServiceLocator.resetToFakeForTests()
        val service = WelvaTorServiceLocator.initializeRealRuntime(app) as AndroidWelvaTorService
        service.start()
        val transport = service.activeLoraTransportOrNull!!
        val bridge = transport.adapter.bridge as AndroidMeshtasticHardwareBridge
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        // The connect permission is granted first, and connectBleNode must then return true and
        // open exactly one GATT client.
        assertTrue(bridge.connectBleNode(device))
        val gatt = shadowOf(device).bluetoothGatts.single()
        // ToRadio is writable only and FromRadio readable only, which matches how the bridge
        // writes outgoing messages and reads incoming ones.
        val toRadio = BluetoothGattCharacteristic(
            MeshtasticProtobufCodec.TORADIO_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        val fromRadio = BluetoothGattCharacteristic(
            MeshtasticProtobufCodec.FROMRADIO_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        shadowOf(gatt).addDiscoverableService(
            BluetoothGattService(MeshtasticProtobufCodec.MESHTASTIC_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
                .apply { addCharacteristic(toRadio); addCharacteristic(fromRadio) },
        )
        // Reporting the connection lets the bridge go on to discover the service registered just
        // above.
        shadowOf(gatt).notifyConnection(device.address)

        // Both a region and a linked node are set before syncStatus and send; the third test shows
        // that send returns Unavailable while no region is set.
        transport.adapter.setRegion(LoraRegion.EU_868)
        transport.adapter.onNodeLinked("node", LoraLinkMedium.BLUETOOTH_LE)
        transport.syncStatus()
        val frame = ByteArray(150) { it.toByte() }
        assertEquals(SendResult.Sent, transport.send(frame))

        // ToRadio.packet(1) -> MeshPacket: to(2) broadcast, decoded(4) -> Data: portnum(1), payload(2).
        val packetBytes = UnknownFieldSet.parseFrom(shadowOf(gatt).latestWrittenBytes).getField(1).lengthDelimitedList.single()
        val packet = UnknownFieldSet.parseFrom(packetBytes)
        assertEquals(MeshtasticProtobufCodec.BROADCAST_NODE_NUM, packet.getField(2).fixed32List.single())
        val data = UnknownFieldSet.parseFrom(packet.getField(4).lengthDelimitedList.single())
        // The portnum is checked against the exact value the codec writes.
        assertEquals(256L, data.getField(1).varintList.single())
        val chunk = data.getField(2).lengthDelimitedList.single().toByteArray()
        // The chunk starts with a 4-byte header, and the rest must equal the whole 150-byte frame.
        assertArrayEquals(frame, chunk.copyOfRange(4, chunk.size))

        // The same MeshPacket heard by another node reaches it as FromRadio.packet(2).
        val inbound = async(start = CoroutineStart.UNDISPATCHED) { transport.inboundFrames.first() }
        val pump = async(start = CoroutineStart.UNDISPATCHED) {
            bridge.inboundPrivatePackets.first().also { transport.onInboundLoraPacket(it, "lora:peer") }
        }
        // FromRadio wraps the same packet bytes as field 2, so the inbound path must decode
        // exactly what the outbound path encoded.
        fromRadio.value = UnknownFieldSet.newBuilder()
            .addField(2, UnknownFieldSet.Field.newBuilder().addLengthDelimited(packetBytes).build())
            .build().toByteArray()
        assertTrue(shadowOf(gatt).readIncomingCharacteristic(fromRadio))
        pump.await()
        val received: InboundFrame = inbound.await()
        assertArrayEquals(frame, received.bytes)

        // Android 12 and older report the read through the older callback, the value held in the
        // characteristic.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            val again = async(start = CoroutineStart.UNDISPATCHED) { bridge.inboundPrivatePackets.first() }
            assertTrue(shadowOf(gatt).readIncomingCharacteristic(fromRadio))
            // On this path the bridge yields the Data payload, which is the chunk with its header,
            // not a reassembled frame.
            assertArrayEquals(chunk, withTimeout(10_000) { again.await() })
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        service.shutdownAndCloseDatabase()
    }

    @Test
    fun usbLinkWritesStreamFramedToRadio() = runBlocking {
        val bulkOut = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val bulkIn = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val serial = UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply { setEndpoints(arrayOf(bulkOut, bulkIn)) }
        val config = UsbConfiguration(1, "default", 0, 100).apply { setInterfaces(arrayOf(serial)) }
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x239a, 0x8029, 0, 0, 0, "RAK", "Meshtastic node", "1.0",
            arrayOf(config), "0001", false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "0001"
        })
        // Passing true marks the device as permitted, so connectUsbNode can open it.
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        val bridge = AndroidMeshtasticHardwareBridge(app)
        assertTrue(bridge.connectUsbNode(device))

        val adapter = MeshtasticBridgeAdapter(bridge).apply {
            setRegion(LoraRegion.US_915)
            onNodeLinked("Meshtastic node", LoraLinkMedium.USB_OTG)
        }
        val transport = LoraMeshTransport(adapter).also { it.start() }
        val frame = ByteArray(20) { 7 }
        assertEquals(SendResult.Sent, transport.send(frame))

        // Reads the bridge's private usbConnection by reflection; its shadow keeps every bulk-out
        // write, and the stream is drained in one read.
        val wire = shadowOf(ReflectionHelpers.getField<UsbDeviceConnection>(bridge, "usbConnection")).outgoingDataStream
            .let { stream -> ByteArray(stream.available()).also { stream.read(it) } }
        // Two fixed marker bytes come first, then a big-endian 16-bit length that must equal the
        // bytes after the 4-byte header.
        assertEquals(0x94, wire[0].toInt() and 0xFF)
        assertEquals(0xC3, wire[1].toInt() and 0xFF)
        assertEquals(wire.size - 4, ((wire[2].toInt() and 0xFF) shl 8) or (wire[3].toInt() and 0xFF))
        // unwrapUsbSerialFrame strips that header, and its result must be non-null for the ToRadio
        // bytes to be parsed.
        val toRadio = MeshtasticProtobufCodec.unwrapUsbSerialFrame(wire)!!
        val packet = UnknownFieldSet.parseFrom(UnknownFieldSet.parseFrom(toRadio).getField(1).lengthDelimitedList.single())
        val chunk = UnknownFieldSet.parseFrom(packet.getField(4).lengthDelimitedList.single()).getField(2).lengthDelimitedList.single()
        assertArrayEquals(frame, chunk.toByteArray().copyOfRange(4, chunk.size()))
    }

    @Test
    fun regionDutyCycleAndSegmentLimitsHold() = runBlocking {
        val packets = mutableListOf<ByteArray>()
        // The adapter reads time only through clockMs, so moving nowMs by hand drives its airtime
        // accounting.
        var nowMs = 1_000_000L
        val adapter = MeshtasticBridgeAdapter(
            object : MeshtasticLinkBridge {
                // add always returns true, so the fake link reports every packet as sent and keeps
                // each chunk for the replay later in the test.
                override suspend fun sendPrivateAppPacket(encryptedPacket: ByteArray): Boolean = packets.add(encryptedPacket)
            },
            clockMs = { nowMs },
        )
        adapter.onNodeLinked("node", LoraLinkMedium.USB_OTG)
        val transport = LoraMeshTransport(adapter)
        transport.start()
        // No region: the node must not transmit.
        assertEquals(SendResult.Unavailable, transport.send(ByteArray(10)))

        adapter.setRegion(LoraRegion.EU_868)
        // 481 bytes is refused outright as a PermanentFailure, while 480 bytes is sent.
        assertTrue(transport.send(ByteArray(481)) is SendResult.PermanentFailure)
        assertEquals(SendResult.Sent, transport.send(ByteArray(480)))
        // Worked example: each packet holds at most 200 bytes, 4 of them header, so 480 bytes
        // splits as 196 + 196 + 88 and gives packet sizes 200, 200 and 92.
        assertEquals(listOf(200, 200, 92), packets.map { it.size })

        // EU 868 allows 1% of an hour (36 s); each 480-byte frame takes about 4.9 s on air.
        var sentFrames = 1
        var last: SendResult
        do {
            last = transport.send(ByteArray(480))
            if (last == SendResult.Sent) sentFrames++
        } while (last == SendResult.Sent)
        assertEquals(7, sentFrames)
        assertTrue((last as SendResult.TransientFailure).reason.contains("Duty cycle"))
        assertTrue(adapter.status.value.isAirtimeWarningActive)
        // Moving the clock an hour ahead clears both the warning and the airtime budget.
        nowMs += 3_600_000L
        // An hour later the idle node's warning has lapsed before anything is sent.
        assertTrue(!adapter.status.value.isAirtimeWarningActive)
        assertEquals(SendResult.Sent, transport.send(ByteArray(480)))

        // Inbound chunks beyond the segment limits are dropped.
        val tooMany = byteArrayOf(0, 9, 0, 5, 1)
        val badIndex = byteArrayOf(0, 9, 2, 2, 1)
        assertTrue(!transport.onInboundLoraPacket(tooMany) && !transport.onInboundLoraPacket(badIndex))

        // Frames of two senders, interleaved, and one reusing the link id of a frame whose chunks
        // were lost, each arrive whole.
        nowMs += 3_600_000L
        packets.clear()
        val frames = listOf(ByteArray(480) { 1 }, ByteArray(480) { 2 })
        // A fresh transport sends each frame, all of them sharing the same adapter and fake link.
        frames.forEach { assertEquals(SendResult.Sent, LoraMeshTransport(adapter).also { t -> t.start() }.send(it)) }
        val receiver = LoraMeshTransport(adapter).also { it.start() }
        val received = async(start = CoroutineStart.UNDISPATCHED) { receiver.inboundFrames.take(2).toList() }
        // The order alternates between the two frames chunk by chunk, so the receiver must hold
        // both partial frames at once.
        listOf(0, 3, 1, 4, 2, 5).forEach { receiver.onInboundLoraPacket(packets[it]) }
        assertEquals(frames.map { it.toList() }, withTimeout(10_000) { received.await() }.map { it.bytes.toList() })
        // This packet starts a frame whose other chunks never come; the next packet has the same
        // first two bytes and must still be accepted.
        receiver.onInboundLoraPacket(byteArrayOf(0, 7, 0, 3, 1))
        assertTrue(receiver.onInboundLoraPacket(byteArrayOf(0, 7, 0, 1, 2)))
    }
}
