package com.app.funsnap.type;

/**
 * 应用升级的方式
 */
public enum UpdateType {
    checkupdate //只检查是否有新版本
}
