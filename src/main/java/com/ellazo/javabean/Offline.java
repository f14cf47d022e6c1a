/*
 * Holds two parallel sets of forwarding targets, one for office hours and one for outside office
 * hours. Each set has an extension number, an external number, a fwdto id and a fwdto type, all
 * stored as strings.
 */
package com.ellazo.javabean;

public class Offline{
   	/**
   	 * Fields start as null. Nothing here requires that only one of extension number, external
   	 * number or fwdto id is set, so any mix can be stored.
   	 */
   	private String office_hours_extension_number;
   	private String office_hours_external_number;
   	private String office_hours_fwdto_id;
   	private String office_hours_fwdto_type;
   	/**
   	 * The outside-hours fields repeat the office-hours set name for name with an outside_ prefix.
   	 * No setter touches both sets, so changing one period leaves the other as it was.
   	 */
   	private String outside_office_hours_extension_number;
   	private String outside_office_hours_external_number;
   	private String outside_office_hours_fwdto_id;
   	private String outside_office_hours_fwdto_type;

 	public String getOffice_hours_extension_number(){
		return this.office_hours_extension_number;
	}
	public void setOffice_hours_extension_number(String office_hours_extension_number){
		this.office_hours_extension_number = office_hours_extension_number;
	}
 	public String getOffice_hours_external_number(){
		return this.office_hours_external_number;
	}
	public void setOffice_hours_external_number(String office_hours_external_number){
		this.office_hours_external_number = office_hours_external_number;
	}
 	public String getOffice_hours_fwdto_id(){
		return this.office_hours_fwdto_id;
	}
	public void setOffice_hours_fwdto_id(String office_hours_fwdto_id){
		this.office_hours_fwdto_id = office_hours_fwdto_id;
	}
 	/**
 	 * The type string is stored as given, and this class never reads it to choose between the id
 	 * and number fields.
 	 */
 	public String getOffice_hours_fwdto_type(){
		return this.office_hours_fwdto_type;
	}
	public void setOffice_hours_fwdto_type(String office_hours_fwdto_type){
		this.office_hours_fwdto_type = office_hours_fwdto_type;
	}
 	public String getOutside_office_hours_extension_number(){
		return this.outside_office_hours_extension_number;
	}
	public void setOutside_office_hours_extension_number(String outside_office_hours_extension_number){
		this.outside_office_hours_extension_number = outside_office_hours_extension_number;
	}
 	public String getOutside_office_hours_external_number(){
		return this.outside_office_hours_external_number;
	}
	public void setOutside_office_hours_external_number(String outside_office_hours_external_number){
		this.outside_office_hours_external_number = outside_office_hours_external_number;
	}
 	public String getOutside_office_hours_fwdto_id(){
		return this.outside_office_hours_fwdto_id;
	}
	public void setOutside_office_hours_fwdto_id(String outside_office_hours_fwdto_id){
		this.outside_office_hours_fwdto_id = outside_office_hours_fwdto_id;
	}
 	public String getOutside_office_hours_fwdto_type(){
		return this.outside_office_hours_fwdto_type;
	}
	public void setOutside_office_hours_fwdto_type(String outside_office_hours_fwdto_type){
		this.outside_office_hours_fwdto_type = outside_office_hours_fwdto_type;
	}
}
