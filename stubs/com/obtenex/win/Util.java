// Stand-in for the Windows COM bridge (com.obtenex.win): native window helpers.
// There are no Win32 windows here, so a component has no window handle (0).
package com.obtenex.win;

import java.awt.Component;

public class Util {

    public static int getHWND(Component c) {
        return 0;
    }
}
