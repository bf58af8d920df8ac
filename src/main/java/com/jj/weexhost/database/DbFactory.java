package com.jj.weexhost.database;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 描述: 数据库工厂
 */

public class DbFactory {
	private static DbFactory instance = new DbFactory();

    /**sys库*/
    public static final String DB_CATALOG_SYS = "sys";
	/**user业务库*/
    public static final String DB_CATALOG_USER = "user";

	/**key catalog*/
	private Map<String,DbEngine> MapDb = new HashMap<String,DbEngine>();

	public static DbFactory getInstance(){
		return instance;
	}

	/**
	 * The engine is registered only after checkVersion succeeds. A failure leaves any earlier sys
	 * engine in place.
	 */
	public void initSysDb(Context context) throws Exception {
		DbEngine db = new DbEngine(context,DB_CATALOG_SYS,"");
		db.checkVersion();
		MapDb.put(DB_CATALOG_SYS,db);
	}

	/**
	 * The user name is passed as the path. A later call replaces the earlier user engine in the
	 * map and closes it.
	 */
	public void initUserDb(Context context,String user) throws Exception {
		DbEngine db = new DbEngine(context,DB_CATALOG_USER,user);
		db.checkVersion();
		DbEngine old = MapDb.put(DB_CATALOG_USER,db);
		if (old != null) {
			old.closeDatabase();
		}
	}

	public static DbEngine getSysDb(){
		return instance.getDbByCatalog(DB_CATALOG_SYS);
	}

	public static DbEngine getUserDb(){
		return instance.getDbByCatalog(DB_CATALOG_USER);
	}

    public static DbEngine getDb(String catalog){
        return instance.getDbByCatalog(catalog);
    }

	/**
	 * Returns null for a catalog that has not been initialised.
	 */
	public DbEngine getDbByCatalog(String catalog){
		return MapDb.get(catalog);
	}

}
