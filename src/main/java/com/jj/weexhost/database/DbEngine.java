/*
 * Wraps one SQLite file per catalog, keeping cached read and write handles. Queries run through
 * callbacks that read a UtilCursor, and writes run inside transactions. The schema is kept in step
 * with the model entities of its catalog: onCreate builds the version table and every table on
 * first open. checkVersion, called after construction, registers new tables, adds columns missing
 * from tables whose model version rose, and records the versions. Because the helper version is
 * fixed at 1, onUpgrade does nothing and schema changes go through checkVersion.
 */
package com.jj.weexhost.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jj.weexhost.database.intf.AbsDbWorker;
import com.jj.weexhost.database.intf.IDBCallback;
import com.jj.weexhost.database.intf.IDbWorker;
import com.jj.weexhost.database.intf.entityConfig.ModelConfig.ModelConsts;
import com.jj.weexhost.database.intf.entityConfig.ModelConfig.ModelEntity;
import com.jj.weexhost.database.intf.entityConfig.ModelConfig.ModelEntityFactory;
import com.jj.weexhost.database.intf.entityConfig.ModelConfig.ModelField;
import com.jj.weexhost.tool.SqlPara;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述: 数据库引擎 版本控制请看 checkVersion 方法
 */

public class DbEngine extends SQLiteOpenHelper {
	private SQLiteDatabase readdb = null;
	private SQLiteDatabase writedb = null;
    private String catalog = null;

	public DbEngine(Context context,String catalog,String path) {
		// The path goes to DatabaseContext, which is the context this helper opens its file
		// through. Every engine names its file data.db.
		super(new DatabaseContext(context,path), "data.db", null, 1);
        this.catalog = catalog;
	}

	public SQLiteDatabase ensureReaddb() throws Exception {
		// Handles are cached and reopened only when they are absent or closed, for example after
		// closeDatabase.
		if (readdb == null || !readdb.isOpen()) {
			readdb = getReadableDatabase();
		}
		if (readdb == null) {
			throw new Exception("获取数据库失败！");
		}
		return readdb;
	}

	public SQLiteDatabase ensureWritedb() throws Exception {
		if (writedb == null || !writedb.isOpen()) {
			writedb = getWritableDatabase();
		}
		if (writedb == null) {
			throw new Exception("获取数据库失败！");
		}
		return writedb;
	}

	public void closeDatabase() {
		closeDb(readdb);
		closeDb(writedb);
	}

	private void closeDb(SQLiteDatabase db) {
		if (db != null) {
			if (db.isOpen()) {
				db.close();
			}
		}
	}

	public void doTransaction(IDbWorker worker) throws Exception {
		ensureWritedb();
		// Statements inside worker that start their own transactions nest in this one. On Android,
		// if any nested transaction ends unmarked, the outer one is rolled back too, so a failure
		// anywhere in worker undoes all of it.
		writedb.beginTransaction();
		try {
			worker.work();
			writedb.setTransactionSuccessful();
		} finally {
			writedb.endTransaction();
		}
	}

	public <T> T query(String sql, IDBCallback rse, Object... paras) throws Exception {
		ensureReaddb();
		// Each parameter is bound as its toString text, so every element must be non-null, and
		// numbers bind as strings.
		String[] args = new String[paras.length];
		for (int i = 0; i < paras.length; i++) {
			args[i] = paras[i].toString();
		}

		Cursor cursor = readdb.rawQuery(sql, args);

		UtilCursor uc= new UtilCursor();
		uc.rs=cursor;
		try {

			return  (T)rse.extractData(uc);
		} finally {

			// The cursor is closed once the callback returns. The callback must therefore copy
			// what it needs and not keep the UtilCursor.
			cursor.close();
		}
	}

	public void update(SqlPara sqlPara) throws Exception {
		ensureWritedb();
		// A SqlPara marked hasLob runs without an explicit transaction.
		if (!sqlPara.hasLob) {
			writedb.beginTransaction();
		}
		try {
			writedb.execSQL(sqlPara.sql, sqlPara.paras);
			if (!sqlPara.hasLob) {
				writedb.setTransactionSuccessful();
			}
		} finally {
			if (!sqlPara.hasLob) {
				writedb.endTransaction();
			}
		}
	}

	public void update(String sql, Object... paras) throws Exception {
		ensureWritedb();

		writedb.beginTransaction();
		try {
			writedb.execSQL(sql, paras);
			writedb.setTransactionSuccessful();
		} finally {

			writedb.endTransaction();

		}
	}

	/**
	 * All rows run in one transaction, so an exception on any row leaves none of them applied. An
	 * empty list commits nothing.
	 */
	public void updateBatchSameSql(String sql, List<List<Object>> paras) throws Exception {
		ensureWritedb();
		writedb.beginTransaction();
		try {
			for (List<Object> para : paras) {
				writedb.execSQL(sql, para.toArray());
			}
			writedb.setTransactionSuccessful();
		} finally {

			writedb.endTransaction();

		}

	}

	public void updateBatchSameSql(String sql, Object[][] paras) throws Exception {
		ensureWritedb();

		writedb.beginTransaction();
		try {
			for (Object[] para : paras) {
				writedb.execSQL(sql, para);
			}

			writedb.setTransactionSuccessful();
		} finally {
			writedb.endTransaction();
		}
	}

    public boolean recordIsExists(String sql,Object ... o) throws  Exception{
        ensureReaddb();
        // True when the query yields at least one row.
        IDBCallback<Boolean> rse = new IDBCallback<Boolean>() {
            @Override
            public Boolean extractData(UtilCursor rs) throws Exception {
                return rs.next();

            }
        };
        return (Boolean)query(sql,rse,o);
    }

    public int queryCount(String sql,Object ... params) throws Exception {
        ensureReaddb();
        // Example: select * from t where a=? becomes SELECT COUNT(0) count FROM(select * from t
        // where a=?) AAA, and the count column of the single result row is read.
        String sqlCount = "SELECT COUNT(0) count FROM("+sql+") AAA";
        IDBCallback<Integer> rse = new IDBCallback<Integer>() {
            @Override
            public Integer extractData(UtilCursor rs) throws Exception {
                rs.next();
                return rs.getIntNotException("count");
            }
        };

        return (Integer) query(sqlCount,rse,params);
    }


	@Override
	public void onCreate(SQLiteDatabase db) {
		// On first creation every catalog table is made, but no version is recorded here. The
		// first checkVersion then finds an empty version map and inserts every entity with its
		// model version.
		db.execSQL("CREATE TABLE IF NOT EXISTS TB_SYS_TABLE_DBVERSION(table_name TEXT PRIMARY KEY NOT NULL ,version INTEGER);");
		List<String> sqlList = ModelEntityFactory.getInstance().buildCreateSql(catalog);
		for (String creatSql : sqlList) {
			db.execSQL(creatSql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * 版本控制管理：登记新表的版本，更新版本号已提高的表的版本记录
	 * */
	public void checkVersion() throws Exception{
		//获取版本表
		String sql = "select table_name,version from TB_SYS_TABLE_DBVERSION";
		// Maps each registered table name to its recorded version. The values are Integer and are
		// unboxed by the int cast below.
		Map<String,Object> map = (Map<String,Object>)query(sql, new IDBCallback() {
			@Override
			public Map<String, Integer> extractData(UtilCursor uc) throws Exception {
				Map<String,Integer> resultMap = new HashMap<String, Integer>();
				while(uc.next()){
					resultMap.put(uc.getStringIgnoreNull("table_name"),uc.getIntNotException("version"));
				}
				return resultMap;
			}
		});

		final List<List<Object>> paras_insert = new ArrayList<List<Object>>();
		final List<List<Object>> paras_update = new ArrayList<List<Object>>();

		List<ModelEntity> listEntity = ModelEntityFactory.getInstance().getEntityList(catalog);
		for (ModelEntity modelEntity : listEntity) {

			String key = modelEntity.getEntityName();

			// An unregistered table is inserted with its model version (and created below if
			// missing). A registered one gets its new columns and is updated only if the model
			// version is higher, and an equal or lower version is left unchanged. Parameter order
			// follows the placeholders: insert takes (name, version), update takes (version, name).
			if(map.get(key) == null){
				List<Object> para = new ArrayList<Object>();
				para.add(key);
				para.add(modelEntity.getVersion());
				paras_insert.add(para);
			}else{
				int newVersion = modelEntity.getVersion();
				int oldVersion = (int)map.get(key);
				if(newVersion > oldVersion){
					updateTable(modelEntity);
					List<Object> para = new ArrayList<Object>();
					para.add(modelEntity.getVersion());
					para.add(key);
					paras_update.add(para);
				}
			}
		}

		// Tables new to the catalog are created, once for them all, before their versions are
		// recorded.
		if (!paras_insert.isEmpty()) {
			// The whole create script for the catalog runs again, not only the statements for the
			// new tables.
			for (String creatSql : ModelEntityFactory.getInstance().buildCreateSql(catalog)) {
				update(creatSql);
			}
		}

		//版本记录的插入与更新放在同一事务中
		IDbWorker worker = new AbsDbWorker() {
			@Override
			public void work() throws Exception {
				updateBatchSameSql("insert into TB_SYS_TABLE_DBVERSION(table_name,version)values(?, ?)", paras_insert);
				updateBatchSameSql("update TB_SYS_TABLE_DBVERSION set version = ? where table_name = ?",paras_update);
			}
		};
		doTransaction(worker);
	}

	private void updateTable(ModelEntity modelEntity) throws Exception {
		// Reading one row gives the table's column names even when the table is empty. Each model
		// field whose name is absent becomes ALTER TABLE ADD COLUMN, with the SQL type mapped from
		// the field type. Existing columns are never dropped or changed.
		final String sql = "select * from "+modelEntity.getEntityName()+" limit 1";

		final List<ModelField> modelFields = modelEntity.getFields();

		IDBCallback callback = new IDBCallback<List<ModelField>>() {
			@Override
			public List<ModelField> extractData(UtilCursor uc) throws Exception {
				List<ModelField> modelFieldList = new ArrayList<ModelField>();
				for(int i=0; i<modelFields.size(); i++){
					String fieldName = modelFields.get(i).name;
					if(!uc.containsField(fieldName)){
						modelFieldList.add(modelFields.get(i));
					}
				}
				return modelFieldList;
			}
		};
		List<ModelField> listModelField = (List<ModelField>)query(sql,callback);
		for(ModelField modelField : listModelField){
			String type = ModelConsts.FieldType.getSqlTypeByValue(modelField.type);
			String alterSql = "ALTER TABLE "+modelEntity.getEntityName()+" ADD COLUMN "+modelField.name+" "+type+";";
			// Each ALTER runs as its own transaction, before and outside the transaction that
			// records the versions.
			update(alterSql);
		}
	}

}
