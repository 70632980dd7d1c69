package com.quabelix.android.data;

import com.quabelix.android.services.ServerTalk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One service code of a getservicecodes reply. The reply holds them at stream.response.service_codes
 * as objects such as {"code": "A100"}.
 */
public class ServiceCode {
    private final String mCode;

    public ServiceCode(JSONObject jo) throws JSONException {
        mCode = jo.getString("code");
    }

    /**
     * Keeps array order; the first malformed entry aborts the whole list.
     */
    public static List<ServiceCode> getJsonArray(JSONArray array) throws JSONException {
        final int length = array.length();
        List<ServiceCode> list = new ArrayList<ServiceCode>(length);
        for (int i = 0; i < length; i++) {
            list.add(new ServiceCode(array.getJSONObject(i)));
        }
        return list;
    }

    /**
     * The code texts of a whole reply, in server order. Throws JSONException when the reply has no
     * stream or lacks response.service_codes.
     */
    public static ArrayList<String> getServiceCodes(ServerTalk.ResponseContent content) throws JSONException {
        JSONObject json = content.getJSON();
        if (json == null) {
            throw new JSONException("No stream in the service codes reply");
        }
        List<ServiceCode> codes = getJsonArray(json.getJSONObject("response").getJSONArray("service_codes"));
        ArrayList<String> result = new ArrayList<String>(codes.size());
        for (ServiceCode code : codes) {
            result.add(code.getCode());
        }
        return result;
    }

    public String getCode() {
        return mCode;
    }
}
