/*
 * Runs the scan delegate with a device on port 3 and checks that a scan matching the device's IMEI
 * passes and uploads the IMEI and firmware version, that a differing scan fails with no upload,
 * and that a connecting Com_Port reply makes it ask info again. Two cases close the delegate, once
 * parked at the operator prompt and once waiting for a reply, and expect no end and no further
 * traffic.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrafen.coldchainpad.stub.DtuDeviceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 002 scan-and-test run. */
@RunWith(RobolectricTestRunner.class)
public class ScanSerialDexDelegateImplTest extends DelegateTestBase {

    @Test
    public void matchingScanUploads() throws Exception {
        start(new ScanSerialDexDelegateImpl(), device(info()), IMEI);

        // Comparing with Boolean.TRUE also fails on null, a run that never ended.
        assertEquals(Boolean.TRUE, host.awaitEnd(30));
        assertTrue(host.lines.contains("当前扫码值:" + IMEI));
        assertEquals(IMEI, server.getUploads().get(0).get("MAC"));
        assertEquals("V2.1.0", server.getUploads().get(0).get("VERSION"));
    }

    @Test
    public void differingScanEndsWithoutUpload() throws Exception {
        start(new ScanSerialDexDelegateImpl(), device(info()), "869999999999999");

        assertEquals(Boolean.FALSE, host.awaitEnd(30));
        assertTrue(host.lines.contains("扫码值与模块值不一致,模块值:" + IMEI + "  扫码值:869999999999999"));
        assertTrue(server.getUploads().isEmpty());
    }

    @Test
    public void connectingComPortIsAskedAgain() throws Exception {
        // Only the first info reply says Com_Port is connecting; the second is normal, so exactly
        // two info frames go out.
        DtuDeviceStub device = faultyDevice("info", info("Com_Port", "connecting"), true);
        start(new ScanSerialDexDelegateImpl(), device, IMEI);

        assertEquals(Boolean.TRUE, host.awaitEnd(30));
        assertTrue(host.lines.contains("Com_Port正在连接中，尝试重新发送指令"));
        assertEquals(2, sent(device, "info"));
    }

    @Test
    public void closeDuringTheMonitorWaitStopsTheRun() throws Exception {
        DtuDeviceStub device = device(info());
        start(new ScanSerialDexDelegateImpl(), device, IMEI);
        // With no operator continuing, the run stays at isShow 2; passive[0] is the idle 1 sent
        // before it.
        host.operatorContinues = false;
        waitFor(() -> host.passive.contains("2"));
        assertEquals("1", host.passive.get(0));

        delegate.close();
        // Counted right after close: no frame may reach the device in the next 1.5 seconds, info
        // is never sent and no end is reported.
        int frames = device.getReceived().size();
        Thread.sleep(1500);
        assertEquals(frames, device.getReceived().size());
        assertEquals(0, sent(device, "info"));
        assertTrue(host.ends.isEmpty());
    }

    @Test
    public void closeWhileAwaitingAReplyStopsTheWorker() throws Exception {
        closeWhileAwaitingAReplyStopsTheRun(new ScanSerialDexDelegateImpl());
    }
}
