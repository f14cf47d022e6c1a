/*
 * Aggregates one configuration record. It holds identity strings (id, extension number and two
 * passwords), Profile, Options, Office_hours, Forward_rules and Voice_mail objects, and lists of
 * Belong_groups and Blfs. Nested objects and lists are stored by reference, so changing a returned
 * Profile or list also changes this record.
 */
package com.ellazo.javabean;

import java.util.List;

public class UserPBXConfig{
   	private List<Belong_groups> belong_groups;
   	private List<Blfs> blfs;
   	private String extension_number;
   	/**
   	 * Forward_rules and Office_hours are separate objects, and no link between them is checked
   	 * here. A record can therefore carry forwarding rules without any office hours, or office
   	 * hours without forwarding rules.
   	 */
   	private Forward_rules forward_rules;
   	private String id;
   	private Office_hours office_hours;
   	private Options options;
   	/**
   	 * Both passwords are held as plain String values and returned exactly as set, with no hashing
   	 * or masking in this class.
   	 */
   	private String password;
   	private Profile profile;
   	private Voice_mail voice_mail;
   	private String web_access_password;

 	public List<Belong_groups> getBelong_groups(){
		return this.belong_groups;
	}
	public void setBelong_groups(List<Belong_groups> belong_groups){
		this.belong_groups = belong_groups;
	}
 	public List<Blfs> getBlfs(){
		return this.blfs;
	}
	public void setBlfs(List<Blfs> blfs){
		this.blfs = blfs;
	}
 	public String getExtension_number(){
		return this.extension_number;
	}
	public void setExtension_number(String extension_number){
		this.extension_number = extension_number;
	}
 	public Forward_rules getForward_rules(){
		return this.forward_rules;
	}
	public void setForward_rules(Forward_rules forward_rules){
		this.forward_rules = forward_rules;
	}
 	public String getId(){
		return this.id;
	}
	public void setId(String id){
		this.id = id;
	}
 	public Office_hours getOffice_hours(){
		return this.office_hours;
	}
	public void setOffice_hours(Office_hours office_hours){
		this.office_hours = office_hours;
	}
 	public Options getOptions(){
		return this.options;
	}
	public void setOptions(Options options){
		this.options = options;
	}
 	public String getPassword(){
		return this.password;
	}
	public void setPassword(String password){
		this.password = password;
	}
 	public Profile getProfile(){
		return this.profile;
	}
	public void setProfile(Profile profile){
		this.profile = profile;
	}
 	public Voice_mail getVoice_mail(){
		return this.voice_mail;
	}
	public void setVoice_mail(Voice_mail voice_mail){
		this.voice_mail = voice_mail;
	}
 	public String getWeb_access_password(){
		return this.web_access_password;
	}
	public void setWeb_access_password(String web_access_password){
		this.web_access_password = web_access_password;
	}
}
