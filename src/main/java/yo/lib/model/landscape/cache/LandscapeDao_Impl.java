/*
 * Implements LandscapeDao over a RoomDatabase. insertAll writes the given entities inside one
 * transaction through an insertion adapter. Its INSERT OR REPLACE statement replaces any row with
 * the same landscape_id. getAll reads every row back into new entities. Booleans are stored as 0
 * or 1, and the two orientation infos are stored as JSON text through
 * LandscapeInfoEntityConverter. A null transform is stored as a NULL column and comes back as a
 * default OrientationInfo.
 */
package yo.lib.model.landscape.cache;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LandscapeDao_Impl implements LandscapeDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LandscapeInfoEntity> __insertionAdapterOfLandscapeInfoEntity;

  public LandscapeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter owns the insert statement and calls bind once for each entity passed to insert.
    this.__insertionAdapterOfLandscapeInfoEntity = new EntityInsertionAdapter<LandscapeInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // The placeholder order fixes the bind indexes below, from 1 for landscape_id to 8 for
        // files_expiration_gmt, so adding a column means changing both.
        return "INSERT OR REPLACE INTO `landscape` (`landscape_id`,`is_new`,`is_notified`,`is_reload_pending`,`timestamp`,`portrait_info`,`landscape_info`,`files_expiration_gmt`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LandscapeInfoEntity value) {
        if (value.landscapeId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.landscapeId);
        }
        final int _tmp;
        // Booleans are stored as integers, true as 1 and false as 0.
        _tmp = value.isNew ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isNotified ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isReloadPending ? 1 : 0;
        stmt.bindLong(4, _tmp_2);
        stmt.bindLong(5, value.timestamp);
        final String _tmp_3;
        // The converter returns null when the orientation info has no transform, and that is bound
        // as NULL.
        _tmp_3 = LandscapeInfoEntityConverter.stringFromOrientationInfo(value.portraitOrientationInfo);
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_3);
        }
        final String _tmp_4;
        _tmp_4 = LandscapeInfoEntityConverter.stringFromOrientationInfo(value.landscapeOrientationInfo);
        if (_tmp_4 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_4);
        }
        stmt.bindLong(8, value.filesExpirationGmt);
      }
    };
  }

  @Override
  public void insertAll(LandscapeInfoEntity... users) {
    // Room's check that this blocking method is not called inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // The batch commits as a whole: if any insert throws, setTransactionSuccessful is skipped and
    // endTransaction rolls every row back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLandscapeInfoEntity.insert(users);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<LandscapeInfoEntity> getAll() {
    final String _sql = "SELECT * FROM landscape";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs on the calling thread; the finally block below closes the cursor.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once by name, and a missing column throws, which signals a
      // schema that does not match the entity.
      final int _cursorIndexOfLandscapeId = CursorUtil.getColumnIndexOrThrow(_cursor, "landscape_id");
      final int _cursorIndexOfIsNew = CursorUtil.getColumnIndexOrThrow(_cursor, "is_new");
      final int _cursorIndexOfIsNotified = CursorUtil.getColumnIndexOrThrow(_cursor, "is_notified");
      final int _cursorIndexOfIsReloadPending = CursorUtil.getColumnIndexOrThrow(_cursor, "is_reload_pending");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfPortraitOrientationInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "portrait_info");
      final int _cursorIndexOfLandscapeOrientationInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "landscape_info");
      final int _cursorIndexOfFilesExpirationGmt = CursorUtil.getColumnIndexOrThrow(_cursor, "files_expiration_gmt");
      // Sized to the row count; an empty table gives an empty list, never null.
      final List<LandscapeInfoEntity> _result = new ArrayList<LandscapeInfoEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LandscapeInfoEntity _item;
        _item = new LandscapeInfoEntity();
        _item.landscapeId = _cursor.getString(_cursorIndexOfLandscapeId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsNew);
        // Any non-zero value reads as true, the reverse of the 1/0 mapping on insert.
        _item.isNew = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsNotified);
        _item.isNotified = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsReloadPending);
        _item.isReloadPending = _tmp_2 != 0;
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfPortraitOrientationInfo);
        // A NULL column arrives as null, and the converter answers it with a fresh default
        // OrientationInfo.
        _item.portraitOrientationInfo = LandscapeInfoEntityConverter.orientationInfoFromString(_tmp_3);
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfLandscapeOrientationInfo);
        _item.landscapeOrientationInfo = LandscapeInfoEntityConverter.orientationInfoFromString(_tmp_4);
        _item.filesExpirationGmt = _cursor.getLong(_cursorIndexOfFilesExpirationGmt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query happen even when a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }
}
