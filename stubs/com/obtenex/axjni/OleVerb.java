// Stand-in for the Windows COM bridge (com.obtenex.axjni, the ActiveX host): an OLE verb a control offers.
package com.obtenex.axjni;

public class OleVerb {
}
