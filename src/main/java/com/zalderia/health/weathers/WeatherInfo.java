/*
 * Holds one day's forecast as six strings with plain getters and setters. Nothing is parsed,
 * converted or checked here.
 */
package com.zalderia.health.weathers;

// Today's forecast as WeatherUtils parses it and sends it to the watch.
public class WeatherInfo {
    /**
     * No constructor sets these fields, so each getter returns null until its setter has been
     * called.
     */
    private String date;
    private String highTemp;
    private String lowTemp;
    private String fengXiang;
    private String fengLi;
    private String type;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getHighTemp() {
        return highTemp;
    }

    public void setHighTemp(String highTemp) {
        this.highTemp = highTemp;
    }

    public String getLowTemp() {
        return lowTemp;
    }

    public void setLowTemp(String lowTemp) {
        this.lowTemp = lowTemp;
    }

    public String getFengXiang() {
        return fengXiang;
    }

    public void setFengXiang(String fengXiang) {
        this.fengXiang = fengXiang;
    }

    public String getFengLi() {
        return fengLi;
    }

    public void setFengLi(String fengLi) {
        this.fengLi = fengLi;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
