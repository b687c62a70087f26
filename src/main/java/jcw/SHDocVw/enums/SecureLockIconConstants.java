package jcw.SHDocVw.enums;

public interface SecureLockIconConstants {
    /**
     * Connection is not secure. For example, this can be in a non-secure browser state, disconnected from the network, FTP, NNTP, and so on.
     */
    public static final int secureLockIconUnsecure = 0x00000000;
    /**
     * Connection is not completely secure, meaning that some traffic is not secure.
     */
    public static final int secureLockIconMixed = 0x00000001;
    /**
     * Secure connection with unknown encryption key size.
     */
    public static final int secureLockIconSecureUnknownBits = 0x00000002;
    /**
     * Secure connection with low (40 bit) encryption key size.
     */
    public static final int secureLockIconSecure40Bit = 0x00000003;
    /**
     * Secure connection with medium (56 bit) encryption key size.
     */
    public static final int secureLockIconSecure56Bit = 0x00000004;
    /**
     * Secure connection with fortezza encryption.
     */
    public static final int secureLockIconSecureFortezza = 0x00000005;
    /**
     * Secure connection with high (128 bit) encryption key size.
     */
    public static final int secureLockIconSecure128Bit = 0x00000006;
}
