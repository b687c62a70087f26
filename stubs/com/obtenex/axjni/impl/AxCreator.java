// Stand-in for the Windows COM bridge (com.obtenex.axjni.impl, COM side of the ActiveX host): creates control sites.
// There is no COM here: a control site is inert but present. Creating a control succeeds, the site hands
// itself out as the control (no native pointer, so wrappers built on it record their vtable calls), and
// nothing is drawn. OLE document servers are not hosted.
package com.obtenex.axjni.impl;

import com.obtenex.axjni.IAmbients;
import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IUnknown;
import com.obtenex.util.Guid;

public class AxCreator implements IAxCreator {

    private int mTimeOut;

    public AxCreator() throws ComJniException {
    }

    public IAxCtlServer createAxCtl() throws ComJniException {
        return new ControlSite();
    }

    public IOleDoc createDoc(int hwnd, int x, int y, int width, int height) throws ComJniException {
        throw new ComJniException("OLE document servers are not available on this platform",
                "AxCreator.createDoc", 0x80004001, 0);
    }

    /** No native STA thread here: calls stay on the caller's thread. */
    public void startNativeThread() throws ComJniException {
    }

    public int getTimeOut() throws ComJniException {
        return mTimeOut;
    }

    public void setTimeOut(int timeOut) throws ComJniException {
        mTimeOut = timeOut;
    }

    public int release() {
        return 0;
    }

    public int getPtr() {
        return 0;
    }

    public int getAddRefPtr() {
        return 0;
    }

    public int QueryInterface(Guid iid) throws ComJniException {
        return 0;
    }

    /** The inert site of one control: it is the control, from create until destroy. */
    static class ControlSite implements IAxCtlServer, IAmbients {

        private boolean mCreated;

        public IUnknown getControl() {
            return mCreated ? this : null;
        }

        public void doVerb(int verb) {
        }

        public IUnknown getAmbients() {
            return this;
        }

        public void create(int hwnd, String progId, int flags) {
            mCreated = true;
        }

        public void createEx(int hwnd, String progId, String license, int flags) {
            mCreated = true;
        }

        public int getUnmarshalledRawContainer() {
            return 0;
        }

        public void setFocus() {
        }

        public void resize() {
        }

        public int getUnmarshalledRawUnknown() {
            return 0;
        }

        public void setParent(int hwnd) {
        }

        public void destroy() {
            mCreated = false;
        }

        public void setVisible(boolean visible) {
        }

        public void clip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
        }

        public int release() {
            return 0;
        }

        public int getPtr() {
            return 0;
        }

        public int getAddRefPtr() {
            return 0;
        }

        public int QueryInterface(Guid iid) {
            return 0;
        }
    }
}
