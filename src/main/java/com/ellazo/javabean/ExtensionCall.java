/*
 * Bean for one call-status event of a monitored extension. It carries the extension, its id, the
 * tenant, the event type, a time string and the call status, each through a plain getter and
 * setter with no checks.
 */
package com.ellazo.javabean;

/**
 * 电话监控电话状态 信令model
 */
public class ExtensionCall {
    /**
     * 电话状态
     */
    private String call_status;
    private String event_type;
    private String extension;
    private String extension_id;
    private String tenant_id;
    /**
     * The time is kept as the raw string received; nothing here parses or orders it.
     */
    private String time;
    public String getCall_status() {
        return call_status;
    }
    public String getEvent_type() {
        return event_type;
    }
    public String getExtension() {
        return extension;
    }
    public String getExtension_id() {
        return extension_id;
    }
    public String getTenant_id() {
        return tenant_id;
    }
    public String getTime() {
        return time;
    }
    public void setCall_status(String call_status) {
        this.call_status = call_status;
    }
    public void setEvent_type(String event_type) {
        this.event_type = event_type;
    }
    public void setExtension(String extension) {
        this.extension = extension;
    }
    public void setExtension_id(String extension_id) {
        this.extension_id = extension_id;
    }
    public void setTenant_id(String tenant_id) {
        this.tenant_id = tenant_id;
    }
    public void setTime(String time) {
        this.time = time;
    }
}
