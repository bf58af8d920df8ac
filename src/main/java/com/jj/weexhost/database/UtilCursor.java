/*
 * Wraps an Android Cursor, which DbEngine.query fills in, with name-based getters that turn null
 * text into empty or default strings. Callers step with next before reading, since a cursor starts
 * before its first row.
 */
package com.jj.weexhost.database;

import android.database.Cursor;

import java.sql.SQLException;

public class UtilCursor {
    public Cursor rs;
    public boolean next() throws Exception{
        return rs.moveToNext();
    }
    public  void  close(){
        if(!rs.isClosed()){
            rs.close();
        }

    }

    public Boolean isClosed(){
        return rs.isClosed();
    }

    /**
     * getColumnIndex gives -1 for an unknown name, so this is the check to use before calling the
     * name-based getters.
     */
    public boolean containsField(String fieldName){
        return rs.getColumnIndex(fieldName)>=0;
    }


    /**
     * Both null and a lone hyphen read as the empty string. Any other text, including whitespace,
     * comes back unchanged.
     */
    public  String  getStringRemoveSubSign(String fieldName)throws SQLException{
        String value = rs.getString(rs.getColumnIndex(fieldName));
        if (value==null) {
            return "";
        }else if ("-".equals(value)) {
          return "";
        }else{
            return value;
        }

    }

    public String getStringIgnoreNull(String fieldName) throws SQLException{
        String value = rs.getString(rs.getColumnIndex(fieldName));
        if (value==null) {
            return "";
        }else{
            return value;
        }
    }

    public String getStringIgnoreNull(String fieldName,String defaultvalue) throws SQLException{
        String value = rs.getString(rs.getColumnIndex(fieldName));
        if (value==null) {
            return defaultvalue;
        }else{
            return value;
        }
    }

    public double getDouble(String fieldName)throws SQLException{
        return   rs.getDouble(rs.getColumnIndex(fieldName));
    }

    public double getDouble(int index)throws SQLException{
        return   rs.getDouble(index);
    }

    /**
     * The NotException variants read the same value as their siblings but declare no SQLException.
     */
    public double getDoubleNotException(String fieldName){
        return   rs.getDouble(rs.getColumnIndex(fieldName));
    }

    public int getInt(String fieldName)throws SQLException{
        return   rs.getInt(rs.getColumnIndex(fieldName));
    }
    public int getInt(int index)throws SQLException{
        return   rs.getInt(index);
    }

    public int getIntNotException(String fieldName){
        return   rs.getInt(rs.getColumnIndex(fieldName));
    }


    public      long getLong(String fieldName)throws SQLException{
        return   rs.getLong(rs.getColumnIndex(fieldName));
    }

    public      long getLongNotException(String fieldName){
        return   rs.getLong(rs.getColumnIndex(fieldName));
    }

    public int getColumnCount()throws SQLException{
        return rs.getColumnCount();
    }

}
