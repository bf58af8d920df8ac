/*
 * A plain holder that pairs an SQL string with its positional parameters and a large-object flag.
 */
package com.jj.weexhost.tool;

/**
 * One SQL statement with its bound parameters, run by DbEngine.update(SqlPara).
 */
public class SqlPara {
    public String sql;
    public Object[] paras;
    /**
     * When set, DbEngine opens no transaction of its own for the statement.
     */
    public boolean hasLob;
}
