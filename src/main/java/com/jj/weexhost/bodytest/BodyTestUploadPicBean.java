/*
 * Gson target for the picture-upload reply; onDetectEnd also fills id locally with the captured
 * picture path.
 */
package com.jj.weexhost.bodytest;

import com.google.gson.annotations.SerializedName;

public class BodyTestUploadPicBean {
    /**
     * score : 100.0
     * id : 30700
     * statu : True
     */

    @SerializedName("score")
    public String score;
    @SerializedName("id")
    public String id;
    @SerializedName("statu")
    public String statu;
}
