/*
 * Collects ID card data for a submission: the user photographs both card sides, each photo is
 * uploaded, and the recognition reply pre-fills the form. Taps on the image views open the camera
 * with a request code. onActivityResult then previews the shot and uploads it under a type tag,
 * and onResult parses the reply for that tag into OcrBean, storing the attachment id and filling
 * fields. The next button checks every field and both attachment ids, then passes one map to
 * OcrModule.ocrCallback and clears the callback.
 */
package com.jj.weexhost.ocr

import android.content.Intent
import android.os.Bundle
import android.util.ArrayMap
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.jj.weexhost.R
import com.jj.weexhost.base.BaseActivity
import com.jj.weexhost.camare.CameraUtils
import com.jj.weexhost.constant.Constant
import com.jj.weexhost.tool.IDCardUtil
import com.jj.weexhost.weex.module.OcrModule
import com.galnetra.core.tool.DialogUtils
import com.galnetra.core.tool.Enums
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class OcrActivity :BaseActivity(), View.OnClickListener{
    /**
     * FRONT and BACK serve as camera request codes, so onActivityResult can tell which side was
     * captured.
     */
    companion object {
        const val FRONT = 1
        const val BACK = 2
    }

    /**
     * Attachment ids returned by the upload; "next" refuses to submit while either is null or
     * empty.
     */
    var idcardFrontPic: String? = null

    var idcardBackPic: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ocr)
        setTitle("身份证信息")
        findViewById<Button>(R.id.next)!!.setOnClickListener(this)
        findViewById<ImageView>(R.id.img_front)!!.setOnClickListener(this)
        findViewById<ImageView>(R.id.img_back)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.sex)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.ethnicity)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.start_time)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.end_time)!!.setOnClickListener(this)
    }

    override fun onClick(v: View) {

        when (v.id) {
            R.id.img_back->{
                // openCamera returns the path the photo will be written to, or null if it cannot
                // start, in which case a toast is shown and nothing is uploaded.
                imageUrl = CameraUtils.openCamera(this,BACK)
                if (imageUrl == null) {
                    showToast("缓存不足")
                }
            }
            R.id.img_front -> {
                imageUrl = CameraUtils.openCamera(this,FRONT)
                if (imageUrl == null) {
                    showToast("缓存不足")
                }
            }
            R.id.sex -> {
                val v = findViewById<TextView>(R.id.sex)!!
                // The picker dialogs write the chosen value straight into the tapped TextView,
                // which "next" later reads back and maps to an id.
                DialogUtils.itemDialog(this,v, Enums.SEXS)
            }
            R.id.ethnicity -> {
                val v = findViewById<TextView>(R.id.ethnicity)!!
                DialogUtils.itemDialog(this,v, Enums.NATIONS)
            }

            R.id.start_time -> {
                val v = findViewById<TextView>(R.id.start_time)!!
                DialogUtils.dateDialog(this, v)
            }

            R.id.end_time -> {
                val v = findViewById<TextView>(R.id.end_time)!!
                DialogUtils.dateDialog(this, v)
            }
            R.id.next -> {
                // The number is validated here, but its error is shown only after both photo
                // checks pass, so missing photos are reported first.
                val personIdNumber = findViewById<EditText>(R.id.person_id_number)!!.text.toString().trim()
                //身份校验
                val validate = IDCardUtil.isValidate(personIdNumber)
                //图片是否上传了
                if (idcardFrontPic == null || idcardFrontPic!!.isEmpty()) {
                    showToast("请上传身份证正面")
                    return
                }
                if (idcardBackPic == null || idcardBackPic!!.isEmpty()) {
                    showToast("请上传身份证反面")
                    return
                }
                // isValidate returns an empty string for a valid number and an error message
                // otherwise.
                if (validate.isNotEmpty()){
                    showToast(validate)
                    return
                }

                val personName = findViewById<EditText>(R.id.person_name)!!.text.toString().trim()
                if (personName.isEmpty()){
                    showToast("请填写名称")
                    return
                }

                val sex = findViewById<TextView>(R.id.sex)!!.text.toString().trim()
                val sexId = Enums.getIdBySex(sex)
                // An empty id or "-1" from Enums.getIdBySex counts as no sex chosen.
                if (sexId.isEmpty() || sexId == "-1"){
                    showToast("请选择性别")
                    return
                }
                val ethnicity = findViewById<TextView>(R.id.ethnicity)!!.text.toString().trim()
                val ethnicityId = Enums.getIdByNation(ethnicity)
                if (ethnicityId.isEmpty()){
                    showToast("请选择民族")
                    return
                }
                val address = findViewById<EditText>(R.id.address)!!.text.toString().trim()
                if (address.isEmpty()){
                    showToast("请填写户籍地址")
                    return
                }
                var validStart = findViewById<TextView>(R.id.start_time)!!.text.toString().trim()
                if (validStart.isEmpty()){
                    showToast("请选择有效期起始时间")
                    return
                }
                // Dashes are stripped from the dialog date, so "2020-01-05" is sent as "20200105";
                // the end date gets the same treatment.
                validStart = validStart.replace("-", "")
                var validEnd = findViewById<TextView>(R.id.end_time)!!.text.toString().trim()
                if (validEnd.isEmpty()){
                    showToast("请选择有效期截止时间")
                    return
                }
                validEnd = validEnd.replace("-", "")

                val authority= findViewById<EditText>(R.id.authority)!!.text.toString().trim()
                if (authority.isEmpty()){
                    showToast("请填写发证机关")
                    return
                }

                //提交回调
                val map = ArrayMap<String,String?>()
                map["person_id_number"]=personIdNumber
                map["person_name"]=personName
                map["sex"]=sexId
                map["ethnicity_code"]=ethnicityId
                map["household_address"]=address
                map["valid_start"]=validStart
                map["valid_end"]=validEnd
                map["authority"]=authority
                map["idcard_front_pic"]=idcardFrontPic
                map["idcard_back_pic"]=idcardBackPic
                // The callback is cleared after use, so a second tap on "next" sends nothing
                // unless OcrModule sets a new callback.
                OcrModule.ocrCallback?.invokeAndKeepAlive(map)
                OcrModule.ocrCallback = null
            }
            else ->{
                //do nothing
            }
        }
    }

    /**
     * type is the tag passed to http.postPic, so each upload reply is routed to the branch for the
     * side it came from.
     */
    override fun onResult(json: String?, type: String) {
        super.onResult(json, type)
        when (type) {//身份证识别
            Constant.FRONT_CARD_PHT -> {
               val ocrBean = gson.fromJson(json,OcrBean::class.java)
                // The front attachment id is kept whether or not recognition succeeded, so the
                // photo still counts as uploaded.
                idcardFrontPic = ocrBean.attachId
                if (ocrBean.ocrSuccess){
                    showToast("识别成功")
                    findViewById<EditText>(R.id.person_id_number)!!.setText(ocrBean.personIdNumber)
                    findViewById<EditText>(R.id.person_name)!!.setText( ocrBean.personName)
                    // "0" is shown as female and "1" as male; any other code leaves the field
                    // unchanged.
                    if (ocrBean.sex == "0") {
                        findViewById<TextView>(R.id.sex)!!.text = "女"
                    } else if (ocrBean.sex == "1") {
                        findViewById<TextView>(R.id.sex)!!.text = "男"
                    }
                    findViewById<TextView>(R.id.ethnicity)!!.text = ocrBean.ethnicityCode
                    findViewById<EditText>(R.id.address)!!.setText( ocrBean.householdAddress)
                }else{
                    showToast("图片已上传，但未识别")
                    idcardFrontPic = ocrBean.attachId
                }
            }
            Constant.BACK_CARD_PHT -> {//身份证识别
                val ocrBean = gson.fromJson(json,OcrBean::class.java)
                // The back id is stored in both branches; on success the issuing authority and
                // validity dates are filled in as well.
                if (ocrBean.ocrSuccess) {
                    showToast("识别成功")
                    idcardBackPic = ocrBean.attachId
                    findViewById<EditText>(R.id.authority)!!.setText( ocrBean.authority)
                    // Each parse is used only to check the "yyyy-MM-dd" format. A date that fails
                    // to parse leaves its field unchanged, so the user must pick it in the date
                    // dialog.
                    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                    try {
                        sdf.parse(ocrBean.validStart)
                        findViewById<TextView>(R.id.start_time)!!.text = ocrBean.validStart
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                    try {
                        sdf.parse(ocrBean.validEnd)
                        findViewById<TextView>(R.id.end_time)!!.text = ocrBean.validEnd
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }else{
                    showToast("图片已上传，但未识别")
                    idcardBackPic = ocrBean.attachId
                }
            }

            else -> {
                //do nothing
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled capture does nothing, so the stored attachment id and the preview for that
        // side stay as they were.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                FRONT ->{
                    // The captured file is shown as a preview before the upload, which runs only
                    // when imageUrl is non-null.
                    Glide.with(this).load(imageUrl).into(findViewById<ImageView>(R.id.img_front)!!)
                    imageUrl?.let {
                        val params = mutableMapOf<String, String>()
                        params["afterDoClass"] = "com.dfp.plugin.ywt.orc.AfterUploadIdCard"
                        // The afterDoClass entry is sent along with the front image; the reply
                        // comes back through onResult tagged FRONT_CARD_PHT.
                        http.postPic(Constant.FRONT_CARD_PHT, it,params)
                    }

                }
                BACK->{
                    Glide.with(this).load(imageUrl).into(findViewById<ImageView>(R.id.img_back)!!)
                    imageUrl?.let {
                        val params = mutableMapOf<String, String>()
                        params["afterDoClass"] = "com.dfp.plugin.ywt.orc.AfterUploadIdCard"
                        // Same upload as the front side, but tagged BACK_CARD_PHT so onResult
                        // fills the back-side fields.
                        http.postPic(Constant.BACK_CARD_PHT, it,params)
                    }
                }
                else ->{
                    //do nothing
                }
            }
        }
    }

}
