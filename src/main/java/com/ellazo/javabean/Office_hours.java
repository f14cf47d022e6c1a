/*
 * Stores a weekly schedule as fourteen from/to strings, one pair per weekday, plus a mode string.
 * Each pair is independent, and nothing here parses the times, compares a from value with its to
 * value, or reads the mode.
 */
package com.ellazo.javabean;

public class Office_hours{
   	/**
   	 * Every time field is a String that starts as null and accepts any text, including empty or
   	 * out-of-order values, so format and range checks fall to whatever code reads the schedule.
   	 */
   	private String friday_from;
   	private String friday_to;
   	private String monday_from;
   	private String monday_to;
   	/**
   	 * The mode is kept as free text beside the day pairs, and no code in this class makes the day
   	 * values depend on it.
   	 */
   	private String office_hours_mode;
   	private String saturday_from;
   	private String saturday_to;
   	private String sunday_from;
   	private String sunday_to;
   	private String thursday_from;
   	private String thursday_to;
   	private String tuesday_from;
   	private String tuesday_to;
   	private String wednesday_from;
   	private String wednesday_to;

 	/**
 	 * JavaBeans introspection turns getFriday_from into the property name friday_from, which is
 	 * the same spelling as the field, so renaming a field without renaming its accessors makes the
 	 * two names differ.
 	 */
 	public String getFriday_from(){
		return this.friday_from;
	}
	public void setFriday_from(String friday_from){
		this.friday_from = friday_from;
	}
 	public String getFriday_to(){
		return this.friday_to;
	}
	public void setFriday_to(String friday_to){
		this.friday_to = friday_to;
	}
 	public String getMonday_from(){
		return this.monday_from;
	}
	public void setMonday_from(String monday_from){
		this.monday_from = monday_from;
	}
 	public String getMonday_to(){
		return this.monday_to;
	}
	public void setMonday_to(String monday_to){
		this.monday_to = monday_to;
	}
 	public String getOffice_hours_mode(){
		return this.office_hours_mode;
	}
	public void setOffice_hours_mode(String office_hours_mode){
		this.office_hours_mode = office_hours_mode;
	}
 	public String getSaturday_from(){
		return this.saturday_from;
	}
	public void setSaturday_from(String saturday_from){
		this.saturday_from = saturday_from;
	}
 	public String getSaturday_to(){
		return this.saturday_to;
	}
	public void setSaturday_to(String saturday_to){
		this.saturday_to = saturday_to;
	}
 	public String getSunday_from(){
		return this.sunday_from;
	}
	public void setSunday_from(String sunday_from){
		this.sunday_from = sunday_from;
	}
 	public String getSunday_to(){
		return this.sunday_to;
	}
	public void setSunday_to(String sunday_to){
		this.sunday_to = sunday_to;
	}
 	public String getThursday_from(){
		return this.thursday_from;
	}
	public void setThursday_from(String thursday_from){
		this.thursday_from = thursday_from;
	}
 	public String getThursday_to(){
		return this.thursday_to;
	}
	public void setThursday_to(String thursday_to){
		this.thursday_to = thursday_to;
	}
 	public String getTuesday_from(){
		return this.tuesday_from;
	}
	public void setTuesday_from(String tuesday_from){
		this.tuesday_from = tuesday_from;
	}
 	public String getTuesday_to(){
		return this.tuesday_to;
	}
	public void setTuesday_to(String tuesday_to){
		this.tuesday_to = tuesday_to;
	}
 	public String getWednesday_from(){
		return this.wednesday_from;
	}
	public void setWednesday_from(String wednesday_from){
		this.wednesday_from = wednesday_from;
	}
 	public String getWednesday_to(){
		return this.wednesday_to;
	}
	public void setWednesday_to(String wednesday_to){
		this.wednesday_to = wednesday_to;
	}
}
