/*
 * Runs the default delegate, started without a scan value, and checks the full path: the MSISDN
 * and Bluetooth code fetched from PadServerStub are written to the device and show up in the
 * upload. Separate cases cover failing server lookups, a wrong check-point reply, a not-connected
 * reply, a device that never answers, close while waiting for a reply, and a restart while parked
 * at the operator prompt.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;
import com.syrafen.coldchainpad.stub.DtuDeviceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** The 001 test run, with MSISDN and Bluetooth-code provisioning. */
@RunWith(RobolectricTestRunner.class)
public class SerialDexDelegateImplTest extends DelegateTestBase {

    @Test
    public void runProvisionsMsisdnAndBluetoothCodeThenUploads() throws Exception {
        DtuDeviceStub device = device(info());
        start(new SerialDexDelegateImpl(), device, null);

        assertEquals(Boolean.TRUE, host.awaitEnd(30));
        Map<String, String> upload = server.getUploads().get(0);
        assertEquals(IMEI, upload.get("MAC"));
        assertEquals("V2.1.0", upload.get("VERSION"));
        // MAJOR 12 comes from the properties added in the base constructor and ends up both on the
        // device and in the upload.
        assertEquals("12", upload.get("MAJOR"));
        assertEquals(MSISDN, device.getInfo().get("msisdn"));
        assertEquals("12", device.getInfo().get("MAJOR"));
        assertTrue(host.lines.contains("设置MSISDN成功"));
        assertTrue(host.lines.contains("上报成功"));
    }

    @Test
    public void deviceThatReportsMajorGetsNoBluetoothCode() throws Exception {
        // A device that already reports MAJOR keeps its own 7 in the upload, while set still goes
        // out exactly once.
        DtuDeviceStub device = device(info("MAJOR", "7"));
        start(new SerialDexDelegateImpl(), device, null);

        assertEquals(Boolean.TRUE, host.awaitEnd(30));
        assertEquals(1, sent(device, "set"));
        assertEquals("7", server.getUploads().get(0).get("MAJOR"));
    }

    @Test
    public void unknownImsiEndsTheRunWithoutUpload() throws Exception {
        // The server has no row for this IMSI: the run fails, passive goes back to 1 and nothing
        // is uploaded.
        start(new SerialDexDelegateImpl(), device(info("Gsm_Imsi", "460000000000000")), null);

        assertEquals(Boolean.FALSE, host.awaitEnd(30));
        assertTrue(host.lines.contains("获取服务器sim卡信息失败"));
        assertEquals("1", host.passive.get(host.passive.size() - 1));
        assertTrue(server.getUploads().isEmpty());
    }

    @Test
    public void failedBluetoothCodeRequestEndsTheRunWithoutUpload() throws Exception {
        // downProperties throws UnknownHostException in the host, reaching the delegate as
        // netError.
        failingApi = "downProperties";
        start(new SerialDexDelegateImpl(), device(info()), null);

        assertEquals(Boolean.FALSE, host.awaitEnd(30));
        assertTrue(host.lines.contains("获取服务器蓝牙码信息失败"));
        assertEquals("1", host.passive.get(host.passive.size() - 1));
        assertTrue(server.getUploads().isEmpty());
    }

    @Test
    public void checkPointsThatDifferEndTheRun() throws Exception {
        // The device echoes only T1 where T1 and T2 were sent, and the run stops before any
        // monitor frame.
        DtuDeviceStub device = faultyDevice("cfset", List.of("T1"), false);
        start(new SerialDexDelegateImpl(), device, null);

        assertEquals(Boolean.FALSE, host.awaitEnd(30));
        assertTrue(host.lines.contains("cfset检测点列表存在错误,返回:[\"T1\"]"));
        assertEquals(0, sent(device, "monitor"));
        assertTrue(server.getUploads().isEmpty());
    }

    @Test
    public void notConnectedReplyIsSentAgain() throws Exception {
        // The first info reply is NC; the resend gets the normal answer, giving two info frames.
        DtuDeviceStub device = faultyDevice("info", "NC", true);
        start(new SerialDexDelegateImpl(), device, null);

        assertEquals(Boolean.TRUE, host.awaitEnd(30));
        assertTrue(host.lines.contains("设备未连接,尝试重新发送指令"));
        assertEquals(2, sent(device, "info"));
    }

    @Test
    public void silentDeviceFailsAfterTheRetries() throws Exception {
        DtuDeviceStub device = faultyDevice("uart", null, false);
        start(new SerialDexDelegateImpl(), device, null);

        assertEquals(Boolean.FALSE, host.awaitEnd(30));
        assertTrue(host.lines.contains("重试多次均失败,请检查装置和连线"));
        // uart is never answered: five sends in total, and the run never moves on to cfset.
        assertEquals(5, sent(device, "uart"));
        assertEquals(0, sent(device, "cfset"));
    }

    @Test
    public void closeWhileAwaitingAReplyStopsTheWorker() throws Exception {
        closeWhileAwaitingAReplyStopsTheRun(new SerialDexDelegateImpl());
    }

    @Test
    public void restartWhileWaitingRunsAFreshQueue() throws Exception {
        DtuDeviceStub device = device(info());
        start(new SerialDexDelegateImpl(), device, null);
        host.operatorContinues = false;
        waitFor(() -> host.passive.contains("2"));

        delegate.manualResult(new Pair<>("passive_start", null), 3);
        waitFor(() -> host.passive.stream().filter("2"::equals).count() == 2);
        List<CommonData<?>> received = device.getReceived();
        // The fourth-last frame is a syn numbered 0, so the restart reset the message numbers; no
        // info has gone out in either run.
        CommonData<?> restart = received.get(received.size() - 4);
        assertEquals("syn", restart.getCmd());
        assertEquals(0, restart.getMsgId());
        assertEquals(2, sent(device, "syn"));
        assertEquals(0, sent(device, "info"));

        delegate.manualResult(new Pair<>("passive_continue", ""), 3);
        assertEquals(Boolean.TRUE, host.awaitEnd(30));
        // After continuing, exactly one end arrives; the abandoned first run reports none.
        assertTrue(host.ends.isEmpty());
    }
}
