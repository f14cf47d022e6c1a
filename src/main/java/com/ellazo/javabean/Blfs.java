/*
 * Holds five strings per entry: an extension number, a first and a last name, and a key with its
 * value. Each is exposed by a plain getter and setter with no checks or defaults, so every field
 * starts null.
 */
package com.ellazo.javabean;

/**
 * 电话监控的 灯信息
 */
public class Blfs {
    private String blffirstname;
    private String blflastname;
    private String extension_number;
    /**
     * Key and value are stored as given; nothing here ties the key to a fixed set.
     */
    private String key;
    private String value;
    public String getBlffirstname() {
        return blffirstname;
    }
    public String getBlflastname() {
        return blflastname;
    }
    public String getExtension_number() {
        return extension_number;
    }
    public String getKey() {
        return key;
    }
    public String getValue() {
        return value;
    }
    public void setBlffirstname(String blffirstname) {
        this.blffirstname = blffirstname;
    }
    public void setBlflastname(String blflastname) {
        this.blflastname = blflastname;
    }
    public void setExtension_number(String extension_number) {
        this.extension_number = extension_number;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public void setValue(String value) {
        this.value = value;
    }
}
