/*
 * Reads a station description from JSON, fills PadServerStub with its SIM and property rows, plugs
 * a device into port 3, and drives the chosen delegate as the pad app does: init, open, then the
 * uart, checkPoint and passive_start commands for port 3. Host answers all three delegate
 * callbacks, records every displayed line, and passes each end result through a queue that the
 * test thread waits on for up to 120 seconds.
 */
package com.syrafen.coldchainpad;

import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.google.gson.Gson;
import com.syrafen.coldchainpad.buzz.buzdelegate.AbsSerialDexDelegate;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetCallback;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetListener;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexStatusCallback;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexUiValueCallback;
import com.syrafen.coldchainpad.buzz.buzdelegate.ScanSerialDexDelegateImpl;
import com.syrafen.coldchainpad.buzz.buzdelegate.SerialDexDelegateImpl;
import com.syrafen.coldchainpad.stub.DtuDeviceStub;
import com.syrafen.coldchainpad.stub.PadServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts one test run as the pad app would, from a station file:
 * mvn -q test -Dtest=HostExample -Dstation=example/station-001.json
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The station that the host is set up for: delegate, its settings, the device and the server. */
    static class Station {
        /**
         * "002" selects the scan delegate; any other value, including a missing one, selects the
         * default delegate.
         */
        String delegate;
        /**
         * Handed to init() unchanged as the delegate's params.
         */
        HashMap<String, String> params;
        /**
         * Turned back into JSON and sent as the uart command's payload.
         */
        HashMap<String, String> uart;
        /**
         * Turned into a JSON array for the checkPoint command.
         */
        List<String> checkPoints;
        /**
         * Sent as the passive_start payload.
         */
        String scan;
        /**
         * info and readings both go to the device plugged into port 3.
         */
        HashMap<String, String> info;
        HashMap<String, String> readings;
        /**
         * Each row needs at least two entries; row.get(0) and row.get(1) are read without checks,
         * so a shorter row throws.
         */
        Map<String, List<String>> simcards; // imsi -> msisdn, createTime
        /**
         * Each row needs three entries, read by index without checks.
         */
        Map<String, List<String>> properties; // imei -> uid, major, minor
    }

    /**
     * The host's part: its UI, status and net callbacks. It answers "passive" 2 with
     * "passive_continue" from another thread, as an operator would, and runs server calls on
     * another thread, as a network layer does.
     */
    public static class Host implements ISerialDexUiValueCallback, ISerialDexStatusCallback, ISerialDexNetCallback {
        /**
         * Synchronized because callbacks can arrive on threads other than the test thread, such as
         * the ones net() starts.
         */
        public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
        /**
         * Every isShow value in arrival order, which tests read to see whether a run is idle or
         * parked at the operator prompt.
         */
        public final List<String> passive = Collections.synchronizedList(new ArrayList<>());
        /**
         * One entry per end() call; awaitEnd takes the earliest, so a second end stays queued and
         * a test can check the queue is empty.
         */
        public final LinkedBlockingQueue<Boolean> ends = new LinkedBlockingQueue<>();
        /**
         * When false, isShow 2 is never answered and the run stays parked; volatile so the test
         * thread's change is seen by callback threads.
         */
        public volatile boolean operatorContinues = true;
        private final AbsSerialDexDelegate delegate;
        private final PadServerStub server;
        private final boolean print;

        public Host(AbsSerialDexDelegate delegate, PadServerStub server, boolean print) {
            this.delegate = delegate;
            this.server = server;
            this.print = print;
            delegate.setUiValueCallback(this);
            delegate.setStatusCallback(this);
            delegate.setNetCallback(this);
        }

        private void show(String line) {
            // Recorded even when print is false, so tests can assert on the lines.
            lines.add(line);
            if (print) {
                System.out.println(line);
            }
        }

        @Override
        public void delieveUiValue(Pair<Pair<String, Integer>, String> value, int pos) {
            // Only the text is kept; the colour type and extra value are dropped.
            show(value.first.first);
        }

        @Override
        public void start(int pos) {
            show("[start " + pos + "]");
        }

        @Override
        public void end(boolean success, int pos) {
            show("[end " + pos + " " + (success ? "成功" : "失败") + "]");
            // Added after the line is recorded, so a thread woken by awaitEnd already finds the
            // end line in lines.
            ends.add(success);
        }

        @Override
        public void net(String api, HashMap<String, String> params, int pos, ISerialDexNetListener listener) {
            // A null listener marks a status notice rather than a request: nothing reaches the
            // server.
            if (listener == null) {
                String isShow = params.get("isShow");
                passive.add(isShow);
                show("[passive " + isShow + "]");
                if ("2".equals(isShow) && operatorContinues) {
                    // Continued on a new thread so that net() does not call back into the delegate
                    // on the delegate's own calling thread.
                    new Thread(() -> delegate.manualResult(new Pair<>("passive_continue", ""), pos)).start();
                }
                return;
            }
            serve(() -> {
                Object answer;
                try {
                    // Exactly one of netError or netSuccess runs for each request.
                    answer = call(api, params);
                } catch (Exception e) {
                    listener.netError(e, pos);
                    return;
                }
                // Kept outside the try so an exception thrown by the listener itself is not
                // reported back as a network error.
                listener.netSuccess(answer, pos);
            });
        }

        /** One request to the pad's server. */
        protected Object call(String api, HashMap<String, String> params) throws Exception {
            // Overridable, so a test can make chosen apis fail before the stub is reached.
            return server.call(api, params);
        }

        /** Runs a server call as the network layer does: on a thread of its own. */
        protected void serve(Runnable call) {
            // The thread is not joined, so the answer can arrive after net() has returned.
            new Thread(call).start();
        }

        public Boolean awaitEnd(long seconds) throws InterruptedException {
            // Returns null when no run ended in time, which run() prints as not finished.
            return ends.poll(seconds, TimeUnit.SECONDS);
        }
    }

    @Test
    public void run() throws Exception {
        Station station;
        // The path comes from the station system property, with the example file as default; the
        // file is read as UTF-8.
        try (FileReader reader = new FileReader(System.getProperty("station", "example/station-001.json"), StandardCharsets.UTF_8)) {
            station = new Gson().fromJson(reader, Station.class);
        }
        PadServerStub server = new PadServerStub();
        station.simcards.forEach((imsi, row) -> server.addSimcard(imsi, row.get(0), row.get(1)));
        station.properties.forEach((imei, row) -> server.addProperties(imei, row.get(0), row.get(1), row.get(2)));
        // Only port 3 gets a device; the delegate still opens all of its ports.
        SerialConnectionManager.plug(3, new DtuDeviceStub(station.info, station.readings));
        AbsSerialDexDelegate delegate = "002".equals(station.delegate) ? new ScanSerialDexDelegateImpl() : new SerialDexDelegateImpl();
        // Constructing Host registers it as all three callbacks, before any command that could
        // call back.
        Host host = new Host(delegate, server, true);
        Gson gson = new Gson();

        // init must come first: it creates the per-port senders that open()'s listeners read on
        // each frame and that uart and checkPoint load.
        delegate.init(station.params);
        delegate.open();
        // uart and checkPoint are loaded before passive_start so the run starts with both
        // settings; all three target port 3, the one with a device.
        delegate.manualResult(new Pair<>("uart", gson.toJson(station.uart)), 3);
        delegate.manualResult(new Pair<>("checkPoint", gson.toJson(station.checkPoints)), 3);
        delegate.manualResult(new Pair<>("passive_start", station.scan), 3);
        // Blocks up to 120 seconds for the first end(); null means none arrived.
        Boolean success = host.awaitEnd(120);
        for (HashMap<String, String> upload : server.getUploads()) {
            System.out.println("上报: " + gson.toJson(upload));
        }
        // Three outcomes: null for a timeout, otherwise pass or fail.
        System.out.println(success == null ? "未结束" : success ? "测试通过" : "测试未通过");
        // Closed before unplugging, the reverse of the setup order.
        delegate.close();
        SerialConnectionManager.unplug(3);
    }
}
