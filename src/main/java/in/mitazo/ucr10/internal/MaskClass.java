/*
 * Plain holder for one select mask: MaskAdr, MaskLen, MaskMem and a 96-byte MaskData buffer.
 */
package in.mitazo.ucr10.internal;

/** A select mask. */
public class MaskClass {
    public byte[] MaskAdr = new byte[2];
    public byte MaskLen;
    public byte MaskMem;
    public byte[] MaskData = new byte[96];
}
