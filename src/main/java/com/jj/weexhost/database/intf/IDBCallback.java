/*
 * Converts a query's UtilCursor into a result of type T and may throw any Exception.
 */
package com.jj.weexhost.database.intf;

import com.jj.weexhost.database.UtilCursor;

/**
 * 描述: 查询结果提取回调，DbEngine.query 在回调返回后关闭游标
 */
public interface IDBCallback<T> {
    T extractData(UtilCursor uc) throws Exception;
}
