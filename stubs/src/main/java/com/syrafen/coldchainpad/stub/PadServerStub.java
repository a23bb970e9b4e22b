package com.syrafen.coldchainpad.stub;

import com.syrafen.coldchainpad.model.po.CheckList;
import com.syrafen.coldchainpad.model.po.DtuResult;
import com.syrafen.coldchainpad.model.po.MajorMinorPo;
import com.syrafen.coldchainpad.model.po.MajorMinorValue;
import com.syrafen.coldchainpad.model.po.SimcardInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the pad's server (not part of this program): answers the delegates' requests from
 * its tables. simcardGetInfo2 looks the MSISDN up by imsi, downProperties gives the Bluetooth code
 * by imei, and dtuResultUp2 keeps the upload and checks its MAC and VERSION.
 */
public class PadServerStub {

    private final Map<String, SimcardInfo> simcards = new HashMap<>();
    private final Map<String, List<MajorMinorValue>> properties = new HashMap<>();
    private final List<HashMap<String, String>> uploads = new ArrayList<>();

    public void addSimcard(String imsi, String msisdn, String createTime) {
        simcards.put(imsi, new SimcardInfo(msisdn, createTime));
    }

    public void addProperties(String imei, String uid, String major, String minor) {
        List<MajorMinorValue> values = new ArrayList<>();
        values.add(new MajorMinorValue("uid", uid));
        values.add(new MajorMinorValue("major", major));
        values.add(new MajorMinorValue("minor", minor));
        properties.put(imei, values);
    }

    /** Answers one request, or throws as a failed request does. */
    public synchronized Object call(String api, HashMap<String, String> params) throws Exception {
        switch (api) {
            case "simcardGetInfo2":
                SimcardInfo info = simcards.get(params.get("imsi"));
                if (info == null) {
                    throw new Exception("no sim card with imsi " + params.get("imsi"));
                }
                return info;
            case "downProperties":
                return new MajorMinorPo(properties.getOrDefault(params.get("imei"), new ArrayList<>()));
            case "dtuResultUp2":
                uploads.add(new HashMap<>(params));
                List<CheckList> checks = new ArrayList<>();
                boolean passed = true;
                for (String name : new String[]{"MAC", "VERSION"}) {
                    boolean present = params.get(name) != null && !params.get(name).isEmpty();
                    checks.add(new CheckList(name, present));
                    passed &= present;
                }
                return new DtuResult(passed, checks);
            default:
                throw new Exception("unknown api " + api);
        }
    }

    public synchronized List<HashMap<String, String>> getUploads() {
        return new ArrayList<>(uploads);
    }
}
