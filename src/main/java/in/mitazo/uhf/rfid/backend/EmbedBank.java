package in.mitazo.uhf.rfid.backend;

/** The bank read along with every inventory read; null stands for off. */
public enum EmbedBank { TID, USER, RFU }
