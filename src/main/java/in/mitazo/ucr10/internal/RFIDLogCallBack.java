package in.mitazo.ucr10.internal;

/** Mirrors raw frames for diagnostics. */
public interface RFIDLogCallBack {
    /**
     * SendMessageCallback takes outgoing frames and RecvMessageCallback takes incoming ones.
     */
    void SendMessageCallback(byte[] msg);

    void RecvMessageCallback(byte[] msg);
}
