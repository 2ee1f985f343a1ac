/*
 * Holds one tariff line from the JSON: the charging method text that Tariff.getTariffDetailFor
 * searches, plus a fee and a price, both kept as floats.
 */
package com.torvatec.chargenow.datalayer.rest.model.chargingstation;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TariffDetails implements Serializable {

    @SerializedName("charging_method")
    private String chargingMethod;

    @SerializedName("cn_fee")
    private float cnFee;

    @SerializedName("price")
    private float price;

    public String getChargingMethod() {
        return chargingMethod;
    }

    public void setChargingMethod(String chargingMethod) {
        this.chargingMethod = chargingMethod;
    }

    public float getCnFee() {
        return cnFee;
    }

    public void setCnFee(float cnFee) {
        this.cnFee = cnFee;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }
}
