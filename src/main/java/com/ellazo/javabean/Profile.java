/*
 * Holds contact and personal details as fourteen independent strings. These are first and last
 * name, gender, three phone numbers, email, a description, company name and website, and four
 * social-network fields.
 */
package com.ellazo.javabean;

public class Profile{
   	/**
   	 * Every field starts as null and is stored exactly as passed. Empty strings, spaces and
   	 * malformed email, phone or website values are all kept, because no trimming or validation
   	 * happens here.
   	 */
   	private String company_name;
   	private String company_website;
   	private String description;
   	private String email;
   	private String facebook;
   	/**
   	 * First and last name are kept apart and never combined in this class. Code that needs a
   	 * display name must join them itself and handle either one being null.
   	 */
   	private String first_name;
   	/**
   	 * Gender is free text rather than an enum, so setGender accepts any spelling or casing.
   	 */
   	private String gender;
   	private String home_phone;
   	private String instagram;
   	private String last_name;
   	private String linkedin;
   	private String mobile_phone;
   	private String twitter;
   	private String work_phone;

 	public String getCompany_name(){
		return this.company_name;
	}
	public void setCompany_name(String company_name){
		this.company_name = company_name;
	}
 	public String getCompany_website(){
		return this.company_website;
	}
	public void setCompany_website(String company_website){
		this.company_website = company_website;
	}
 	public String getDescription(){
		return this.description;
	}
	public void setDescription(String description){
		this.description = description;
	}
 	public String getEmail(){
		return this.email;
	}
	public void setEmail(String email){
		this.email = email;
	}
 	public String getFacebook(){
		return this.facebook;
	}
	public void setFacebook(String facebook){
		this.facebook = facebook;
	}
 	public String getFirst_name(){
		return this.first_name;
	}
	public void setFirst_name(String first_name){
		this.first_name = first_name;
	}
 	public String getGender(){
		return this.gender;
	}
	public void setGender(String gender){
		this.gender = gender;
	}
 	public String getHome_phone(){
		return this.home_phone;
	}
	public void setHome_phone(String home_phone){
		this.home_phone = home_phone;
	}
 	public String getInstagram(){
		return this.instagram;
	}
	public void setInstagram(String instagram){
		this.instagram = instagram;
	}
 	public String getLast_name(){
		return this.last_name;
	}
	public void setLast_name(String last_name){
		this.last_name = last_name;
	}
 	public String getLinkedin(){
		return this.linkedin;
	}
	public void setLinkedin(String linkedin){
		this.linkedin = linkedin;
	}
 	public String getMobile_phone(){
		return this.mobile_phone;
	}
	public void setMobile_phone(String mobile_phone){
		this.mobile_phone = mobile_phone;
	}
 	public String getTwitter(){
		return this.twitter;
	}
	public void setTwitter(String twitter){
		this.twitter = twitter;
	}
 	public String getWork_phone(){
		return this.work_phone;
	}
	public void setWork_phone(String work_phone){
		this.work_phone = work_phone;
	}
}
