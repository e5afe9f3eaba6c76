/*
 * Stores chat history in SQLite as a history row per chat, holding its formatted start time, plus
 * message rows that point back to it through history_id. A chat begins with newHistory, and every
 * later insertMsg files its message under the newest history row, so the two must be called in
 * that order. The query methods hand open cursors to callers, who must close them. The delete
 * methods remove a chat's message rows themselves, because no foreign key ties messages to
 * history.
 */
package com.solvador.wifimessenger.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DatabaseHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "chat_history.db";
    /**
     * Raising this runs onUpgrade, which drops both tables and rebuilds them empty, so every
     * stored chat is lost.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT)");
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, history_id INTEGER, " +
                "msg TEXT, time TEXT, chat_type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS history");
        onCreate(db);
    }

    public void newHistory() {
        // The pattern uses hh with a, so the time is on a 12-hour clock followed by the AM/PM
        // marker. The text is stored as is and never parsed back.
        String date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm a"));
        getWritableDatabase().execSQL("INSERT INTO history (date) VALUES (?)", new Object[]{date});
    }

    public void insertMsg(String msg, String time, String chat_type) {
        // history_id comes from MAX(id), the newest history row, so after two newHistory calls
        // every later message belongs to the second chat. If the history table is empty, MAX(id)
        // is NULL and the message is stored with a NULL history_id, which getChatData never
        // matches.
        getWritableDatabase().execSQL("INSERT INTO messages (history_id, msg, time, chat_type) " +
                "SELECT MAX(id), ?, ?, ? FROM history", new Object[]{msg, time, chat_type});
    }

    public Cursor getMainTableData() {
        // Ids autoincrement, so id order is creation order, oldest chat first.
        return getReadableDatabase().rawQuery("SELECT id, date FROM history ORDER BY id", null);
    }

    public Cursor getChatData(String id) {
        // The history id arrives as text and is bound as a parameter; the INTEGER column's
        // affinity makes it compare as a number. Messages come back oldest first.
        return getReadableDatabase().rawQuery(
                "SELECT msg, time, chat_type FROM messages WHERE history_id = ? ORDER BY id", new String[]{id});
    }

    public void deleteChat(String id) {
        SQLiteDatabase db = getWritableDatabase();
        // Messages are removed before their history row. In deleteAllChats, null where-clauses
        // delete every row.
        db.delete("messages", "history_id = ?", new String[]{id});
        db.delete("history", "id = ?", new String[]{id});
    }

    public void deleteAllChats() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("messages", null, null);
        db.delete("history", null, null);
    }

}
