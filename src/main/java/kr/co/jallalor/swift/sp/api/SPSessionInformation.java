package kr.co.jallalor.swift.sp.api;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds key/value data for one entity ID, which addUserSessionInfo stores in the session under
 * that ID.
 */
public class SPSessionInformation {
	//Instance Variables
	private String					entityID;
	private HashMap<String,Object> 	infoMap;
	
	//Logger Instance
	private static final Logger LOG = LoggerFactory.getLogger(SPSessionInformation.class);
	
	//Initial Section
	public SPSessionInformation(String entityid){
		this.entityID 	= entityid;
		this.infoMap  	= new HashMap<String, Object>();
	}

	//Member mehtod Section
	
	public 	String 	getEntityID(){
		return entityID;
	}
	
	/**
	 * Returns the live map, so changes to it change this object.
	 */
	public HashMap<String,Object> getInfoMap(){
		return infoMap;
	}
	
	/**
	 * Session Information에 key, value 값을 추가한다.
	 * @param	String	String
	 * @return	void
	 */
	
	public void put(String key, String value){
		infoMap.put(key, value);
	}
	
	
	/**
	 * Session Information에 해당 key 값의 value를 반환한다.
	 * @param	String
	 * @return	String
	 */
	
	public String get(String key){
		// Casts to String; a non-String value put through getInfoMap throws ClassCastException.
		return (String)infoMap.get(key);
	}
}
