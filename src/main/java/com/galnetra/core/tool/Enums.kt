/*
 * Holds fixed code-to-label maps for sex, subsidy application type, subsistence category and
 * ethnic group, plus lookups that translate between codes and labels. The codes are the map keys
 * and the labels are what the UI shows, for example through DialogUtils.itemDialog. Each lookup
 * scans entries in insertion order and returns the first match. When nothing matches,
 * getKeyByValue returns null and the other lookups return a fixed default.
 */
package com.galnetra.core.tool

object Enums {

        //性别
        val SEXS = mapOf("0" to "女", "1" to "男")
        //申请对应类型
        val APPLY_TYPE = mapOf("CLP_HLF" to "残疾人护理补贴", "CLP_LIV" to "残疾人生活补贴")
        //低保对应类型
        val LIV_PERSON_TYPE = mapOf("GP9101" to "低保人员", "GP9102" to "低收入人员", "GP9103" to "失业且无稳定性收入",
                "GP9104" to "老年重残", "GP9105" to "未满16周岁")
        //民族
        val NATIONS = mapOf("01" to "汉族",
                "02" to "壮族",
                "03" to "满族",
                "04" to "回族",
                "05" to "苗族",
                "06" to "维吾尔族",
                "07" to "土家族",
                "08" to "彝族",
                "09" to "蒙古族",
                "10" to "藏族",
                "11" to "布依族",
                "12" to "侗族",
                "13" to "瑶族",
                "14" to "朝鲜族",
                "15" to "白族",
                "16" to "哈尼族",
                "17" to "哈萨克族",
                "18" to "黎族",
                "19" to "傣族",
                "20" to "畲族",
                "21" to "傈僳族",
                "22" to "仡佬族",
                "23" to "东乡族",
                "24" to "高山族",
                "25" to "拉祜族",
                "26" to "水族",
                "27" to "佤族",
                "28" to "纳西族",
                "29" to "羌族",
                "30" to "土族",
                "31" to "仫佬族",
                "32" to "锡伯族",
                "33" to "柯尔克孜族",
                "34" to "达斡尔族",
                "35" to "景颇族",
                "36" to "毛南族",
                "37" to "撒拉族",
                "38" to "布朗族",
                "39" to "塔吉克族",
                "40" to "阿昌族",
                "41" to "普米族",
                "42" to "鄂温克族",
                "43" to "怒族",
                "44" to "京族",
                "45" to "基诺族",
                "46" to "德昂族",
                "47" to "保安族",
                "48" to "俄罗斯族",
                "49" to "裕固族",
                "50" to "乌孜别克族",
                "51" to "门巴族",
                "52" to "鄂伦春族",
                "53" to "独龙族",
                "54" to "塔塔尔族",
                "55" to "赫哲族",
                "56" to "珞巴族",
                "57" to "其他",
                "58" to "外国血统中国籍人士")

        /**
         * Works with any of these maps; if two labels were equal, the first key in insertion order
         * would win, and null comes back when no label matches exactly.
         */
        fun getKeyByValue(value: String, params: Map<String, String>): String? {
            return params.entries.filter { it.value == value }.map { it.key }.firstOrNull()
        }

        fun getIdBySex(sex: String): String {
            for ((key, value) in SEXS) {
                    // Only an exact label match counts; an unknown label yields "-1", which is not
                    // a key of SEXS.
                    if (value == sex) return key
            }
            return "-1"
        }

        fun getIdByNation(nation: String): String {
            for ((key, value) in NATIONS) {
                    // This is a substring test, so a partial label matches the first entry whose
                    // label contains it; a label found nowhere falls back to "57", the code whose
                    // label is 其他.
                    if (value.contains(nation)) return key
            }
            return "57"
        }

        fun getNationById(id: String): String {
            for ((key, value) in NATIONS) {
                // Matches when the key contains id, so a one-character id such as "5" first
                // matches "05" and returns 苗族; with no match the label 其他 is returned, the same
                // label as code "57".
                if (key.contains(id)) return value
            }
            return "其他"
        }
    }
