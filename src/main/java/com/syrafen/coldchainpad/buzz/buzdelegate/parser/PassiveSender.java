/*
 * Builds outgoing command frames for the serial protocol and hands the latest one to the stream
 * through parse(). Each command method wraps a command name, the current msgId and any params
 * taken from the fields into a CommonData frame. It stores the bytes in datas and then increments
 * msgId, so ids rise by one per command until resetMsgId sets them back to 0. uartData,
 * checkPoints, the MSISDN, the creation time and the Bluetooth info are set beforehand through the
 * init and setter methods, and are read when the matching command is built. getCmdInstance and
 * getCmdInfo pick a command, or a text form of its params, by name.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import android.util.Log;

import com.bugull.okstream.iocore.ISendable;
import com.google.gson.Gson;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 和单片机通信协议编码器
 */
public class PassiveSender implements ISendable {

    private Gson                   gson              = new Gson();
    /**
     * Holds the id for the next frame; each command method uses it and then adds one.
     */
    private int                    msgId             = 0;
    private final ArrayList<String>    checkPoints     = new ArrayList<>(); //检测点
    private final HashMap<String, String> uartData        = new HashMap<>(); //串口参数
    private final ArrayList<String>    querydata     = new ArrayList<>(); //query指令参数
    /**
     * Holds the last frame built; parse() returns it, and it stays null until a command method
     * runs.
     */
    private byte[]                 datas;
    private String                 currentMsisdn     = null;
    private String                 create_time=null;

    private String[] bleInfos=null; // 蓝牙码信息

    /**
     * 重置消息ID
     */
    public void resetMsgId()
    {
        msgId = 0;
    }

    /**
     * 连接指令，同时清空MSISDN、创建时间和蓝牙信息
     */
    public PassiveSender sendConnectCmd()
    {
        Log.d("xxxx","in connected cmd");
        // With Gson's default settings a null params field is left out of the JSON, so this
        // payload carries only cmd and msgId.
        datas = new CommonData<>("syn", msgId, null).combineToBytes(gson);
        Log.d("xxxx",new String(datas));
        currentMsisdn = null;
        create_time=null;
        bleInfos=null;
        // The id goes up after the frame is built, so the first syn after resetMsgId carries msgId
        // 0 and the next command carries 1.
        msgId++;
        return this;
    }

    /**
     * 串口参数指令
     */
    public PassiveSender sendUart()
    {
        Log.d("xxxx","in uart cmd");
        datas = new CommonData<>("uart", msgId, uartData).combineToBytes(gson);
        Log.d("xxxx",new String(datas));
        msgId++;
        return this;
    }

    /**
     * cfset下发检测点参数
     */
    public PassiveSender cfSet()
    {
        Log.d("xxxx","in cfset cmd");
        datas = new CommonData<>("cfset", msgId, checkPoints).combineToBytes(gson);
        Log.d("xxxx",new String(datas));
        msgId++;
        return this;
    }

    /**
     * monitor指令
     */
    public PassiveSender monitor()
    {
        Log.d("xxxx","in monitor cmd");
        datas = new CommonData<>("monitor", msgId, null).combineToBytes(gson);
        Log.d("xxxx",new String(datas));
        msgId++;
        return this;
    }


    /**
     * info指令
     */
    public PassiveSender sendGetInfoCmd()
    {
        Log.d("xxxx","in getinfo cmd");
        datas = new CommonData<>("info", msgId, null).combineToBytes(gson);
        msgId++;
        return this;
    }


    /**
     * query查询指令
     */
    public PassiveSender sendQueryCmd()
    {
        Log.d("xxxx","in query cmd");
        datas = new CommonData<>("query", msgId, querydata).combineToBytes(gson);
        msgId++;
        return this;
    }


    public String[] getBleInfos(){
        return bleInfos;
    }


    /**
     * 设置蓝牙信息
     */
    public void setBleInfos(String uid,String major,String minor){
        bleInfos=new String[3];
        bleInfos[0]=uid;
        bleInfos[1]=major;
        bleInfos[2]=minor;
    }


    /**
     * 设置蓝牙信息
     */
    public void setBleInfos(String[] bleInfos){
        this.bleInfos=bleInfos;
    }



    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }


    /**
     * 获取当前MSISDN
     */
    public String getCurrentMsisdn()
    {
        return currentMsisdn;
    }

    /**
     * 设置当前MSISDN
     */
    public void setCurrentMsisdn(String currentMsisdn)
    {
        this.currentMsisdn = currentMsisdn;
    }

    /**
     * set指令，下发MSISDN和创建时间
     */
    public PassiveSender sendSetMsisdnCmd()
    {
        Log.d("xxxx","in set cmd:"+currentMsisdn);
        HashMap<String, String> sets = new HashMap<>();
        sets.put("msisdn", currentMsisdn);
        sets.put("CREAT_TIME", create_time);
        datas = new CommonData<>("set", msgId, sets).combineToBytes(gson);
        msgId++;

        return this;
    }


    public PassiveSender sendSetBleCmd(){
        Log.d("xxxx","in set ble cmd:");
        HashMap<String, String> sets = new HashMap<>();
        // With no Bluetooth info, or fewer than three entries, the frame still goes out as a "set"
        // command with an empty params object {}.
        if(bleInfos!=null&&bleInfos.length>=3){
            sets.put("UID", bleInfos[0]);
            sets.put("MAJOR", bleInfos[1]);
            sets.put("MINOR", bleInfos[2]);
        }

        datas = new CommonData<>("set", msgId, sets).combineToBytes(gson);
        msgId++;
        return this;
    }

    /**
     * 无参数的set指令
     */
    public PassiveSender sendSetCmd()
    {
        datas = new CommonData<>("set", msgId, null).combineToBytes(gson);
        msgId++;

        return this;
    }

    /**
     * cfget查看设备检测点
     */
    public PassiveSender cfGet()
    {
        datas = new CommonData<>("cfget", msgId, null).combineToBytes(gson);
        msgId++;

        return this;
    }


    /**
     * 初始化串口参数
     */
    public void initUartData(HashMap<String, String> uartData)
    {
        // Copies the entries into the final map instead of keeping the caller's map, so later
        // changes to the argument do not reach the next uart frame.
        this.uartData.clear();
        this.uartData.putAll(uartData);
    }


    /**
     * 初始化检测点参数
     */
    public void initCheckPointData(ArrayList<String> checkPoints) {
        this.checkPoints.clear();
        this.checkPoints.addAll(checkPoints);
    }

    /**
     * 获取检测点参数
     */
    public ArrayList<String>    getCheckPoints(){
        // Returns the live list, not a copy, so changes made through it show up in the next cfset
        // frame.
        return this.checkPoints;
    }

    /**
     * 获取串口参数
     */
    public HashMap<String, String> getUartData(){
        return this.uartData;
    }


    /**
     * 根据cmd 获取相对应的指令实例
     */
    public PassiveSender getCmdInstance(String cmd){

        // "set" builds the MSISDN frame, not the parameterless sendSetCmd, and "setBle" builds the
        // Bluetooth set frame. Any other name, such as "cfget", leaves datas as it was, so parse()
        // keeps returning the previous frame.
        switch (cmd){
            case "syn":sendConnectCmd();break;
            case "cfset":cfSet();break;
            case "uart": sendUart();break;
            case "monitor":monitor();break;
            case "info":sendGetInfoCmd();break;
            case "set":sendSetMsisdnCmd();break;
            case "query":sendQueryCmd();break;
            case "setBle":sendSetBleCmd();break;
            default:break;
        }

        return this;
    }

    /**
     * 获取操作指令对应的参数
     */
    public String getCmdInfo(String cmd){
        switch (cmd){
            case "syn":return null;
            case "cfset":return gson.toJson(checkPoints);
            case "uart": return gson.toJson(uartData);
            case "monitor":return null;
            case "info":return null;
            // String concatenation writes a missing MSISDN or creation time as the text "null".
            case  "set":return "msisdn:"+currentMsisdn+"\n"+"create_time:"+create_time;
            case "query":return null;
            case "setBle":return (bleInfos!=null && bleInfos.length>=3)? "蓝牙码信息:\n"
                    +" UID:"+bleInfos[0]+"\n"
                    +" Major:"+bleInfos[1]+"\n"
                    +"Minor:"+bleInfos[2]:"无蓝牙码信息";
            default:break;
        }
        return  null;
    }


    @Override
    public byte[] parse() {
        // Returns the same array on each call until another command method replaces it.
        return datas;
    }
}
