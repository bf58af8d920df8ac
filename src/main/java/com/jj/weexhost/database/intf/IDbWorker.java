/*
 * One unit of database work with no result; work may throw any Exception.
 */
package com.jj.weexhost.database.intf;

/**
 * 描述: 在 DbEngine.doTransaction 的事务中执行的工作
 */
public interface IDbWorker {
    void work() throws Exception;
}
