/*
 * Bean for one queue-status message: the sending extension and its id, the tenant, the event type,
 * a time string, and a list of Agent_status entries, each with a plain getter and setter.
 */
package com.ellazo.javabean;

import java.util.List;

/**
 * 信令model:坐席号、状态、时间等基础信息
 */
public class CallQueueStatus {
    /**
     * Distinct from Agent_status.CallQueueStatus, the nested enum each entry converts its own
     * status into; this list stays null until set.
     */
    private List<Agent_status> agent_status;
    private String event_type;
    private String extension;
    private String extension_id;
    private String tenant_id;
    private String time;
    public List<Agent_status> getAgent_status() {
        return agent_status;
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
    public void setAgent_status(List<Agent_status> agent_status) {
        this.agent_status = agent_status;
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
