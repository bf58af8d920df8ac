package com.jj.weexhost.tool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The ID number check behind the ID-card screen's "next". */
public class IDCardUtilTest {

    @Test
    public void aValidNumberPasses() {
        assertEquals("", IDCardUtil.isValidate("11010519491231002X"));
        assertEquals("", IDCardUtil.isValidate("11010519491231002x"));
        assertEquals("", IDCardUtil.isValidate("320106199003071234"));
    }

    @Test
    public void eachKindOfInvalidNumberGivesItsReason() {
        assertEquals("请填写身份证号码", IDCardUtil.isValidate(""));
        assertEquals("身份证号码长度应该为18位", IDCardUtil.isValidate("110105194912310"));
        assertEquals("身份证号码前17位应为数字，最后一位应为数字或X", IDCardUtil.isValidate("1101051949123100ZX"));
        assertEquals("身份证地区编码错误", IDCardUtil.isValidate("99010519491231002X"));
        assertEquals("身份证出生日期无效", IDCardUtil.isValidate("11010519490231002X"));
        assertEquals("身份证出生日期不在有效范围", IDCardUtil.isValidate("11010518991231002X"));
        assertEquals("身份证出生日期不在有效范围", IDCardUtil.isValidate("11010520991231002X"));
        assertEquals("身份证校验码错误，不是合法的身份证号码", IDCardUtil.isValidate("110105194912310021"));
    }
}
