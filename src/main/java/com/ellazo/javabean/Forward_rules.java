/*
 * Groups forwarding settings into an Available object, an Offline object and a list of exception
 * strings. Setters store the given references as they are, and getters return them unchanged.
 */
package com.ellazo.javabean;

import java.util.List;

public class Forward_rules{
   	private Available available;
   	private List<String> exceptions;
   	private Offline offline;

 	public Available getAvailable(){
		return this.available;
	}
	public void setAvailable(Available available){
		this.available = available;
	}
 	public List<String> getExceptions(){
		return this.exceptions;
	}
	public void setExceptions(List<String> exceptions){
		this.exceptions = exceptions;
	}
 	public Offline getOffline(){
		return this.offline;
	}
	public void setOffline(Offline offline){
		this.offline = offline;
	}
}
