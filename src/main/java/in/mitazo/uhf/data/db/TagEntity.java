package in.mitazo.uhf.data.db;

import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/** One tag of a saved session; it goes when its session goes. */
@Entity(tableName = "tags",
        foreignKeys = @ForeignKey(entity = SessionEntity.class, parentColumns = "id", childColumns = "sessionId",
                onDelete = ForeignKey.CASCADE),
        indices = @Index("sessionId"))
public class TagEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long sessionId;
    public String epc;
    public String type;
    public String userId;
    public String tid;
    public int peakRssi;
    public int frequency;
    public int phase;
    public int count;
    public long firstSeen;
    public long lastSeen;
}
