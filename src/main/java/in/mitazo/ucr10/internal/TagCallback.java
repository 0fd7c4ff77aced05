package in.mitazo.ucr10.internal;

/** Receives tag reports, and a call when reading stops. */
public interface TagCallback {
    void tagCallback(ReadTag tag);

    /**
     * Called once reading stops, and no tag report comes with it.
     */
    void StopReadCallBack();
}
