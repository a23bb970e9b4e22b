/*
 * Runs a scan-triggered serial test sequence and reports the collected values. A "passive_start"
 * result in manualResult stores the scan value, cancels any running WorkTask and submits a new one
 * to a single-thread executor. WorkTask sends a fixed queue of commands through the sender and
 * manager at index pos, and reads the reply frames that parse() pushes into serialDataQueue. Each
 * command is resent until a matching reply is accepted or its retry count runs out. Map replies
 * are merged into datasMap and shown on the UI, and at the end the MAC value is compared with the
 * scan value before reporting through netCallback. "passive_continue" wakes a worker parked on
 * ackLock, and "uart" and "checkPoint" load data into the sender.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.QueuedBean;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveParser;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveSender;
import com.syrafen.coldchainpad.model.po.CheckList;
import com.syrafen.coldchainpad.model.po.DtuResult;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ScanSerialDexDelegateImpl extends AbsSerialDexDelegate {
    //存放key-value
    private final HashMap<String, String> datasMap = new HashMap<>();
    //扫码线程池
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    //扫码线程池future
    private Future future;
    private final Gson gson = new Gson();
    //扫码值
    private String scanValue;
    //应答锁
    private final Object ackLock = new Object();
    //指令任务
    private final LinkedBlockingQueue<QueuedBean> taskQueue = new LinkedBlockingQueue<>();
    //串口数据队列
    private final LinkedBlockingDeque<CommonData> serialDataQueue = new LinkedBlockingDeque<>();
    /**
     * Fixed index into senders, managers and the UI callbacks; manualResult and
     * parseDataAndDelieveUiValue use their own pos parameter instead.
     */
    private final int pos = 3;

    public IParser provideParser() {
        return new PassiveParser();
    }

    public ISendable provideSender() {
        return new PassiveSender();
    }

    @Override
    public void init(HashMap<String, String> params) {
        Logger.d("intelligenttooling init");
        super.init(params);
        Logger.d(params);
    }

    /**
     * Wraps the text and its type code in a nested Pair with an empty second element, always
     * addressed to the fixed index 3.
     */
    public void showUi(String value, int type) {
        if (uiValueCallback != null) {
            uiValueCallback.delieveUiValue(new Pair<Pair<String, Integer>, String>(new Pair<String, Integer>(value, type), ""), pos);
        }
    }

    /**
     * Returns true when the sizes match and every element of `a` occurs as often in `b`; order is
     * ignored. ["x","x","y"] and ["x","y","y"] differ.
     */
    public static boolean areListsConsistent(ArrayList<String> a, ArrayList<String> b) {
        // 检查两个ArrayList的大小是否相等
        if (a.size() != b.size()) {
            // With equal sizes, matching counts for every element of a also rule out extra items
            // in b. For example, a=["x","y"] and b=["x","z"] fail at "y", whose count in b is 0.
            return false;
        }

        // 遍历ArrayList a，检查b是否包含相同的元素
        for (String item : a) {
            // Counts are recomputed for each element, so repeated items are checked more than once
            // and the cost grows with the square of the size.
            if (Collections.frequency(a, item) != Collections.frequency(b, item)) {
                return false;
            }
        }

        // 所有元素都匹配，返回true
        return true;
    }


    /**
     * Only CommonData frames are queued, and anything else is dropped. The deque is unbounded, so
     * put does not wait for space. Frames wait there until the worker polls them or clears the
     * queue.
     */
    protected void parse(SerialData data, int pos, SerialConnectionManager scm, ISendable sender) {
        if (data instanceof CommonData) {
            try {
                serialDataQueue.put((CommonData) data);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches on result.first. The keys are distinct, so at most one branch runs per call.
     */
    public void manualResult(Pair<String, String> result, Integer pos) {
        //接收扫码
        if ("passive_start".equals(result.first)) {
            // Kept for the end of the run, where it is compared with the module's MAC value. A
            // null scan value never matches.
            scanValue = result.second;
            Logger.d(scanValue);
            this.showUi("当前扫码值:" + (scanValue == null ? "空值" : scanValue), 2);
            //重启任务
            if (future != null && !future.isDone()) future.cancel(true);
            while (future != null && !future.isDone()) {
                //等待future结束,避免任务堆积
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Each new scan starts a fresh run that rebuilds its task queue and data map from the
            // start.
            future = pool.submit(new WorkTask());
        }
        //接收应答指令
        if ("passive_continue".equals(result.first)) {
            synchronized (ackLock) {
                // Releases a worker already waiting in the monitor step. A notify sent while
                // nothing waits has no effect.
                ackLock.notifyAll();
            }
        }
        //接收uart指令数据
        if ("uart".equals(result.first)) {
            TypeToken<HashMap<String, String>> typeToken = new TypeToken<HashMap<String, String>>() {
            };
            // The payload must be a JSON object of string values; it is handed to the sender at
            // the passed index.
            HashMap<String, String> uartData = gson.fromJson(result.second, typeToken.getType());
            ((PassiveSender) senders[pos]).initUartData(uartData);
        }
        //接收checkpoint指令数据
        if ("checkPoint".equals(result.first)) {
            TypeToken<ArrayList<String>> typeToken = new TypeToken<ArrayList<String>>() {
            };
            // The payload is a JSON string array; the cfset step compares the device's reply
            // against it through sender.getCheckPoints().
            ArrayList<String> checkpointDataList = gson.fromJson(result.second, typeToken.getType());
            Logger.d(checkpointDataList);
            ((PassiveSender) senders[pos]).initCheckPointData(checkpointDataList);
        }
    }

    //分发库值并显示
    private void parseDataAndDelieveUiValue(HashMap<String, String> mapData, int pos) {
        //解析数据并回调ui
        for (Map.Entry<String, String> entry : mapData.entrySet()) {
            // A key that has a label in params is shown as "label:value", and any other key as
            // "key:value". For example, params mapping "Mcu_Ver" to "Ver" turns Mcu_Ver=1.2 into
            // "Ver:1.2".
            if (params.get(entry.getKey()) != null) {
                if (uiValueCallback != null)
                    uiValueCallback.delieveUiValue(new Pair<Pair<String, Integer>, String>(new Pair<String, Integer>(params.get(entry.getKey()) + ":" + entry.getValue(), 1), ""), pos);
            } else {
                if (uiValueCallback != null)
                    uiValueCallback.delieveUiValue(new Pair<Pair<String, Integer>, String>(new Pair<String, Integer>(entry.getKey() + ":" + entry.getValue(), 1), ""), pos);
            }
        }
        // Merged after display, so reply values overwrite entries with the same key, including
        // those copied from params.
        datasMap.putAll(mapData);
    }

    //通知UI被动或者主动
    public void passiveShow(int isShow, int pos) {
        HashMap<String, String> passiveDatas = new HashMap<>();
        passiveDatas.put("isShow", String.valueOf(isShow));
        // Sends the isShow flag with no listener. The code here passes 1 on open and at each end
        // of a run, 0 at run start, and 2 while waiting in the monitor step.
        netCallback.net("passive", passiveDatas, pos, null);
    }

    //重置数据为初始参数
    public void resetDatasMap() {
        this.datasMap.clear();
        // Every run therefore starts from params, and those entries are also part of the reported
        // map.
        this.datasMap.putAll(params);
    }

    @Override
    public void close() {
        // Clearing future afterwards lets the next scan submit without entering the wait loop.
        super.close();
        //如果发现任务未中断,先中断
        if (future != null && !future.isDone()) future.cancel(true);
        //检查任务是否结束,避免任务堆积
        while (future != null && !future.isDone()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        //任务赋值为null
        future = null;
    }

    @Override
    public void open() {
        super.open();
        // Opening the connection always sends isShow 1.
        passiveShow(1, pos);
    }

    //扫码线程
    public class WorkTask implements Runnable {
        @Override
        public void run() {
            // One iteration is one full run. Each normal or failing end throws
            // InterruptedException, whose catch sets the interrupt flag and stops the loop.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    //获取发送者
                    PassiveSender sender = (PassiveSender) senders[pos];
                    //重置msgid
                    sender.resetMsgId();
                    //获取管理者
                    SerialConnectionManager manager = managers[pos];
                    // Must come before the queue is built, so that values from an earlier run are
                    // not compared or reported.
                    resetDatasMap();
                    passiveShow(0, pos);
                    if (statusCallback != null) statusCallback.start(pos);
                    //构建任务
                    taskQueue.clear();
                    // Cleared first because an interrupted earlier run may have left unfinished
                    // tasks. For monitor, the second argument is the retry count, as the check
                    // against 19 below (20 minus one send) relies on.
                    taskQueue.put(new QueuedBean("syn", 20, 300));
                    taskQueue.put(new QueuedBean("uart", 5, 300));
                    taskQueue.put(new QueuedBean("cfset", 5, 300));
                    taskQueue.put(new QueuedBean("monitor", 20, 300, 1000));
                    taskQueue.put(new QueuedBean("info", 16, 300, 1000));

                    //执行任务
                    while (!taskQueue.isEmpty()) {
                        // peek rather than take keeps the task at the head, so it is resent until
                        // a reply is accepted and only then removed by take.
                        QueuedBean currentTaskBean = taskQueue.peek();
                        //重试多次未成功
                        if (currentTaskBean != null && currentTaskBean.getRetryCount() <= 0) {
                            showUi("重试多次均失败,请检查装置和连线", 2);
                            passiveShow(1, pos);
                            if (statusCallback != null) statusCallback.end(false, pos);
                            throw new InterruptedException();
                        }
                        if (currentTaskBean != null) {
                            // The delay applies before every send, retries included. The info step
                            // raises it to 3000 ms while Com_Port is connecting.
                            if (currentTaskBean.getDelay() != 0) Thread.sleep(currentTaskBean.getDelay());
                        }
                        showUi("发送指令:" + currentTaskBean.getCmd(), 2);
                        String cmdInfo = sender.getCmdInfo(currentTaskBean.getCmd());
                        if (cmdInfo != null) showUi("指令信息:" + cmdInfo, 2);
                        //通信发送数据
                        manager.send(sender.getCmdInstance(currentTaskBean.getCmd()));
                        //递减剩余重试次数
                        currentTaskBean.setRetryCount(currentTaskBean.getRetryCount() - 1);
                        //设置限制时间
                        CommonData serialData;
                        try {
                            // `pollLast` takes the newest frame. A timeout or any read error
                            // clears the queue and resends the same task. An interrupt from a new
                            // scan or close ends the run.
                            serialData = serialDataQueue.pollLast(currentTaskBean.getTimeout(), TimeUnit.MILLISECONDS);
                            // A null poll means the timeout passed without a frame.
                            if (serialData == null) {
                                throw new Exception("serialData null");
                            }
                            Logger.d(new String(serialData.getRawData()));
                        } catch (InterruptedException e) {
                            throw e;
                        } catch (Exception e) {
                            e.printStackTrace();
                            serialDataQueue.clear();
                            continue;
                        }
                        Logger.d("serialCmd:" + serialData.getCmd() + ",,,currentCmd:" + currentTaskBean.getCmd());
                        // syn is answered by an "ack" frame rather than "syn", so it is accepted
                        // here before the generic command match below.
                        if ("ack".equals(serialData.getCmd()) && "syn".equals(currentTaskBean.getCmd())) {
                            showUi("串口通信正常", 1);
                            taskQueue.take();
                            serialDataQueue.clear();
                            continue;
                        }
                        // Only on the first monitor send (count 20 to 19) with a monitor reply.
                        // The worker then tells the UI with isShow 2 and blocks without a timeout
                        // until passive_continue notifies or an interrupt arrives. Afterwards, the
                        // same frame goes through the checks below.
                        if ("monitor".equals(serialData.getCmd()) &&
                                ("monitor".equals(currentTaskBean.getCmd()) && currentTaskBean.getRetryCount() == 19)) {

                            synchronized (ackLock) {
                                passiveShow(2, pos);
                                ackLock.wait();
                            }
                        }
                        // A reply to another command, or one with no command, discards buffered
                        // frames and resends the current task.
                        if (serialData.getCmd() == null || !serialData.getCmd().equals(currentTaskBean.getCmd())) {
                            serialDataQueue.clear();
                            continue;
                        }
                        //NC,NF,返回重试
                        if (serialData.getParams() instanceof String) {
                            if ("NC".equals(serialData.getParams())) {
                                showUi("设备未连接,尝试重新发送指令", 2);
                                serialDataQueue.clear();
                                continue;
                            }
                            if ("NF".equals(serialData.getParams())) {
                                showUi("设备未完成指令,尝试重新发送指令", 2);
                                serialDataQueue.clear();
                                continue;
                            }
                        }
                        //判断checkpoint
                        if ("cfset".equals(serialData.getCmd())) {
                            try {
                                //如果不一致中断
                                boolean isConsistent = areListsConsistent((ArrayList<String>) serialData.getParams(), sender.getCheckPoints());
                                if (!isConsistent) {
                                    showUi("cfset检测点列表存在错误,返回:" + gson.toJson(serialData.getParams()), 1);
                                    passiveShow(1, pos);
                                    if (statusCallback != null) statusCallback.end(false, pos);
                                    throw new InterruptedException();
                                } else {
                                    showUi("cfset检测点列表一致:" + gson.toJson(sender.getCheckPoints()), 1);
                                }
                            } catch (InterruptedException e) {
                                // Rethrown so that the mismatch ending is not reported a second
                                // time by the generic catch below.
                                throw e;
                            } catch (Exception e) {
                                showUi("cfset检测点检测报错,错误信息:" + (e.getMessage() == null ? "null" : e.getMessage()), 1);
                                passiveShow(1, pos);
                                if (statusCallback != null) statusCallback.end(false, pos);
                                throw new InterruptedException();
                            }
                        }

                        //获取info
                        if ("info".equals(serialData.getCmd()) && (serialData.getParams() instanceof HashMap)) {
                            HashMap<String, String> statusMap = (HashMap<String, String>) serialData.getParams();
                            // A connecting Socket resends info with the existing delay, while a
                            // connecting Com_Port also sets a 3000 ms delay for all later resends.
                            if (statusMap.containsKey("Socket") && "connecting".equals(statusMap.get("Socket"))) {
                                showUi("Socket正在连接中,尝试重新发送指令", 2);
                                serialDataQueue.clear();
                                continue;
                            }
                            if (statusMap.containsKey("Com_Port") && "connecting".equals(statusMap.get("Com_Port"))) {
                                showUi("Com_Port正在连接中，尝试重新发送指令", 2);
                                currentTaskBean.setDelay(3000);
                                serialDataQueue.clear();
                                continue;
                            }
                        }
                        //更新数据并且回调ui
                        if (serialData.getParams() instanceof HashMap) {
                            HashMap<String, String> queryData = (HashMap<String, String>) serialData.getParams();
                            parseDataAndDelieveUiValue(queryData, pos);
                        }
                        // Checked after every accepted step, so MAC and VERSION track the latest
                        // Gsm_Imei and Mcu_Ver values.
                        if (datasMap.get("Gsm_Imei") != null) {
                            datasMap.put("MAC", datasMap.get("Gsm_Imei"));
                        }
                        if (datasMap.get("Mcu_Ver") != null) {
                            datasMap.put("VERSION", datasMap.get("Mcu_Ver"));
                        }
                        //完成任务出队
                        taskQueue.take();
                        //清空队列数据
                        serialDataQueue.clear();
                    }
                    //全部成功
                    if (datasMap.get("MAC") != null && datasMap.get("MAC").equals(scanValue)) {
                        showUi("模块值:" + (datasMap.get("MAC") != null ? datasMap.get("MAC") : "空值") + "  扫码值:" + scanValue, 1);
                        showUi("开始上报服务器", 2);
                        // datasMap itself is passed as the report body, and the outcome arrives
                        // through the listener.
                        netCallback.net("dtuResultUp2", datasMap, pos, new ISerialDexNetListener() {
                            public void netSuccess(Object data, Integer pos) {
                                DtuResult dtuResult = (DtuResult) data;
                                // A false result lists the names of the failing check items,
                                // separated by two spaces.
                                if (dtuResult.getResult()) {
                                    showUi("上报成功", 1);
                                    if (statusCallback != null) statusCallback.end(true, pos);
                                } else {
                                    StringBuilder failReason = new StringBuilder();
                                    for (CheckList checkList : dtuResult.getCheckList()) {
                                        if (!checkList.getCheckResult()) {
                                            failReason.append(checkList.getName()).append("  ");
                                        }
                                    }
                                    showUi("上报失败", 1);
                                    showUi("失败原因:" + failReason.toString(), 1);
                                    if (statusCallback != null) statusCallback.end(false, pos);
                                }
                                passiveShow(1, pos);
                            }

                            public void netError(Throwable ex, Integer pos) {
                                if (ex instanceof UnknownHostException) {
                                    showUi("上报失败,网络连接故障", 2);
                                } else {
                                    showUi("上报失败 " + ex.getMessage(), 2);
                                }
                                if (statusCallback != null) statusCallback.end(false, pos);
                                passiveShow(1, pos);
                            }
                        });
                        // The run ends once net returns, and the listener's callbacks report the
                        // final status and send isShow 1.
                        throw new InterruptedException();
                    } else {
                        //默认扫码判断
                        showUi("扫码值与模块值不一致,模块值:" + (datasMap.get("MAC") != null ? datasMap.get("MAC") : "空值") + "  扫码值:" + scanValue, 2);
                        if (statusCallback != null) statusCallback.end(false, pos);
                        passiveShow(1, pos);
                        throw new InterruptedException();
                    }
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag so the outer while condition stops the loop.
                    Thread.currentThread().interrupt();
                    ie.printStackTrace();
                } catch (Throwable t) {
                    // Any other error is only logged, so the loop runs the whole sequence again
                    // from the start.
                    t.printStackTrace();
                }
            }
        }
    }
}
