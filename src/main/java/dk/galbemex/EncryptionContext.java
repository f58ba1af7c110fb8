/*
 * Holds encryption settings as public mutable fields. The four strings start empty, bVerifyPeer
 * starts false, bVerifyClientOnce starts true and nVerifyDepth starts at 0.
 */
package dk.galbemex;

public class EncryptionContext {
    public EncryptionContext() {
        szCertificateFile = "";
        szPrivateKeyFile = "";
        szCAFile = "";
        szCADir = "";
        bVerifyPeer = false;
        bVerifyClientOnce = true;
        nVerifyDepth = 0;
    }

    public String szCertificateFile;
    public String szPrivateKeyFile;
    public String szCAFile;
    public String szCADir;
    public boolean bVerifyPeer;
    public boolean bVerifyClientOnce;
    public int nVerifyDepth;
}
