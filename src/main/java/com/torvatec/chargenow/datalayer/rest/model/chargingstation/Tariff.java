/*
 * Gson-mapped pricing for a charging station. It holds a currency, two whole-number totals, a unit
 * label and a list of per-method TariffDetails entries. getTariffDetailFor scans that list in
 * order and returns the first entry whose charging method text contains the given string. The
 * class is Serializable so it can be passed whole between components.
 */
package com.torvatec.chargenow.datalayer.rest.model.chargingstation;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class Tariff implements Serializable {

    @SerializedName("currency")
    private String currency;

    /**
     * Whole-number totals, unlike the float fee and price held in each TariffDetails entry.
     */
    @SerializedName("total_cn_fee")
    private int totalCnFee;

    @SerializedName("total_charging_price")
    private int totalChargingPrice;

    @SerializedName("tariff_details")
    private List<TariffDetails> tariffDetails;

    @SerializedName("unit_for_charging")
    private String unitForCharging;


    public String getUnitForCharging() {
        return unitForCharging;
    }

    public void setUnitForCharging(String unitForCharging) {
        this.unitForCharging = unitForCharging;
    }

    public int getTotalChargingPrice() {
        return totalChargingPrice;
    }

    public void setTotalChargingPrice(int totalChargingPrice) {
        this.totalChargingPrice = totalChargingPrice;
    }

    public List<TariffDetails> getTariffDetails() {
        return tariffDetails;
    }

    public void setTariffDetails(List<TariffDetails> tariffDetails) {
        this.tariffDetails = tariffDetails;
    }

    public int getTotalCnFee() {
        return totalCnFee;
    }

    public void setTotalCnFee(int totalCnFee) {
        this.totalCnFee = totalCnFee;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Returns the first match in list order, or null when none matches. Only the entry's method is
     * lowercased, not the argument, so an argument with uppercase letters never matches: "AC"
     * fails against "ac_fast" while "ac" succeeds. A null tariffDetails list throws.
     */
    public TariffDetails getTariffDetailFor(String chargingMethod) {
        TariffDetails tariffDetailsFound = null;

        for (TariffDetails tariffDetail: tariffDetails) {
            // Lowering uses the root locale, so the match does not vary with the device language.
            if (tariffDetail.getChargingMethod().toLowerCase(Locale.ROOT).contains(chargingMethod)) {
                tariffDetailsFound = tariffDetail;
                break;
            }
        }

        return tariffDetailsFound;
    }
}
