/*
 * Holds one discovered network service record: name, type, port, an address list, a display name
 * and extra text. A record can be built empty, from a ParcelService, or as a copy of another
 * record. Equality is decided by comparing String hash codes of the concatenated fields, either
 * including the last address and extra text or using only name, type and port, and each comparison
 * is logged.
 */
package com.evlerio.airkan.common;

import com.evlerio.airkan.common.aidl.ParcelService;

public class ServiceData{
	
	public String name;
	public String type;
	public int port;
	public String[] ip;
	
	public String displayName;
	
	public String extraText;
	
	private static String TAG = "ServiceData";
	
	public static final String KBTSpeaker = "BTSpeaker";
	
	public ServiceData(){
		
	}
	

	public ServiceData(ParcelService ps){
		name = ps.name;
		type = ps.type;
		port = ps.port;
		if (ps.ip != null)
			this.ip = ps.ip.clone();
		else
			this.ip = null;
		
		// The display name starts out as the service name; callers may overwrite it afterwards.
		displayName = name;
		extraText = ps.extraText;
	}
	
	public ServiceData(ServiceData sd){
		name = sd.name;
		type = sd.type;
		port  = sd.port;
		// When the source has no address array, ip keeps its default null.
		if (sd.ip != null)
			this.ip = sd.ip.clone();
		
		this.displayName = sd.displayName;
		this.extraText = sd.extraText;
	}
	
	public boolean equalsIgnoreIP(ServiceData s2){
        int s1_hash = hashWithoutIP();
        int s2_hash = s2.hashWithoutIP();
        Log.d(TAG, "ignore ip, source hash:"+s1_hash+" dest hash:"+s2_hash);
        return (s1_hash == s2_hash)?true:false;
	}
	/**
	 * This overloads rather than overrides Object.equals, so collections calling equals(Object) do
	 * not use it; two records count as equal whenever their hash values match.
	 */
	public boolean equals(ServiceData s2){
        int s1_hash = hash();
        int s2_hash = s2.hash();
        Log.d(TAG, "source hash:"+s1_hash+" dest hash:"+s2_hash);
        return (s1_hash == s2_hash)?true:false;
	}

    public int hash(){
        String str = name + type + port + getIP() + extraText;
        int hash = str.hashCode();
        Log.d(TAG, "hash:"+hash+" fulltext:"+str);
        return hash;
    }
	public int hashWithoutIP(){
        String str = name + type + port;
        int hash = str.hashCode();
        Log.d(TAG, "hash:"+hash+" without ip:"+str);
        return hash;
    }
    /**
     * Only the last address is used, so {"a","b"} yields "b"; null or empty arrays yield null.
     */
    public String getIP(){
    	if (ip != null && ip.length > 0){
    		return ip[ip.length-1];
    	}else{
    		return null;
    	}
    }
}
