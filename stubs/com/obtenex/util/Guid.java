// Stand-in for the Windows COM bridge (com.obtenex.util): a COM GUID (IID / CLSID).
package com.obtenex.util;

public class Guid {

    private final int data1;
    private final short data2;
    private final short data3;
    private final char[] data4;

    public Guid(int data1, short data2, short data3, char[] data4) {
        this.data1 = data1;
        this.data2 = data2;
        this.data3 = data3;
        this.data4 = new char[8];
        if (data4 != null) {
            System.arraycopy(data4, 0, this.data4, 0, Math.min(8, data4.length));
        }
    }

    /** The registry form, e.g. {8856F961-340A-11D0-A96B-00C04FD705A2} when the bracket is '{'. */
    public String toString(char bracket) {
        StringBuffer sb = new StringBuffer();
        sb.append(hex(data1, 8)).append('-').append(hex(data2 & 0xFFFF, 4)).append('-')
                .append(hex(data3 & 0xFFFF, 4)).append('-');
        for (int i = 0; i < 8; i++) {
            if (i == 2) {
                sb.append('-');
            }
            sb.append(hex(data4[i] & 0xFF, 2));
        }
        return (bracket == '{') ? "{" + sb + "}" : sb.toString();
    }

    public String toString() {
        return toString('{');
    }

    private static String hex(int value, int digits) {
        String s = Integer.toHexString(value).toUpperCase();
        while (s.length() < digits) {
            s = "0" + s;
        }
        return s.substring(s.length() - digits);
    }
}
