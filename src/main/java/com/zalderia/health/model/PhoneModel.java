/*
 * Plain name and phone pair; both start as empty strings.
 */
package com.zalderia.health.model;

//常用联系人
public class PhoneModel {
    public String name = "";
    public String phone = "";
}
