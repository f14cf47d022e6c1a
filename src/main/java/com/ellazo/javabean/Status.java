/*
 * Describes one presence entry: an extension string and id, a call status string, online and
 * push_online flags, a presence note and a time string. ExtensionStatus holds a list of these.
 */
package com.ellazo.javabean;

public class Status{
   	private String call_status;
   	private String extension;
   	private String extension_id;
   	/**
   	 * Both online flags are primitive booleans that default to false, so an entry built without
   	 * setting them reads as not online.
   	 */
   	private boolean online;
    private String presence_note;
   	private boolean push_online;
   	/**
   	 * Time is kept as a string, so no parsing happens here.
   	 */
   	private String time;

 	public String getCall_status(){
		return this.call_status;
	}
	public void setCall_status(String call_status){
		this.call_status = call_status;
	}
 	public String getExtension(){
		return this.extension;
	}
	public void setExtension(String extension){
		this.extension = extension;
	}
 	public String getExtension_id(){
		return this.extension_id;
	}
	public void setExtension_id(String extension_id){
		this.extension_id = extension_id;
	}
 	public boolean getOnline(){
		return this.online;
	}
	public void setOnline(boolean online){
		this.online = online;
	}
 	public String getPresence_note(){
		return this.presence_note;
	}
	public void setPresence_note(String presence_note){
		this.presence_note = presence_note;
	}
 	public boolean getPush_online(){
		return this.push_online;
	}
	public void setPush_online(boolean push_online){
		this.push_online = push_online;
	}
 	public String getTime(){
		return this.time;
	}
	public void setTime(String time){
		this.time = time;
	}
}
