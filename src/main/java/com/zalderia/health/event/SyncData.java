package com.zalderia.health.event;

//EventBus事件：同步数据
public class SyncData {
}
