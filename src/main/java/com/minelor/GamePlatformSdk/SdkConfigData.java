/*
 * Stores SDK settings as string pairs and converts a value to a number or boolean each time it is
 * read. All the typed getters go through one lookup in GetString.
 */
package com.minelor.GamePlatformSdk;

import java.util.HashMap;
import java.util.Map;

public class SdkConfigData {
    private Map<String, String> _configDic;

    public SdkConfigData() {
        _configDic = new HashMap<String, String>();
    }

    /**
     * Copies the entries one by one, so later changes to the given map don't reach this object. A
     * null map leaves it empty.
     */
    public SdkConfigData(Map<String, String> configDic) {
        this();
        if (configDic != null) {
            for (String key : configDic.keySet()) {
                Put(key, configDic.get(key));
            }
        }
    }

    public boolean Contains(String key) {
        return _configDic.containsKey(key);
    }

    public void Put(String key, String value) {
        _configDic.put(key, value);
    }

    /**
     * A key mapped to null and an absent key both give null.
     */
    public String GetString(String key) {
        if (_configDic.containsKey(key)) {
            return _configDic.get(key);
        }
        return null;
    }

    public Integer GetInt(String key) {
        String value = GetString(key);
        if (value == null) {
            return null;
        }
        // Parse errors are not caught. "12" gives 12, but "1.5" or "abc" throws
        // NumberFormatException to the caller. GetFloat, GetDouble, GetLong, GetShort and GetByte
        // behave the same way.
        return Integer.parseInt(value);
    }

    public Float GetFloat(String key) {
        String value = GetString(key);
        if (value == null) {
            return null;
        }
        return Float.parseFloat(value);
    }

    public Double GetDouble(String key) {
        String value = GetString(key);
        if (value == null) {
            return null;
        }
        return Double.parseDouble(value);
    }

    public Long GetLong(String key) {
        String value = GetString(key);
        if (value == null) {
            return null;
        }
        return Long.parseLong(value);
    }

    public Boolean GetBoolean(String key) {
        String value = GetString(key);
        if (value == null) {
            return null;
        }
        // Never throws. Only "true" in any letter case gives true; every other text gives false.
        return Boolean.parseBoolean(value);
    }

    public Short GetShort(String key) {
        String value = GetString(key);
        if (value == null) {
            return null;
        }
        return Short.parseShort(value);
    }

    public Byte GetByte(String key) {
        String value = GetString(key);
        if (value == null) {
            return null;
        }
        return Byte.parseByte(value);
    }

    /**
     * The capitalised name means this does not override Object.toString. It writes one key=value
     * line per entry, in the HashMap's unspecified order.
     */
    public String ToString() {
        StringBuilder sb = new StringBuilder();
        for (String key : _configDic.keySet()) {
            sb.append(key);
            sb.append("=");
            sb.append(_configDic.get(key));
            sb.append("\n");
        }
        return sb.toString();
    }
}
