/*
 * A cloneable record of a key, a value, an address list, flags, a code and a path.
 */
package com.baidu.tvshield.x5.network;

import com.baidu.tvshield.x5.device.ShieldHelper;

public class ReportData implements Cloneable {
    public String key = "";
    public String value = "";
    public String[] addresses = null;
    public int flags;
    public int code = 0;
    public String path = null;

    public ReportData() {
    }

    @Override
    protected Object clone() {
        ReportData data = null;
        try {
            // Object.clone makes a shallow copy, so the addresses array is shared with the copy.
            // If cloning fails, null is returned.
            data = (ReportData) super.clone();
        } catch (Throwable e) {
            ShieldHelper.reportError(e);
        }
        return data;
    }

}
