/*
 * Runs a fixed sequence of serial commands against one device, checks each reply, and fetches
 * extra data from the server between steps before uploading the collected values. Replies enter
 * through parse, which only queues them. A single worker thread, started by manualResult with
 * "passive_start", sends the head command, takes the newest reply, and then advances, retries or
 * ends the run. The collected values live in datasMap, which is seeded from params at the start of
 * each run and merged with every map reply. ackLock pauses the worker at the first monitor reply
 * until "passive_continue" arrives, and netLock blocks it until each network callback answers.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.text.TextUtils;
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
import com.syrafen.coldchainpad.model.po.MajorMinorPo;
import com.syrafen.coldchainpad.model.po.MajorMinorValue;
import com.syrafen.coldchainpad.model.po.SimcardInfo;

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

/**
 * Relies on the base class for params, senders, managers and the ui, status and net callbacks. The
 * worker only uses the sender and manager at index pos.
 */
public class SerialDexDelegateImpl extends AbsSerialDexDelegate {

    /**
     * Values collected during one run. It is reset to a copy of params when each run starts,
     * filled from map replies, and sent as the body of the final upload. A later reply overwrites
     * an earlier value under the same key.
     */
    private final HashMap<String, String> datasMap = new HashMap<>();

    /**
     * A single thread, so at most one WorkTask runs at a time. manualResult waits for the previous
     * task to finish before it submits a new one.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    private final Gson gson = new Gson();

    /**
     * The worker waits on this lock after the first monitor reply. manualResult with
     * "passive_continue" wakes it.
     */
    private final Object ackLock = new Object();

    private final Object netLock = new Object();

    /**
     * Commands still to send, in order. The head is resent until its reply is accepted, and then
     * it is removed with take.
     */
    private final LinkedBlockingQueue<QueuedBean> taskQueue = new LinkedBlockingQueue<>();

    /**
     * Parsed replies from parse. The worker reads only the newest with pollLast and clears the
     * rest after each attempt, so stale replies cannot be matched to the next command.
     */
    private final LinkedBlockingDeque<CommonData> serialDataQueue = new LinkedBlockingDeque<>();

    /**
     * Fixed slot 3 is used by the worker for senders, managers and callbacks. manualResult
     * configures senders[index] from its own argument instead.
     */
    private final int pos = 3;


    /**
     * Handle of the running WorkTask. cancel(true) interrupts the worker thread, and the task
     * treats that interrupt as the end of its run.
     */
    private Future future;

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
     * Returns true only when params has NEED_MAJOR_MINOR set to "true" and the collected MAJOR is
     * missing, not a number, or 0. For example, with NEED_MAJOR_MINOR "true", MAJOR "0" gives true
     * and MAJOR "12" gives false. If NEED_MAJOR_MINOR is absent, the result is false whatever
     * MAJOR holds.
     */
    public boolean isNeedBleDelieve() {
        if (params.get("NEED_MAJOR_MINOR") == null || !"true".equals(params.get("NEED_MAJOR_MINOR"))) {
            // 无需获取蓝牙码
            return false;
        }

        Integer major = null;
        try {
            // parseInt throws on a null or non-numeric value. The catch leaves major as null, so a
            // missing or malformed MAJOR counts as not yet delivered.
            major = Integer.parseInt(datasMap.get("MAJOR"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (major == null || major == 0) {
            // 证明当前设置为空，或者major为0,说明未下发蓝牙码
            return true;

        } else {
            //已下发蓝牙码
            return false;

        }
    }


    // 进行UI展示
    public void showUi(String msg, int fontcolor) {
        // Sends the message and colour as Pair(Pair(msg, colour), "") for slot pos. Nothing is
        // shown when no callback is set. The colours used in this class are 0, 1 and 2.
        if (uiValueCallback != null) {
            uiValueCallback.delieveUiValue(new Pair(new Pair(msg, fontcolor), ""), pos);
        }
    }

    /**
     * Compares the two lists as multisets, ignoring order. [a,b,a] against [b,a,a] has equal sizes
     * and equal counts (a 2/2, b 1/1), so it gives true. [a,a,b] against [a,b,b] fails on a (2 vs
     * 1). A null list throws NullPointerException at size().
     */
    public static boolean areListsConsistent(ArrayList<String> list1, ArrayList<String> list2) {
        if (list1.size() != list2.size()) {
            return false;
        }
        for (String item : list1) {
            if (Collections.frequency(list1, item) != Collections.frequency(list2, item)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Only CommonData replies are queued, and any other SerialData is dropped. The pos, manager
     * and sender arguments are not used. The deque is unbounded, so put does not block; an
     * interrupt is only logged.
     */
    protected void parse(SerialData serialData, int pos, SerialConnectionManager manager, ISendable sender) {
        if (serialData instanceof CommonData) {
            try {
                serialDataQueue.put((CommonData) serialData);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Handles a manual command keyed by pair.first. The checks are separate ifs, and each key runs
     * only its own block on the caller's thread.
     */
    public void manualResult(Pair<String, String> pair, Integer index) {
        // 手动触发工作线程操作
        if ("passive_start".equals(pair.first)) {
            // 开始之前，先取消掉任务并等待其结束
            if (future != null && !future.isDone()) {
                // "passive_start" cancels any running worker and then polls every 100 ms until it
                // has finished. The caller is blocked until the old run has exited.
                future.cancel(true);
            }
            while (future != null && !future.isDone()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Starts a fresh run only after the old one is done, so two WorkTasks never share the
            // queues.
            future = pool.submit(new WorkTask());

        }

        if ("passive_continue".equals(pair.first)) {

            // Wakes a worker that is paused at the first monitor reply. If no worker is waiting,
            // the notify has no effect.
            synchronized (ackLock) {
                ackLock.notifyAll();
            }
        }
        // 串口操作
        if ("uart".equals(pair.first)) {
            String json = pair.second;
            TypeToken<HashMap<String, String>> typeToken = new TypeToken<HashMap<String, String>>() {
            };
            // pair.second must be a JSON object of string pairs. It is handed to the sender at
            // index, and the cast assumes that sender is a PassiveSender.
            HashMap<String, String> uartDatas = gson.fromJson(json, typeToken.getType());
            PassiveSender currentSender = (PassiveSender) senders[index];
            currentSender.initUartData(uartDatas);
        }

        // 检测点列表
        if ("checkPoint".equals(pair.first)) {
            String json = pair.second;
            TypeToken<ArrayList<String>> typeToken = new TypeToken<ArrayList<String>>() {
            };
            // pair.second must be a JSON array of strings. It is handed to the same sender at
            // index.
            ArrayList<String> checkPoints = gson.fromJson(json, typeToken.getType());
            Logger.d(checkPoints);
            PassiveSender currentSender = (PassiveSender) senders[index];
            currentSender.initCheckPointData(checkPoints);
        }


    }

    /**
     * Shows each reply entry as "alias:value" when params holds an alias under that key, and as
     * "key:value" otherwise, always in colour 1. For example, with params {"Gsm_Imei":"IMEI"}, the
     * reply {"Gsm_Imei":"123"} shows "IMEI:123". All entries are then merged into datasMap.
     */
    private void parseDataAndDelieveUiValue(HashMap<String, String> data, int pos) {
        // 展示最新数据，有别名时使用别名
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (params.get(entry.getKey()) != null) {
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair(new Pair(params.get(entry.getKey()) + ":" + entry.getValue(), 1), ""), pos);
                }
            } else {
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair(new Pair(entry.getKey() + ":" + entry.getValue(), 1), ""), pos);
                }
            }
        }
        datasMap.putAll(data);
    }


    /**
     * Sends a "passive" request with no listener. The worker passes 0 when a run starts, 2 while
     * paused at monitor, and 1 when a run ends or fails; open also passes 1.
     */
    public void passiveShow(int isShow, int pos) {
        HashMap<String, String> resultMap = new HashMap<>();
        resultMap.put("isShow", String.valueOf(isShow));
        netCallback.net("passive", resultMap, pos, null);
    }


    /**
     * The upload therefore carries every param plus the readings. Reads of keys such as TASK_ID
     * from datasMap also get the params value unless a reply has overwritten it.
     */
    public void resetDatasMap() {
        datasMap.clear();
        datasMap.putAll(params);
    }


    @Override
    public void close() {
        // After the base close, cancels the worker and polls every 100 ms until it has finished.
        // The caller is blocked until then, and the handle is then dropped.
        super.close();
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }
        while (future != null && !future.isDone()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        future = null;
    }

    // 开始
    @Override
    public void open() {
        super.open();
        // Reports state 1, the same state that is sent when a run ends.
        passiveShow(1, pos);
    }


    /**
     * One run of the whole command sequence. Every ending path throws InterruptedException, and
     * its handler sets the interrupt flag again so the outer while stops. Any other Throwable is
     * only logged, and the loop then restarts the sequence from the top.
     */
    public class WorkTask implements Runnable {

        @Override
        public void run() {

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // 开始之前，需要先重置Sender
                    PassiveSender currentSender = (PassiveSender) senders[pos];
                    // Clears the sender's message id so each run starts fresh.
                    currentSender.resetMsgId();
                    SerialConnectionManager manager = managers[pos];
                    // 重置数据集合
                    resetDatasMap();

                    // Reports state 0 and the start of the run before any command is sent.
                    passiveShow(0, pos);
                    if (statusCallback != null) {
                        statusCallback.start(pos);
                    }
                    // Drops commands left over from an aborted run, so the queue holds only this
                    // run's six commands.
                    taskQueue.clear();
                    // 顺序为Syn-->Uart-->Cfset-->Monitor-->Info-->Set
                    taskQueue.put(new QueuedBean("syn", 20, 300, 300));
                    // 先下发串口透传指令
                    taskQueue.put(new QueuedBean("uart", 5, 300));
                    taskQueue.put(new QueuedBean("cfset", 5, 300));
                    taskQueue.put(new QueuedBean("monitor", 20, 300, 1000));
                    taskQueue.put(new QueuedBean("info", 16, 300, 1000));
                    taskQueue.put(new QueuedBean("set", 16, 300, 1000));
                    // Each pass sends the head command once. The head leaves the queue only when
                    // its reply is accepted.
                    while (!taskQueue.isEmpty()) {
                        QueuedBean currentTaskBean = taskQueue.peek();
                        // A head whose retry count has reached 0 has used every allowed send
                        // without an accepted reply. The run then reports failure and ends.
                        if (currentTaskBean != null && currentTaskBean.getRetryCount() <= 0) {
                            showUi("重试多次均失败,请检查装置和连线", 2);
                            passiveShow(1, pos);
                            if (statusCallback != null) {
                                statusCallback.end(false, pos);
                            }
                            throw new InterruptedException();
                        }

                        if (currentTaskBean != null && currentTaskBean.getDelay() != 0) {
                            // Waits the command's delay before every send, retries included.
                            Thread.sleep(currentTaskBean.getDelay());
                        }
                        // peek never returns null here because the queue is not empty and only
                        // this thread takes from it.
                        showUi("发送指令:" + currentTaskBean.getType(), 2);
                        String info = currentSender.getCmdInfo(currentTaskBean.getType());
                        if (info != null) {
                            showUi("指令信息:" + info, 2);
                        }
                        manager.send(currentSender.getCmdInstance(currentTaskBean.getType()));
                        // The count drops on each send, so timeouts, mismatches and NC/NF replies
                        // all use up a retry.
                        currentTaskBean.setRetryCount(currentTaskBean.getRetryCount() - 1);
                        CommonData serialData;
                        try {
                            // Takes the newest reply and waits at most the task's timeout. A null
                            // result is treated like an error: the reply queue is cleared and the
                            // same command is sent again, which has already used up one retry. An
                            // interrupt from cancel or close ends the run.
                            serialData = serialDataQueue.pollLast(currentTaskBean.getTimeout(), TimeUnit.MILLISECONDS);
                            if (serialData == null) {
                                throw new Exception("serialData null");
                            }
                            Logger.d(new String(serialData.getRawData()));
                        } catch (InterruptedException e) {
                            throw e;
                        } catch (Exception e) {
                            e.printStackTrace();
                            //清队列，并进入下次循环
                            serialDataQueue.clear();
                            continue;
                        }
                        Logger.d("serialCmd:" + serialData.getCmd() + ",,,currentCmd:" + currentTaskBean.getCmd());
                        // 分情况对数据进行处理
                        if ("ack".equals(serialData.getCmd()) && "syn".equals(currentTaskBean.getCmd())) {
                            // 握手指令对应返回
                            // 不进行后续处理，直接进行下一个指令
                            showUi("串口通信正常", 1);
                            // An "ack" reply to syn is accepted without the generic checks or
                            // merging, and the sequence moves on.
                            taskQueue.take();
                            serialDataQueue.clear();
                            continue;
                        } else if ("monitor".equals(serialData.getCmd()) && "monitor".equals(currentTaskBean.getCmd()) && currentTaskBean.getRetryCount() == 19) {
                            //实时数据界面需要等待
                            synchronized (ackLock) {
                                // 进入等待
                                passiveShow(2, pos);
                                // wait releases ackLock until "passive_continue" notifies it. A
                                // cancel interrupts the wait and ends the run.
                                ackLock.wait();
                            }
                        }
                        // 表示返回指令与当前指令一致
                        if (serialData.getCmd() != null && serialData.getCmd().equals(currentTaskBean.getCmd())) {
                            //如果指令数据设备未连接 通知用户后重发
                            //如果指令数据设备未完成  通知用户后重发
                            if (serialData.getParams() instanceof String) {
                                // "NC" and "NF" string replies are retried with the same command.
                                // This consumes a retry, so they can end in the retry-exhausted
                                // failure.
                                if ("NC".equals(serialData.getParams())) {
                                    showUi("设备未连接,尝试重新发送指令", 2);
                                    serialDataQueue.clear();
                                    continue;
                                } else if ("NF".equals(serialData.getParams())) {
                                    showUi("设备未完成指令,尝试重新发送指令", 2);
                                    serialDataQueue.clear();
                                    continue;
                                }
                            }
                            //检测点返回判断逻辑
                            if ("cfset".equals(serialData.getCmd())) {
                                try {
                                    // Compares the returned check point list with the sender's
                                    // list. A mismatch, a reply that is not a list
                                    // (ClassCastException), or a null list all report failure and
                                    // end the run.
                                    boolean isEqual = areListsConsistent((ArrayList<String>) serialData.getParams(), currentSender.getCheckPoints());
                                    if (!isEqual) {
                                        showUi("cfset检测点列表存在错误,返回:" + gson.toJson(serialData.getParams()), 1);
                                        passiveShow(1, pos);
                                        if (statusCallback != null) {
                                            statusCallback.end(false, pos);
                                        }
                                        throw new InterruptedException();
                                    } else {
                                        showUi("cfset检测点列表一致:" + gson.toJson(currentSender.getCheckPoints()), 1);
                                    }
                                } catch (InterruptedException e) {
                                    // Rethrown so that the mismatch abort is not caught again and
                                    // reported a second time by the generic catch.
                                    throw e;
                                } catch (Exception e) {
                                    showUi("cfset检测点检测报错,错误信息:" + (e.getMessage() == null ? "null" : e.getMessage()), 1);
                                    passiveShow(1, pos);
                                    if (statusCallback != null) {
                                        statusCallback.end(false, pos);
                                    }
                                    throw new InterruptedException();
                                }

                            }

                            // info指令返回的socket 判断并重发此指令
                            if ("info".equals(serialData.getCmd())) {
                                // An info reply is retried while its Socket value is "connecting"
                                // or its Gsm_Imei is empty, so later steps get an IMEI.
                                if (serialData.getParams() instanceof HashMap) {
                                    HashMap<String, String> infoDatas = (HashMap<String, String>) serialData.getParams();
                                    // 处理Socket的数据
                                    if (infoDatas.containsKey("Socket") && "connecting".equals(infoDatas.get("Socket"))) {
                                        showUi("Socket正在连接中,尝试重新发送指令", 2);
                                        serialDataQueue.clear();
                                        continue;
                                    }
                                    if (TextUtils.isEmpty(infoDatas.get("Gsm_Imei"))) {
                                        showUi("Info指令Gsm_Imei为空，尝试重新发送指令", 2);
                                        serialDataQueue.clear();
                                        continue;
                                    }
                                }


                            }

                            // 有设置指令的，需要判断设置是否成功
                            if ("set".equals(serialData.getCmd()) && "set".equals(currentTaskBean.getType())) {
                                // Shows success only when the returned msisdn equals the sender's
                                // current one, ignoring case. A difference is not reported as a
                                // failure.
                                if (serialData.getParams() instanceof HashMap) {
                                    HashMap<String, String> setResponseParams = (HashMap<String, String>) serialData.getParams();
                                    String currentMsisdn = setResponseParams.get("msisdn");
                                    if (currentMsisdn != null && currentMsisdn.equalsIgnoreCase(currentSender.getCurrentMsisdn())) {
                                        showUi("设置MSISDN成功", 1);
                                    }
                                }

                            }

                            //通知将返回的值展示
                            if (serialData.getParams() instanceof HashMap) {
                                // Merging here makes Gsm_Imei, Gsm_Imsi and the other reply values
                                // available to the network requests below and to the upload.
                                parseDataAndDelieveUiValue((HashMap<String, String>) serialData.getParams(), pos);
                            }

                            // After a set reply, decides whether the Bluetooth code must be
                            // fetched from the server and written.
                            if ("set".equals(serialData.getCmd()) && "set".equals(currentTaskBean.getType())) {

                                // 当前蓝牙码未下发之前，才进行下发
                                // 通过imei进行网络查询蓝牙码
                                // 判断当前是否需要下发蓝牙码逻辑
                                if (isNeedBleDelieve()) {
                                    showUi("当前需要下发蓝牙码,开始获取蓝牙码信息", 2);
                                    // 需要发送直接指令，并且网络获取蓝牙信息
                                    taskQueue.put(new QueuedBean("set", 5, 300, 1000, "setBle"));
                                    HashMap<String, String> maps = new HashMap<>();
                                    // An absent IMEI is sent as an empty string. TASK_ID and
                                    // PAD_ID come straight from params.
                                    maps.put("imei", datasMap.get("Gsm_Imei") == null ? "" : datasMap.get("Gsm_Imei"));
                                    maps.put("taskId", params.get("TASK_ID"));
                                    maps.put("padId", params.get("PAD_ID"));
                                    // The network callbacks run on another thread. Every path
                                    // through them calls notifyAll on netLock. The worker holds
                                    // netLock from the call until it waits, so a quick answer
                                    // cannot notify before the wait begins.
                                    synchronized (netLock) {
                                    netCallback.net("downProperties", maps, pos, new ISerialDexNetListener() {
                                        public void netSuccess(Object bleBean, Integer index) {
                                            showUi("获取服务器蓝牙码信息成功", 1);
                                            // Reads uid, major and minor by property code. Other
                                            // codes are ignored, and a repeated code keeps its
                                            // last value.
                                            MajorMinorPo po = (MajorMinorPo) bleBean;
                                            String uid = null;
                                            String minor = null;
                                            String major = null;
                                            for (MajorMinorValue value : po.getValues()) {
                                                switch (value.getPropertyCode()) {
                                                    case "uid":
                                                        uid = value.getPropertyValue();
                                                        break;
                                                    case "major":
                                                        major = value.getPropertyValue();
                                                        break;
                                                    case "minor":
                                                        minor = value.getPropertyValue();
                                                        break;
                                                }
                                            }
                                            // A missing major is treated as a failed fetch.
                                            // setBleInfos(null) is what the worker checks after it
                                            // wakes.
                                            if (major == null) {
                                                showUi("服务器蓝牙码信息格式错误", 0);
                                                // 未能正常获取蓝牙码设置
                                                passiveShow(1, index);
                                                if (statusCallback != null) {
                                                    statusCallback.end(false, index);
                                                }

                                                // 错误情况，将通过标志置为null
                                                currentSender.setBleInfos(null);

                                            } else {
                                                // 处理相关流程，并且后续指令的处理逻辑
                                                currentSender.setBleInfos(uid, major, minor);
                                            }
                                            // 继续执行获取结果
                                            synchronized (netLock) {
                                                netLock.notifyAll();
                                            }
                                        }

                                        public void netError(Throwable t, Integer index) {
                                            // 异常情况
                                            showUi("获取服务器蓝牙码信息失败", 0);
                                            passiveShow(1, index);
                                            if (statusCallback != null) {
                                                statusCallback.end(false, index);
                                            }
                                            // 重置的null的通过情况
                                            currentSender.setBleInfos(null);
                                            // 继续执行获取结果
                                            synchronized (netLock) {
                                                netLock.notifyAll();
                                            }
                                        }
                                    });
                                    // 必须进行阻塞等待
                                        netLock.wait();
                                    }
                                    // If the Bluetooth code could not be fetched, the run is
                                    // aborted. Both failure paths have already reported the end.
                                    if (currentSender.getBleInfos() == null) {
                                        throw new InterruptedException();
                                    }
                                } else {
                                    showUi("当前不需要下发蓝牙码", 2);
                                }
                            }

                            // info指令的时候，需要进行判断设置Msisdn
                            if ("info".equals(serialData.getCmd())) {
                                // Every accepted info reply triggers a SIM lookup, because the
                                // MSISDN it returns is what the later set step compares against.
                                showUi("开始获取服务器sim卡信息...", 2);
                                // 只要是info指令，都需要进行网络进行设置最新的设置Msisdn
                                HashMap<String, String> maps = new HashMap<>();
                                maps.put("imei", datasMap.get("Gsm_Imei") == null ? "" : datasMap.get("Gsm_Imei"));
                                // TASK_ID is read from datasMap here, which holds the params value
                                // unless a reply has replaced it.
                                maps.put("taskId", datasMap.get("TASK_ID"));
                                maps.put("imsi", datasMap.get("Gsm_Imsi") == null ? "" : datasMap.get("Gsm_Imsi"));
                                synchronized (netLock) {
                                netCallback.net("simcardGetInfo2", maps, pos, new ISerialDexNetListener() {
                                    public void netSuccess(Object o, Integer pos) {
                                        // 下发指令,需要复写Sender
                                        showUi("获取服务器sim卡信息成功", 1);
                                        SimcardInfo info = (SimcardInfo) o;
                                        // Stores the MSISDN and creation time on the sender for
                                        // the commands that follow.
                                        currentSender.setCurrentMsisdn(info.getMsisdn());
                                        // 设置任务创建日期
                                        currentSender.setCreate_time(info.getCreateTime());
                                        showUi("开始下发MSISDN:" + info.getMsisdn(), 1);
                                        synchronized (netLock) {
                                            netLock.notifyAll();
                                        }
                                    }

                                    public void netError(Throwable t, Integer pos) {
                                        // 异常情况
                                        currentSender.setCurrentMsisdn(null);
                                        // 设置任务创建日期
                                        currentSender.setCreate_time(null);
                                        showUi("获取服务器sim卡信息失败", 0);
                                        // 未能正常获取msisdn设置
                                        passiveShow(1, pos);
                                        if (statusCallback != null) {
                                            statusCallback.end(false, pos);
                                        }
                                        synchronized (netLock) {
                                            netLock.notifyAll();
                                        }
                                    }
                                });
                                    // Blocks until either callback notifies. A null MSISDN, from
                                    // the error path or from a server answer with no MSISDN, then
                                    // ends the run.
                                    netLock.wait();
                                }
                                if (currentSender.getCurrentMsisdn() == null) {
                                    // 若当前进行中止，及不需要继续实现后续逻辑
                                    throw new InterruptedException();
                                }

                            }

                            // 校验当前Hashmap的中Imei并进行保存
                            if (datasMap.get("Gsm_Imei") != null) {
                                // Copies the IMEI into MAC and Mcu_Ver into VERSION, so the upload
                                // carries them under those keys too.
                                datasMap.put("MAC", datasMap.get("Gsm_Imei"));
                            }
                            if (datasMap.get("Mcu_Ver") != null) {
                                datasMap.put("VERSION", datasMap.get("Mcu_Ver"));
                            }
                            // 继续进行下一个指令发送
                            taskQueue.take();
                            //清空队列,取消后续不必要操作
                            serialDataQueue.clear();
                        } else {
                            //否则数据错误,指令不匹配,重发
                            //清队列，并进入下次循环
                            serialDataQueue.clear();
                            // A reply for another command leaves the head in place, so it is
                            // resent on the next pass.
                            continue;
                        }
                    }

                    // Reached only after every queued command, including any extra set, has been
                    // accepted.
                    showUi("开始上报服务器", 2);

                    // 上报dtu
                    netCallback.net("dtuResultUp2", datasMap, pos, new ISerialDexNetListener() {
                        public void netSuccess(Object o, Integer pos) {
                            // 请求成功，进行结果判断
                            DtuResult dtuResult = (DtuResult) o;
                            if (dtuResult.getResult()) {
                                showUi("上报成功", 1);
                                if (statusCallback != null) {
                                    statusCallback.end(true, pos);
                                }
                            } else {
                                StringBuilder builder = new StringBuilder();
                                // Joins the names of failed check items, separated by two spaces,
                                // into the failure reason.
                                for (CheckList checkList : dtuResult.getCheckList()) {
                                    if (!checkList.getCheckResult()) {
                                        builder.append(checkList.getName()).append("  ");
                                    }
                                }
                                showUi("上报失败", 1);
                                showUi("失败原因:" + builder.toString(), 1);
                                if (statusCallback != null) {
                                    statusCallback.end(false, pos);
                                }
                            }
                            passiveShow(1, pos);
                        }

                        public void netError(Throwable t, Integer pos) {
                            // 表示上报失败
                            if (t instanceof UnknownHostException) {
                                //网络错误提示
                                showUi("上报失败,网络连接故障", 2);
                            } else {
                                // Any other error shows its message, which may be null.
                                showUi("上报失败 " + t.getMessage(), 2);
                            }
                            if (statusCallback != null) {
                                statusCallback.end(false, pos);
                            }
                            passiveShow(1, pos);
                        }
                    });
                    // Ends the run as soon as the upload has been started, through the same path
                    // as every other exit.
                    throw new InterruptedException();
                } catch (InterruptedException e) {
                    // 结束当前工作线程
                    Thread.currentThread().interrupt();
                    // The interrupt flag was set again just above, so the outer while stops after
                    // this.
                    e.printStackTrace();
                } catch (Throwable throwable) {
                    // Errors such as a bad cast or a missing sender are only logged. The flag is
                    // not set, so the whole sequence starts again.
                    throwable.printStackTrace();
                }
            }
        }
    }

}
