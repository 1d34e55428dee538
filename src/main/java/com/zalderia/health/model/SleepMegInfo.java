package com.zalderia.health.model;

//睡眠片段
public class SleepMegInfo {
    //1 深睡, 2 浅睡
    public int sleepType;
    //秒
    public int sleepLong;
    public long stime;
}
