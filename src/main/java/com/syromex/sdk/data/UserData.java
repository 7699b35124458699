package com.syromex.sdk.data;

/**
 * Optional facts about the app user that are sent with every ad request for targeting.
 */
public class UserData {

    private String gender;
    private int age;
    private String zipCode;

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
