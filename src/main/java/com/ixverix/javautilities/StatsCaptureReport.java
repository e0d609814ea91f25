/*
 * Carries one stats report across an Android Parcel: a map of named values plus a PTP flag, a
 * drift and a transit time. writeToParcel writes the flag byte, the two longs, an entry count, and
 * then a key string and a value string for each entry, sending maps and collections as JSON text
 * and numbers as decimal text. The Parcel constructor reads the same order back. It rebuilds only
 * a Node entry (a JSON object with a label and a list of reports) and the CPU usage and local time
 * entries, and reads past any other pair. Before writing, a Nodes list is replaced by its first
 * element under the Node key, which is the form the reader rebuilds.
 */
package com.ixverix.javautilities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatsCaptureReport implements Parcelable {

    private static final String TAG = "SQ-StatCapReport";

    /**
     * Keys used inside a Node object and in each of its reports.
     */
    public static final String LABEL_KEY = "Label";
    public static final String TYPE_KEY = "Type";
    public static final String VALUE_KEY = "Value";

    public static final String CPU_USAGE_KEY = "CPUUsage";
    
    public static final String NODES_KEY = "Nodes";
    public static final String NODE_KEY = "Node";

    public static final String TIMESTAMPS_KEY = "Timestamps";

    public static final String INDEX_KEY = "Index";
    public static final String LOCAL_TIME_SECONDS_KEY = "LocalTimeSeconds";
    public static final String LOCAL_TIME_MICROSECONDS_KEY = "LocalTimeMicroseconds";
    public static final String LOCAL_TIMESTAMP_KEY = "LocalTimestamp";

    public static final String REPORTS_KEY = "Reports";
    public static final String SNAPSHOTS_KEY = "Snapshots";

    /**
     * The caller's map, held as is and returned by getReport; its values are numbers, or maps and
     * lists for nodes.
     */
    private HashMap<String, Object> report;
    private boolean hasPTP;
    private long ptpDrift;
    private long ptpTransitTime;

    public StatsCaptureReport(Parcel in) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        // A null parcel gives an empty report with PTP off and zero drift and transit time.
        if (in == null) {
            configure(map, false, 0, 0);
            return;
        }

        boolean hasPTP = false;
        long ptpDrift = 0;
        long ptpTransitTime = 0;
        int mapEntries = 0;
        int i = 0;

        try {
            // The read order must match writeToParcel: flag byte, drift, transit time, count, and
            // then that many key and value string pairs.
            hasPTP = ((in.readByte() == 0)? false : true);
            ptpDrift = in.readLong();
            ptpTransitTime = in.readLong();

            mapEntries = in.readInt();
            for (i = 0; i != mapEntries; i++) {
                String header = in.readString();
                String data = in.readString();
                
                // Pairs with missing or empty text are skipped. writeToParcel writes empty strings
                // for null keys and for values it cannot send, so those entries drop out here.
                if ((header == null) || (data == null)) {
                    continue;
                }
                else if ((header.isEmpty()) || (data.isEmpty())) {
                    continue;
                }

                Number number = null;
                JSONObject object = null;

                // A malformed JSON string throws JSONException, which ends the loop at the catch.
                if (header.equals(NODE_KEY)) {
                    object = new JSONObject(data);
                }
                else {
                    // Each line sets number only if no earlier line did. CPU usage becomes a
                    // Double and the three local time keys become Longs; any other header leaves
                    // number null, so its pair is dropped. A non-numeric string throws
                    // NumberFormatException.
                    number = (header.equals(CPU_USAGE_KEY))? Double.parseDouble(data) : number;
                    number = ((number == null) && (header.equals(LOCAL_TIMESTAMP_KEY)))? Long.parseLong(data) : number;
                    number = ((number == null) && (header.equals(LOCAL_TIME_SECONDS_KEY)))? Long.parseLong(data) : number;
                    number = ((number == null) && (header.equals(LOCAL_TIME_MICROSECONDS_KEY)))? Long.parseLong(data) : number;
                }
                
                
                if ((number != null) || (object != null)) {
                    if (object != null) {
                        HashMap<String, Object> objectMap = new HashMap<String, Object>();
                        ArrayList<HashMap<String, Object>> reportList = new ArrayList<HashMap<String, Object>>();
                        // getJSONArray throws when Reports is missing, so a node without it ends
                        // reading at the catch.
                        JSONArray objectArray = object.getJSONArray(REPORTS_KEY);

                        objectMap.put(LABEL_KEY, object.getString(LABEL_KEY));

                        if (objectArray != null) {
                            for (int j = 0; j != objectArray.length(); j++) {
                                JSONObject subObject = objectArray.getJSONObject(j);

                                if (subObject != null) {
                                    HashMap<String, Object> entryMap = new HashMap<String, Object>();
                                    entryMap.put(TYPE_KEY, subObject.getString(TYPE_KEY));
                                    entryMap.put(LABEL_KEY, subObject.getString(LABEL_KEY));
                                    // Each report is rebuilt as a map of Type, Label and a double
                                    // Value, so a JSON Value of 3 is stored as 3.0.
                                    entryMap.put(VALUE_KEY, subObject.getDouble(VALUE_KEY));

                                    reportList.add(entryMap);
                                }
                            }
                        }

                        objectMap.put(REPORTS_KEY, reportList);
                        // The node is stored under its header as a map holding Label and Reports,
                        // the list of report maps.
                        map.put(header, objectMap);
                    }
                    else {
                        map.put(header, number);
                    }
                }
            }
        }
        catch (Exception exception) {
            // Entries read before the failure are kept, and the pairs after it are read past, so
            // the rest of the parcel stays in step.
            exception.printStackTrace();
            for (i++; i < mapEntries; i++) {
                in.readString();
                in.readString();
            }
        }

        configure(map, hasPTP, ptpDrift, ptpTransitTime);
    }
    
    /**
     * Keeps the given map itself rather than a copy.
     */
    public StatsCaptureReport(HashMap<String, Object> map, boolean hasPTP, long ptpDrift, long ptpTransitTime) {
        configure(map, hasPTP, ptpDrift, ptpTransitTime);
    }

    private void configure(HashMap<String, Object> map, boolean hasPTP, long ptpDrift, long ptpTransitTime) {
        this.report = map;
        this.hasPTP = hasPTP;
        this.ptpDrift = ptpDrift;
        this.ptpTransitTime = ptpTransitTime;
    }

    public HashMap<String, Object> getReport() {
        return report;
    }

    public boolean getHasPTP() {
        return hasPTP;
    }

    public long getPTPDrift() {
        return ptpDrift;
    }

    public long getPTPTransitTime() {
        return ptpTransitTime;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public String toString() {
        String output = "";

        output += "hasPTP=" + ((hasPTP)? "1" : "0") + "\n";
        output += "ptpDrift=" + ptpDrift + "\n";
        output += "ptpTransitTime=" + ptpTransitTime + "\n";

        if (report != null) {
            // JSONObject.wrap turns the map, and any maps and lists nested in it, into JSON.
            output += JSONObject.wrap(report).toString() + "\n";
        }

        return output;
    }

    public static final Parcelable.Creator<StatsCaptureReport> CREATOR = new Parcelable.Creator<StatsCaptureReport>() {  
         public StatsCaptureReport createFromParcel(Parcel in) {  
             return new StatsCaptureReport(in);   
         }   

         public StatsCaptureReport[] newArray(int size) {  
             return new StatsCaptureReport[size];  
         }   
     };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The flag goes as a single byte, 1 or 0; the reader treats any nonzero byte as true.
        out.writeByte((byte) ((hasPTP)? 1 : 0));
        out.writeLong(ptpDrift);
        out.writeLong(ptpTransitTime);

        HashMap<String, Object> map = null;
        try {
            // This is a shallow clone, so removing Nodes and adding Node below leaves the caller's
            // report unchanged, while the values themselves stay shared.
            HashMap<String, Object> clonedMap = (report != null)? (HashMap<String, Object>) report.clone() : null;

            if (clonedMap != null) {
                if (clonedMap.containsKey(NODES_KEY)) {
                    Object nodeObject = clonedMap.get(NODES_KEY);
                    
                    if (nodeObject != null) {
                        // A Nodes value that is not a List throws ClassCastException; the catch
                        // then leaves map null, and a count of 0 is written.
                        List<Object> arrayList = (List<Object>) nodeObject;
                        if ((arrayList != null) && (!arrayList.isEmpty())) {
                            Object entry = arrayList.get(0);
                            clonedMap.remove(NODES_KEY);
                            // Only the first node is written, under Node, the key the reader
                            // parses as JSON.
                            clonedMap.put(NODE_KEY, entry);
                        }
                    }
                }
            }

            map = clonedMap;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }

        if (map == null) {
            out.writeInt(0);
            return;
        }
        
        Set<Map.Entry<String, Object>> entries = map.entrySet();
        if (entries == null) {
            out.writeInt(0);
            return;
        }
        
        Iterator<Map.Entry<String, Object>> entryIterator = entries.iterator();
        if (entryIterator == null) {
            out.writeInt(0);
            return;
        }

        // The count covers every entry, so each entry below must write exactly two strings, empty
        // ones included, or the reader would fall out of step.
        out.writeInt(entries.size());
        while (entryIterator.hasNext()) {
            Map.Entry<String, Object> entry = entryIterator.next();

            if (entry == null) {
                out.writeString("");
                out.writeString("");
                continue;
            }

            String header = entry.getKey();
            Object data = entry.getValue();
            
            if (header == null) {
                out.writeString("");
            }
            else {
                out.writeString(header);
            }

            if (data == null) {
                out.writeString("");
            }
            else if ((data instanceof Collection) || (data instanceof Map)) {
                // Maps and collections are sent as JSON text; a Map wraps to a JSON object, which
                // is what the reader expects for Node.
                out.writeString(JSONObject.wrap(data).toString());
            }
            else if (data instanceof Number) {
                out.writeString(data.toString());
            }
            else {
                // Any other value type is written as an empty string, which the reader skips.
                out.writeString("");
            }
        }
    }
    
}
