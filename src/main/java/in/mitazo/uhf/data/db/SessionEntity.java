package in.mitazo.uhf.data.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One saved scan. */
@Entity(tableName = "sessions")
public class SessionEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String name;
    /** Wall-clock milliseconds. */
    public long createdAt;
    public int uniqueTags;
    public long durationMs;
    public long totalReads;
}
