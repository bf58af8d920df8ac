/*
 * Gson-mapped record of one liveness verification, with each field bound to its snake_case JSON
 * key through @SerializedName.
 */
package com.jj.weexhost.bodytest;

import com.google.gson.annotations.SerializedName;

public class BodyTestUploadVideo {
    /**
     * face_score : 90
     * face_status : 认证通过
     * verifi_time : 10秒
     * create_party_id : 12
     * alive_id : 7
     * verifi_type : 2
     * verifi_status : 1
     * last_time : 1500
     */

    @SerializedName("person_id_number")
    public String personIdNumber;
    @SerializedName("person_name")
    public String personName;
    @SerializedName("face_score")
    public String faceScore;
    @SerializedName("face_status")
    public String faceStatus;
    @SerializedName("verifi_time")
    public String verifiTime;
    @SerializedName("create_party_id")
    public String createPartyId;
    @SerializedName("alive_id")
    public String aliveId;
    /**
     * verifi_type and verifi_status are ints here, while BodyTestActivity sends them as the
     * strings "1" to "4" and "1" or "2".
     */
    @SerializedName("verifi_type")
    public int verifiType;
    @SerializedName("verifi_status")
    public int verifiStatus;
    @SerializedName("verifi_video")
    public String verifiVideo;
    @SerializedName("user_head_img")
    public String userHeadImg;
    @SerializedName("last_time")
    public long lastTime;

}
