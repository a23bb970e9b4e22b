package com.syrafen.coldchainpad.buzz.buzdelegate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.syrafen.coldchainpad.HostExample;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;
import com.syrafen.coldchainpad.stub.DtuDeviceStub;
import com.syrafen.coldchainpad.stub.PadServerStub;

import org.junit.After;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * One station as the host joins it: a delegate on port 3, the device plugged in there, the pad's
 * server, and the host's callbacks. The server answers at once on its own thread while net() is
 * still returning, the quickest answer a network layer can give.
 */
abstract class DelegateTestBase {

    /**
     * The constructor registers these identities with the server, and info() reports the same IMEI
     * and IMSI, so the server's lookups find them.
     */
    static final String IMEI = "861234567890123";
    static final String IMSI = "460041234567890";
    static final String MSISDN = "1064912345678";

    final PadServerStub server = new PadServerStub();
    AbsSerialDexDelegate delegate;
    HostExample.Host host;
    /** A server call that the host's network fails, as with no connection. */
    String failingApi;

    DelegateTestBase() {
        server.addSimcard(IMSI, MSISDN, "2026-12-01 08:00:00");
        server.addProperties(IMEI, "FDA50693", "12", "34");
    }

    /**
     * extra holds key/value pairs that override or add to the defaults. An odd count throws at
     * extra[i + 1].
     */
    static HashMap<String, String> info(String... extra) {
        HashMap<String, String> info = new HashMap<>(Map.of("Gsm_Imei", IMEI, "Gsm_Imsi", IMSI, "Mcu_Ver", "V2.1.0", "Socket", "connected"));
        for (int i = 0; i < extra.length; i += 2) {
            info.put(extra[i], extra[i + 1]);
        }
        return info;
    }

    static DtuDeviceStub device(HashMap<String, String> info) {
        return new DtuDeviceStub(info, Map.of("T1", "4.5", "T2", "-18.2"));
    }

    /**
     * A device that answers cmd with faultyParams, or not at all when they are null: every time, or
     * only the first time when firstOnly.
     */
    static DtuDeviceStub faultyDevice(String cmd, Object faultyParams, boolean firstOnly) {
        return new DtuDeviceStub(info(), Map.of()) {
            @Override
            protected CommonData<?> answer(CommonData<?> request) {
                // With firstOnly, normal answers resume once the device has received cmd more than
                // once.
                if (!cmd.equals(request.getCmd()) || (firstOnly && sent(this, cmd) > 1)) {
                    return super.answer(request);
                }
                return faultyParams == null ? null : reply(cmd, request, faultyParams);
            }
        };
    }

    /** Plugs the device in and starts one run, as the host does. */
    void start(AbsSerialDexDelegate delegate, DtuDeviceStub device, String scan) {
        this.delegate = delegate;
        SerialConnectionManager.plug(3, device);
        host = new HostExample.Host(delegate, server, false) {
            @Override
            protected Object call(String api, HashMap<String, String> params) throws Exception {
                if (api.equals(failingApi)) {
                    throw new UnknownHostException(api);
                }
                return super.call(api, params);
            }

            @Override
            protected void serve(Runnable call) {
                Thread answer = new Thread(call);
                answer.start();
                try {
                    // Waits at most 100 ms. A slower call still finishes, but only after net() has
                    // returned.
                    answer.join(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that join cleared.
                    Thread.currentThread().interrupt();
                }
            }
        };
        delegate.init(new HashMap<>(Map.of("NEED_MAJOR_MINOR", "true", "TASK_ID", "TASK-1", "PAD_ID", "PAD-07")));
        delegate.open();
        delegate.manualResult(new Pair<>("uart", "{\"Baudrate\":\"9600\"}"), 3);
        delegate.manualResult(new Pair<>("checkPoint", "[\"T1\",\"T2\"]"), 3);
        delegate.manualResult(new Pair<>("passive_start", scan), 3);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 200 × 50 ms = 10 s and returns quietly if the condition never holds.
        // Callers assert the outcome afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    static long sent(DtuDeviceStub device, String cmd) {
        return device.getReceived().stream().filter(frame -> cmd.equals(frame.getCmd())).count();
    }

    /** Closes the delegate while its worker waits for a uart reply that never comes. */
    void closeWhileAwaitingAReplyStopsTheRun(AbsSerialDexDelegate delegate) throws InterruptedException {
        DtuDeviceStub device = faultyDevice("uart", null, false);
        start(delegate, device, IMEI);
        // Ensures the uart frame has gone out, so the close below happens while the worker is
        // waiting.
        waitFor(() -> sent(device, "uart") > 0);

        delegate.close();
        // Gives any end callback or retry-failure line time to appear, had the run kept going.
        Thread.sleep(2000);
        assertTrue(host.ends.isEmpty());
        assertFalse(host.lines.contains("重试多次均失败,请检查装置和连线"));
    }

    @After
    public void unplug() {
        // delegate is still null if the test failed before start().
        if (delegate != null) {
            delegate.close();
        }
        SerialConnectionManager.unplug(3);
    }
}
