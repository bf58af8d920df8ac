/*
 * Runs DbEngine.checkVersion against the sys database that DbFactory opens under Robolectric, and
 * reads back TB_SYS_TABLE_DBVERSION, which holds one version row per table name. Each test first
 * puts TB_SYS_PARAM into an older state by hand: either dropped with its version row deleted, or
 * recreated without a column at a lower version. It then lets checkVersion bring the table to
 * model version 1. ParamUtils then shows that the rebuilt table keeps one row per parameter name.
 */
package com.jj.weexhost.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jj.weexhost.database.intf.IDBCallback;
import com.jj.weexhost.sys.ParamUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The per-table version records of checkVersion, and the param table it creates. */
@RunWith(RobolectricTestRunner.class)
public class DbEngineTest {
    private DbEngine db;

    @Before
    public void openSysDb() throws Exception {
        DbFactory.getInstance().initSysDb(RuntimeEnvironment.getApplication());
        db = DbFactory.getSysDb();
    }

    private Integer version(String table) throws Exception {
        // Reads only the first row, and gives null when the table has no version row at all.
        IDBCallback<Integer> first = uc -> uc.next() ? uc.getIntNotException("version") : null;
        return db.query("select version from TB_SYS_TABLE_DBVERSION where table_name=?", first, table);
    }

    @Test
    public void newTablesAreRegisteredWithTheirModelVersion() throws Exception {
        db.update("drop table TB_SYS_PARAM"); // data.db from a version without the table
        db.update("delete from TB_SYS_TABLE_DBVERSION where table_name=?", "TB_SYS_PARAM");
        // The table is gone and unregistered, so checkVersion must create it and insert its
        // version row rather than update one.
        db.checkVersion();
        assertEquals(Integer.valueOf(1), version("TB_SYS_PARAM"));
        assertNull(version("TB_US_PARAM")); // user tables belong to the user catalog

        ParamUtils.getInstance().setItem(true, "login_code", "admin");
        // Writing the same name twice must replace the value: queryCount below proves a single row
        // remains.
        ParamUtils.getInstance().setItem(true, "login_code", "zhangsan");
        assertEquals("zhangsan", ParamUtils.getInstance().getItem(true, "login_code"));
        assertEquals(1, db.queryCount("select * from TB_SYS_PARAM where p_name=?", "login_code"));
    }

    @Test
    public void onlyAHigherModelVersionIsRecorded() throws Exception {
        db.update("drop table TB_SYS_PARAM");
        db.update("create table TB_SYS_PARAM(p_name TEXT)"); // before p_val was added
        db.update("update TB_SYS_TABLE_DBVERSION set version=? where table_name=?", 0, "TB_SYS_PARAM");
        // The recorded 0 is below the model's 1, so the table is rebuilt with p_val; the select on
        // p_val would fail on the old one-column table.
        db.checkVersion();
        assertEquals(Integer.valueOf(1), version("TB_SYS_PARAM"));
        assertEquals(0, db.queryCount("select p_val from TB_SYS_PARAM"));

        // A recorded version above the model's must survive: checkVersion never lowers it, as the
        // 7 read back shows.
        db.update("update TB_SYS_TABLE_DBVERSION set version=? where table_name=?", 7, "TB_SYS_PARAM");
        db.checkVersion();
        assertEquals(Integer.valueOf(7), version("TB_SYS_PARAM"));
    }
}
