// Stand-in for the Windows COM bridge (com.obtenex.comjni): a block of native memory handed to a COM call.
// No native memory exists here; the type only carries the parameter.
package com.obtenex.comjni;

public class NativeMemory {
}
