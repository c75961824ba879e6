/*
 * Mutable holder for a device's IMEI, IMSI, MAC address and a file path, with plain getters and
 * setters.
 */
package com.renlelio.mmwlan.vo;

/**
 * 功能描述：DeviceInfo
 */
public class DeviceInfo{
    public DeviceInfo(){
    }
    
    /**
     * Every field starts as an empty string, so a getter returns "" rather than null until its
     * setter runs, and the setters accept null.
     */
    private String strImei = "";
    
    private String strImsi = "";
    
    private String strMac = "";
    
    private String filePath = "";
    
    

    public String getStrImei() {
        return strImei;
    }

    public void setStrImei(String strImei) {
        this.strImei = strImei;
    }

    public String getStrImsi() {
        return strImsi;
    }

    public void setStrImsi(String strImsi) {
        this.strImsi = strImsi;
    }

    public String getStrMac() {
        return strMac;
    }

    public void setStrMac(String strMac) {
        this.strMac = strMac;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * 功能描述：toString
     */
    @Override
    public String toString(){
        // The output starts with Object's class-and-hash text and then lists each field, separated
        // by four spaces.
        return "DeviceInfo ( " + super.toString() + "    " +
                 "strImei = " + this.strImei + "    " + 
                 "strImsi = " + this.strImsi + "    " +
                 "strMac = " + this.strMac + "    " +
                 "filePath = " + this.filePath + "    " + " )";
    }
    
}
