package com.brivorio.master.model;

/** Base64 text of the embedded files (FileModel, FilesModel), over java.util.Base64. */
class Base64 {

    static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }

    static String encodeBytes(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
