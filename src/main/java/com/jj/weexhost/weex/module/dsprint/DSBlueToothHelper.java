/*
 * Maps Bluetooth printer names and addresses both ways in static maps. Scanned devices fill one
 * pair through adaptDevice, and buildMyPrint replaces the other pair wholesale with server data.
 * Lookups check the server pair first.
 */
package com.jj.weexhost.weex.module.dsprint;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * 简单的打印机小票工具类
 */
public class DSBlueToothHelper {

    private static Map<String, String> NAME_ADDRESS_MAP = new HashMap<>();
    private static Map<String, String> ADDRESS_NAME_MAP = new HashMap<>();

    /**
     * 我的打印机名称地址映射
     */
    private static Map<String, String> MY_NAME_ADDRESS_MAP = new HashMap<>();
    private static Map<String, String> MY_ADDRESS_NAME_MAP = new HashMap<>();


    /**
     * 检测，只有包含 BYG-P 或者 DL- 开头的打印机才会生成地址和名称的映射
     *
     * @param d 蓝牙对象
     * @return true是友好的打印机，false不友好(不会保存记录)
     */
    public static boolean adaptDevice(BluetoothDevice d) {
        String name = d.getName();
        String address = d.getAddress();
        // The && binds tighter than ||, so a device is kept only if its name is non-null and
        // starts with either prefix.
        if (name == null || !name.startsWith("BYG-P") && !name.startsWith("DL-")) {
            return false;
        }
        NAME_ADDRESS_MAP.put(name, address);
        ADDRESS_NAME_MAP.put(address, name);
        return true;
    }

    public static String getAddressByName(String name) {
        String address = MY_NAME_ADDRESS_MAP.get(name);
        if (address == null) {
            address = NAME_ADDRESS_MAP.get(name);
        }
        // Undoes the format of getNameByAddress(address, true), e.g. "P1\r\nADDR" gives "ADDR".
        if (address == null && name.contains("\r\n")) {
            //转成address
            address = name.split("\r\n")[1];
        }
        return address;
    }

    /**
     * @param address  地址
     * @param nextLine 是否加上\r\n地址
     * @return name
     */
    public static String getNameByAddress(String address, boolean nextLine) {
        // Server names are returned without the address line even when nextLine is true; an
        // unknown address gives null.
        String name = MY_ADDRESS_NAME_MAP.get(address);
        if (name != null) {
            return name;
        }
        name = ADDRESS_NAME_MAP.get(address);
        if (nextLine && name != null) {
            name += "\r\n" + address;
        }
        return name;
    }

    /**
     * Both maps are cleared first; if two names share an address, the reverse map keeps whichever
     * name comes last in iteration.
     */
    public static void buildMyPrint(Map<String, String> m) {
        MY_NAME_ADDRESS_MAP.clear();
        MY_NAME_ADDRESS_MAP.putAll(m);
        MY_ADDRESS_NAME_MAP.clear();
        for (String k : m.keySet()) {
            MY_ADDRESS_NAME_MAP.put(m.get(k), k);
        }
    }
}
