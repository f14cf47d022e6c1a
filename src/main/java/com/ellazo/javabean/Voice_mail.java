/*
 * Holds voicemail settings. These are four boolean switches (notification, caller-id playback, PIN
 * authentication and voicemail itself) plus strings for the message read-out datetime, the prompt
 * language and the PIN.
 */
package com.ellazo.javabean;

public class Voice_mail{
   	private boolean enable_notify;
   	private boolean enable_play_caller_id;
   	/**
   	 * The PIN-authentication flag and voicemail_pin are independent, so turning the flag on does
   	 * not require a PIN to be set. The PIN is kept as a string, so leading zeros are preserved.
   	 */
   	private boolean enable_vm_pin_auth;
   	private boolean enable_voicemail;
   	/**
   	 * The read-out datetime value is stored as given text and is never parsed here.
   	 */
   	private String msg_read_out_datetime;
   	private String prompt_language;
   	private String voicemail_pin;

 	public boolean getEnable_notify(){
		return this.enable_notify;
	}
	public void setEnable_notify(boolean enable_notify){
		this.enable_notify = enable_notify;
	}
 	public boolean getEnable_play_caller_id(){
		return this.enable_play_caller_id;
	}
	public void setEnable_play_caller_id(boolean enable_play_caller_id){
		this.enable_play_caller_id = enable_play_caller_id;
	}
 	public boolean getEnable_vm_pin_auth(){
		return this.enable_vm_pin_auth;
	}
	public void setEnable_vm_pin_auth(boolean enable_vm_pin_auth){
		this.enable_vm_pin_auth = enable_vm_pin_auth;
	}
 	public boolean getEnable_voicemail(){
		return this.enable_voicemail;
	}
	public void setEnable_voicemail(boolean enable_voicemail){
		this.enable_voicemail = enable_voicemail;
	}
 	public String getMsg_read_out_datetime(){
		return this.msg_read_out_datetime;
	}
	public void setMsg_read_out_datetime(String msg_read_out_datetime){
		this.msg_read_out_datetime = msg_read_out_datetime;
	}
 	public String getPrompt_language(){
		return this.prompt_language;
	}
	public void setPrompt_language(String prompt_language){
		this.prompt_language = prompt_language;
	}
 	public String getVoicemail_pin(){
		return this.voicemail_pin;
	}
	public void setVoicemail_pin(String voicemail_pin){
		this.voicemail_pin = voicemail_pin;
	}
}
