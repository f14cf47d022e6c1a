/*
 * Carries seven boolean enable flags and three strings: custom options and two caller ids. Each
 * value is exposed through a getter and setter that copy it in or out unchanged.
 */
package com.ellazo.javabean;

public class Options{
   	/**
   	 * Custom options are one opaque string that this class does not split or parse.
   	 */
   	private String custom_options;
   	/**
   	 * The emergency caller id is a separate field from outbound_caller_id, and neither falls back
   	 * to the other here, so leaving it null keeps it null.
   	 */
   	private String emergency_call_outbound_caller_id;
   	/**
   	 * The flags are primitive booleans, so an Options object that was never populated reports
   	 * every feature as false. There is no null state to tell an unset flag from a disabled one.
   	 */
   	private boolean enable_audio_record_calls;
   	private boolean enable_call_cross_group;
   	private boolean enable_extension;
   	private boolean enable_external_call;
   	private boolean enable_intercom;
   	private boolean enable_management_console_access;
   	private boolean enable_video_record_calls;
    private String outbound_caller_id;

 	public String getCustom_options(){
		return this.custom_options;
	}
	public void setCustom_options(String custom_options){
		this.custom_options = custom_options;
	}
 	public String getEmergency_call_outbound_caller_id(){
		return this.emergency_call_outbound_caller_id;
	}
	public void setEmergency_call_outbound_caller_id(String emergency_call_outbound_caller_id){
		this.emergency_call_outbound_caller_id = emergency_call_outbound_caller_id;
	}
 	/**
 	 * Boolean getters use the get prefix rather than is. JavaBeans introspection accepts get for a
 	 * primitive boolean, so the property name is still enable_audio_record_calls.
 	 */
 	public boolean getEnable_audio_record_calls(){
		return this.enable_audio_record_calls;
	}
	public void setEnable_audio_record_calls(boolean enable_audio_record_calls){
		this.enable_audio_record_calls = enable_audio_record_calls;
	}
 	public boolean getEnable_call_cross_group(){
		return this.enable_call_cross_group;
	}
	public void setEnable_call_cross_group(boolean enable_call_cross_group){
		this.enable_call_cross_group = enable_call_cross_group;
	}
 	public boolean getEnable_extension(){
		return this.enable_extension;
	}
	public void setEnable_extension(boolean enable_extension){
		this.enable_extension = enable_extension;
	}
 	public boolean getEnable_external_call(){
		return this.enable_external_call;
	}
	public void setEnable_external_call(boolean enable_external_call){
		this.enable_external_call = enable_external_call;
	}
 	public boolean getEnable_intercom(){
		return this.enable_intercom;
	}
	public void setEnable_intercom(boolean enable_intercom){
		this.enable_intercom = enable_intercom;
	}
 	public boolean getEnable_management_console_access(){
		return this.enable_management_console_access;
	}
	public void setEnable_management_console_access(boolean enable_management_console_access){
		this.enable_management_console_access = enable_management_console_access;
	}
 	public boolean getEnable_video_record_calls(){
		return this.enable_video_record_calls;
	}
	public void setEnable_video_record_calls(boolean enable_video_record_calls){
		this.enable_video_record_calls = enable_video_record_calls;
	}
 	public String getOutbound_caller_id(){
		return this.outbound_caller_id;
	}
	public void setOutbound_caller_id(String outbound_caller_id){
		this.outbound_caller_id = outbound_caller_id;
	}
}
