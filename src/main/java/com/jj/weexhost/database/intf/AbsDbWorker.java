package com.jj.weexhost.database.intf;

/**
 * 描述: IDbWorker 的抽象基类，子类实现 work
 */
public abstract class AbsDbWorker implements IDbWorker {
}
