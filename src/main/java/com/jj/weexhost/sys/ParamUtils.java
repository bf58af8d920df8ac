package com.jj.weexhost.sys;

import com.jj.weexhost.database.DbEngine;
import com.jj.weexhost.database.DbFactory;
import com.jj.weexhost.database.UtilCursor;
import com.jj.weexhost.database.intf.IDBCallback;

/**
 * Key/value store kept in either the sys database or the user database, chosen by saveInSys.
 */
public class ParamUtils {
	
	private static ParamUtils instance = null;
	static {
		instance = new ParamUtils();
	}
	
	private ParamUtils(){}
	
	public static ParamUtils getInstance(){
		return instance;
	}
	
	public void setItem(boolean saveInSys, String key, final String val) throws Exception{
		
		DbEngine de = null;
		String table_name = null;
		
		if (saveInSys){
			de = DbFactory.getSysDb();
			table_name = "TB_SYS_PARAM";
		} else {
			de = DbFactory.getUserDb();
			table_name = "TB_US_PARAM";
		}
		
		// Deleting before inserting leaves one row per p_name. The key is bound as a parameter,
		// and table_name is always one of two fixed names.
		de.update("delete from "+table_name+" where p_name=?", key);
		de.update("insert into "+table_name+"(p_name, p_val)values(?, ?)", key, val);
	}
	
	public String getItem(boolean saveInSys, String key) throws Exception{
		
		DbEngine de = null;
		String table_name = null;
		
		if (saveInSys){
			de = DbFactory.getSysDb();
			table_name = "TB_SYS_PARAM";
		} else {
			de = DbFactory.getUserDb();
			table_name = "TB_US_PARAM";
		}
		return (String) de.query("select p_val from "+table_name+" where p_name=?", new IDBCallback() {
			
			@Override
			public Object extractData(UtilCursor uc) throws Exception {
				// Only the first matching row is read. A missing key returns null.
				if(uc.next()){
					return uc.getStringIgnoreNull("p_val");
				} else {
					return null;
				}
			}
		}, key);
	}
	public void removeItem(boolean saveInSys, String key) throws Exception{
		
		DbEngine de = null;
		String table_name = null;
		
		if (saveInSys){
			de = DbFactory.getSysDb();
			table_name = "TB_SYS_PARAM";
		} else {
			de = DbFactory.getUserDb();
			table_name = "TB_US_PARAM";
		}
		
		de.update("delete from "+table_name+" where p_name=?", key);
	}
}
