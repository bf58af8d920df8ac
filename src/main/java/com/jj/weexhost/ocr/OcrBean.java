package com.jj.weexhost.ocr;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Gson fills these fields from the snake_case keys named in SerializedName. A key missing from the
 * JSON leaves its field null, or false for ocrSuccess.
 */
public class OcrBean {

    @SerializedName("attach_id")
    public String attachId;
    @SerializedName("household_address")
    public String householdAddress;
    @SerializedName("ocr_success")
    public boolean ocrSuccess;
    @SerializedName("ethnicity_code")
    public String ethnicityCode;
    @SerializedName("person_id_number")
    @Nullable
    public String personIdNumber;
    @SerializedName("valid_start")
    public String validStart;
    @SerializedName("valid_end")
    public String validEnd;
    @SerializedName("authority")
    public String authority;
    @SerializedName("person_name")
    public String personName;
    @SerializedName("sex")
    public String sex;

}
