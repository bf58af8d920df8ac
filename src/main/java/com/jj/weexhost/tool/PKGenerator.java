package com.jj.weexhost.tool;

/**
 * Static singleton built with a TwitterIDBuilder made from datacenter and worker ids 0, 0.
 */
public class PKGenerator {
	private static PKGenerator instance = null;
	static{
		instance = new PKGenerator();
	}
	private TwitterIDBuilder idBuilder = null;
	
	private PKGenerator(){
		this.idBuilder = new TwitterIDBuilder(0, 0);
	}
	
	private static PKGenerator getInstance(){
		return instance;
	}
	
	/**
	 * init::init PKGenerator
	 */                                                 
	public void init(int datacenter_id, int worker_id){
		// Replaces the builder. newId() uses whichever builder is current.
		this.idBuilder = new TwitterIDBuilder(datacenter_id, worker_id);
	}
	/**
	 * newKey::generate a new primary key
	 * @return PK
	 */
	private String newKey(){
		return idBuilder.newNextId();
	}
	/**
	 * newId::generate a new primary key
	 * @return PK
	 */
	public static String newId(){
		return PKGenerator.getInstance().newKey();
	}
}
