/*
 * Maps the insurance JSON onto three Gson fields and turns them into labelled rows. isEmpty reuses
 * the same row building, so the insurance counts as empty exactly when no row would be shown.
 */
package com.gallara.rxlocal.profile;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.gallara.util.ListProperty;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The insurance section of the patient profile. Only filled fields become rows.
 */
public class ProfileInsurance {
    @SerializedName("PlanName")
    private String planName;

    @SerializedName("MemberID")
    private String memberId;

    @SerializedName("GroupNumber")
    private String groupNumber;

    public static ProfileInsurance fromJson(JSONObject json) {
        return new Gson().fromJson(json.toString(), ProfileInsurance.class);
    }

    /**
     * Row order is fixed as Plan, Member ID, Group. For example, only a member ID of 'A1' gives
     * the single row ('Member ID', 'A1').
     */
    public ArrayList<ListProperty> toPropertyList() {
        ArrayList<ListProperty> list = new ArrayList<ListProperty>();
        addIfFilled(list, "Plan", planName);
        addIfFilled(list, "Member ID", memberId);
        addIfFilled(list, "Group", groupNumber);
        return list;
    }

    public boolean isEmpty() {
        return toPropertyList().isEmpty();
    }

    /**
     * TextUtils.isEmpty treats null and '' alike, so missing keys and blank keys are both dropped.
     */
    private static void addIfFilled(ArrayList<ListProperty> list, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            list.add(new ListProperty(name, value));
        }
    }
}
