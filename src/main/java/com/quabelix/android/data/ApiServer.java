/*
 * Describes one API server the app can talk to as an id, a display label and a base URL, and
 * builds lists of them either from a JSON array or from a fixed built-in set.
 */
package com.quabelix.android.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer
{
    String url;
    
    public String getUrl() {
        
        return url;
    }
    
    public void setUrl(String url) {
        
        this.url = url;
    }
    
    public String getLabel() {
        
        return label;
    }
    
    public void setLabel(String label) {
        
        this.label = label;
    }
    
    public String getId() {
        
        return id;
    }
    
    public void setId(String id) {
        
        this.id = id;
    }
    
    String label;
    String id;
    
    public ApiServer() {
        
    }
    
    public ApiServer(JSONObject apiServer) throws JSONException {
        
        this.url = apiServer.getString("url");
        this.label = apiServer.getString("label");
        // The JSON key "tag" supplies the id; all three keys are required and a missing one throws
        // JSONException.
        this.id = apiServer.getString("tag");
    }
    
    public ApiServer(String id, String label, String url) {
        
        this.id = id;
        this.url = url;
        this.label = label;
    }
    
    /**
     * Keeps array order; one malformed element throws JSONException, and no list is returned.
     */
    public static ArrayList<ApiServer> getListFromJson(JSONArray apiServers) throws JSONException {
        
        ArrayList<ApiServer> list = new ArrayList<ApiServer>();
        for (int i = 0; i < apiServers.length(); i++) {
            list.add(new ApiServer(apiServers.getJSONObject(i)));
        }
        return list;
    }
    
    /**
     * Builds a new list on each call, so callers may change it without affecting later calls; note
     * that the constructor takes the id, then the label, then the URL.
     */
    public static ArrayList<ApiServer> getDefaultServerList(){
        ArrayList<ApiServer> list = new ArrayList<ApiServer>();
        list.add(new ApiServer("CLM", "Northfield Services", "https://crm.northfield.example"));
        list.add(new ApiServer("RGL", "Westbrook Gardens", "https://crm.westbrook.example"));
        list.add(new ApiServer("CSC", "Southgate Builders", "http://crm.southgate.example"));
        list.add(new ApiServer("AAL", "Eastwood Grounds", "http://crm.eastwood.example"));
        list.add(new ApiServer("MGM", "Riverside Ops", "http://crm.riverside.example:2080"));
        list.add(new ApiServer("MGM2", "Riverside Ops2", "http://192.168.10.50"));
        return list;
    }
}
