package in.mitazo.uhf.data.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface SessionDao {

    @Insert
    long insertSession(SessionEntity s);

    @Insert
    void insertTags(List<TagEntity> tags);

    @Query("SELECT * FROM sessions ORDER BY createdAt DESC")
    List<SessionEntity> getAllSessions();

    /** Sessions whose name holds the query. */
    @Query("SELECT * FROM sessions WHERE name LIKE '%' || :query || '%' ORDER BY createdAt DESC")
    List<SessionEntity> searchSessions(String query);

    @Query("SELECT * FROM tags WHERE sessionId = :sessionId ORDER BY firstSeen")
    List<TagEntity> getTags(long sessionId);

    /** Its tags go with it (cascade). */
    @Delete
    void deleteSession(SessionEntity s);

    /** Every session, and with them every tag (cascade). */
    @Query("DELETE FROM sessions")
    void clearAllSessions();

    @Update
    void updateSession(SessionEntity s);
}
