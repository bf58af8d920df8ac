/*
 * Holds app-wide keys, server paths and mutable session values, and derives the server base URLs
 * from the selected environment. RUNNING_MODE picks an EnvConst, and buildURL must run after that
 * choice and before HOST_URL or UPLOAD_URL are read, since both stay null until then. ServerParam
 * values that carry a formatter prefix HOST_URL when they are modified, so they also depend on
 * buildURL having run.
 */
package com.jj.weexhost.constant;

import com.jj.weexhost.tool.UtilPub;

/**
 * 描述: 常量
 */

public class Constant {
    /**环境 DEV--调试 RELEASE--发布*/
    public static EnvConst RUNNING_MODE = EnvConst.RELEASE;

    public static final String CT="_ct";
    public static final String SC="sc";
    public static final String META="meta";
    public static final String FILE="3";
    public static final String BACK_CARD_PHT="6";
    public static final String FRONT_CARD_PHT="5";
    public static final String BODY_TEST_PIC="38";
    public static final String URL_COM="/app/com.do";
    public static final String URL_CLP="/app/ywt/duty/clp.do";
    public static final String URL_IM="/app/im.do";
    public static final String URL_UPIMAGE="/attach/upload.do";
    public static final String URL_PUBLIC="/cust/common/callFree/service.do";
    public static final String URL_OVL="/app/ywt/duty/ovl.do";
    public static final String URL_DOWNLOAD="/attach/showImg.do";
    public static final long CONNECT_SECONDS=0l; //查询和更新超时时间
    public static final long WRITE_SECONDS=0l; //查询和更新超时时间
    public static final long READ_SECONDS=0l; //查询和更新超时时间
    public static final String TYPE="type";
    public static final String PATH="path";
    public static final String UPLOAD="upload";
    public static final String FILE_PATH="file_path";
    public static String HOST_URL;
    public static String UPLOAD_URL;
    public static final String PIC_PATH="YWT_PIC_ATTACH/";
    public static final String IS_FIRST="isFirst";
    public static final String _SK="_sk";
    public static boolean isAdmin=false;
    /**
     * These are mutable static values shared across the app, and each starts empty. isExStart
     * reads the two _ex_user ones.
     */
    public static String _skvalue="";
    public static String _ex_user_caid = "";
    public static String _ex_user_uid = "";

    public static final String EVENT_HOME_BACK = "EVENT_HOME_BACK";
    public static final String EVENT_BACK_THIS = "EVENT_BACK_THIS";
    public static final String EVENT_THIS_BACK = "EVENT_THIS_BACK";

    public static final String FIRST_USE = "first_use";

    public static boolean isDev(){
        return RUNNING_MODE == EnvConst.DEV;
    }

    public static void buildURL(){
        HOST_URL = "http://" + RUNNING_MODE.host   + ":" + RUNNING_MODE.port  + RUNNING_MODE.path;
        UPLOAD_URL = HOST_URL + Constant.URL_UPIMAGE;
    }

    /**
     * True when either external-start id is non-empty, as UtilPub.isNotEmptyStr judges it.
     */
    public static boolean isExStart(){
        return UtilPub.isNotEmptyStr(Constant._ex_user_caid) || UtilPub.isNotEmptyStr(Constant._ex_user_uid);
    }

    /**环境参数*/
    public enum EnvConst{
        DEV    ("192.168.1.74",8080,"/byg"),
        RELEASE;

        /**
         * Field initializers run before each constructor body, so RELEASE keeps an empty host and
         * path and port 0. The three-argument constructor overwrites these values for DEV.
         */
        private EnvConst(){}

        private EnvConst(String host,int port,String path){
            this.host = host;
            this.port = port;
            this.path = path;
        }

        public String host = "";
        public int port = 0;
        public String path = ""; //系统地址 如：服务地址为 http://ip:port/byg 即为在此输入/byg
    }

    /**开发调试配置的参数类*/
    public enum ServerParam{

        PRINT_DELAY_SEC("PRINT_DELAY_SEC","0"),
        /**
         * The formatter reads HOST_URL when modifyValue is called, not when the constant is
         * created. So HOME_URI modified to /main becomes HOST_URL followed by /main.
         */
        LOGIN_URI("LOGIN_URI","",(String value)->HOST_URL + value),
        HOME_URI("HOME_URI","",(String value)->HOST_URL + value);

        private String name;
        private String value;
        private ValueFormatter formatter;

        ServerParam(String name,String defValue){
            this.name = name;
            this.value = defValue;
        }

        ServerParam(String name,String value,ValueFormatter formatter){
            this.name = name;
            this.value = value;
            this.formatter = formatter;
        }

        /**
         * Only LOGIN_URI and HOME_URI have a formatter. PRINT_DELAY_SEC stores the value exactly
         * as given.
         */
        public void modifyValue(String value){
            if(formatter != null){
                this.value = formatter.format(value);
            }else{
                this.value = value;
            }
        }

        public String getName( ){
            return name;
        }

        public String getValue(){
            return this.value;
        }

        /**
         * Integer.parseInt throws NumberFormatException for non-numeric text, so a modified
         * PRINT_DELAY_SEC must stay numeric. Its default is 0.
         */
        public int getValueAsInt(){
            return Integer.parseInt(value);
        }

        private interface ValueFormatter{
            String format(String value);
        }
    }
}
