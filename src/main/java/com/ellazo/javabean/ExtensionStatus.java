/*
 * Holds one status message: an event type string, a tenant id string and a list of Status entries.
 * Each value is read and written through plain getters and setters that apply no checks.
 */
package com.ellazo.javabean;

import java.util.List;

public class ExtensionStatus {
    private String event_type;
    private List<Status> status;
    private String tenant_id;

    public String getEvent_type() {
        return event_type;
    }

    public List<Status> getStatus() {
        return status;
    }

    public String getTenant_id() {
        return tenant_id;
    }

    public void setEvent_type(String event_type) {
        this.event_type = event_type;
    }

    public void setStatus(List<Status> status) {
        this.status = status;
    }

    public void setTenant_id(String tenant_id) {
        this.tenant_id = tenant_id;
    }
}
