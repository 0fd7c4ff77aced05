/*
 * Saves and loads scan sessions and their tags through the session DAO, with every database call
 * on one background thread and every result delivered on the main thread. Each public method
 * queues one task on the single-thread executor, so tasks run one at a time in the order they were
 * submitted. Callbacks and done runnables are posted to the main looper and are skipped when null.
 */
package in.mitazo.uhf.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import in.mitazo.uhf.data.db.AppDatabase;
import in.mitazo.uhf.data.db.SessionDao;
import in.mitazo.uhf.data.db.SessionEntity;
import in.mitazo.uhf.data.db.TagEntity;
import in.mitazo.uhf.rfid.TagReading;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SessionRepository {

    public interface Callback<T> {
        void onResult(T result);
    }

    private final SessionDao dao;
    /**
     * One worker thread, so a load queued after a save always sees the saved rows.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    public SessionRepository(Context ctx) {
        dao = AppDatabase.get(ctx).sessionDao();
    }

    /** Persist a session + its tags. */
    public void saveSession(String name, List<TagReading> tags, long durationMs, Callback<Long> cb) {
        io.execute(() -> {
            SessionEntity s = new SessionEntity();
            // A null or blank name is stored as "Session".
            s.name = (name == null || name.trim().isEmpty()) ? "Session" : name.trim();
            s.createdAt = System.currentTimeMillis();
            s.uniqueTags = tags.size();
            s.durationMs = durationMs;
            // uniqueTags is the list size, while totalReads sums each tag's count; for example,
            // two tags with counts 3 and 5 give 2 and 8.
            long total = 0;
            for (TagReading t : tags) total += t.count;
            s.totalReads = total;
            // The session row goes in first because its returned id becomes the sessionId of every
            // tag row.
            long id = dao.insertSession(s);

            List<TagEntity> rows = new ArrayList<>(tags.size());
            for (TagReading t : tags) {
                TagEntity e = new TagEntity();
                e.sessionId = id;
                e.epc = t.epc;
                // Null type, userId and tid are stored as "RFID", "" and "".
                e.type = t.type == null ? "RFID" : t.type;
                e.userId = t.userId == null ? "" : t.userId;
                e.tid = t.tid == null ? "" : t.tid;
                e.peakRssi = t.peakRssi;
                e.frequency = t.frequency;
                e.phase = t.phase;
                e.count = t.count;
                e.firstSeen = t.firstSeen;
                e.lastSeen = t.lastSeen;
                rows.add(e);
            }
            dao.insertTags(rows);
            post(cb, id);
        });
    }

    public void loadSessions(String query, Callback<List<SessionEntity>> cb) {
        io.execute(() -> {
            // A null or blank query lists every session; otherwise the trimmed text is searched.
            List<SessionEntity> list = (query == null || query.trim().isEmpty())
                    ? dao.getAllSessions() : dao.searchSessions(query.trim());
            post(cb, list);
        });
    }

    public void loadTags(long sessionId, Callback<List<TagEntity>> cb) {
        io.execute(() -> post(cb, dao.getTags(sessionId)));
    }

    public void deleteSession(SessionEntity s, Runnable done) {
        io.execute(() -> { dao.deleteSession(s); if (done != null) main.post(done); });
    }

    public void clearAllSessions(Runnable done) {
        io.execute(() -> { dao.clearAllSessions(); if (done != null) main.post(done); });
    }

    public void rename(SessionEntity s, String newName, Runnable done) {
        // The passed entity itself is renamed on the worker thread before the update.
        io.execute(() -> { s.name = newName; dao.updateSession(s); if (done != null) main.post(done); });
    }

    private <T> void post(Callback<T> cb, T value) {
        if (cb != null) main.post(() -> cb.onResult(value));
    }
}
