/*
 * Bean for one presence event of an extension. It has the same extension, id, tenant, event type
 * and time fields as ExtensionCall, with presence_note in place of call_status. Every field is a
 * plain string with a getter and setter.
 */
package com.ellazo.javabean;

/**
 * 电话监控状态<br>
 * presence_note:电话状态
 */
public class ExtensionPrecense {
    private String event_type;
    private String extension;
    private String extension_id;
    /**
     * Free text as received; unlike Agent_status statuses, it is not converted to an enum here.
     */
    private String presence_note;
    private String tenant_id;
    private String time;
    public String getEvent_type() {
        return event_type;
    }
    public String getExtension() {
        return extension;
    }
    public String getExtension_id() {
        return extension_id;
    }
    public String getPresence_note() {
        return presence_note;
    }
    public String getTenant_id() {
        return tenant_id;
    }
    public String getTime() {
        return time;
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
    public void setPresence_note(String presence_note) {
        this.presence_note = presence_note;
    }
    public void setTenant_id(String tenant_id) {
        this.tenant_id = tenant_id;
    }
    public void setTime(String time) {
        this.time = time;
    }
}
