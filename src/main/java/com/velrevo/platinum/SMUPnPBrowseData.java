/*
 * Bundles one browse or search reply: the returned count, total matches and update id, all kept as
 * strings, plus the result payload.
 */
package com.velrevo.platinum;

public class SMUPnPBrowseData {
    public String numberReturned;
    public String totalMatches;
    public String updateId;
    
    public String browseData;
    
    public SMUPnPBrowseData(String numberReturned, String totalMatches, String updateId, String browseData){
    	this.numberReturned = numberReturned;
    	this.totalMatches = totalMatches;
    	this.updateId = updateId;
    	this.browseData = browseData;
    }
}
