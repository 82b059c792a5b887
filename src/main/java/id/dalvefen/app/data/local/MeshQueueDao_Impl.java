/*
 * Stores and reads rows of a `mesh_queue` table through Room, on behalf of the MeshQueueDao
 * interface. Rows come in through two insert adapters: one keeps an existing row on conflict, the
 * other overwrites it. Five reusable UPDATE statements flip per-message flags or move its retry
 * time, and every one of them locates the row by msgIdHex. Reads pick due relay rows, due
 * originated rows awaiting acknowledgement, rows not yet uploaded, live pending counts and the
 * whole table. Every suspend method hands a Callable to CoroutinesRoom.execute; writes run inside
 * a transaction, and each pooled statement is acquired before binding and released in a finally
 * block.
 */
package id.dalvefen.app.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Every row mapping here is positional over the same 14 columns. Insert binds them as indices 1 to
 * 14, and reads rebuild a MeshQueueEntity with constructor arguments in that same order, so adding
 * or reordering a column means changing the insert SQL, both bind methods and all five read loops
 * together.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MeshQueueDao_Impl implements MeshQueueDao {
  // The single database handle shared by the adapters, the prepared statements, every execute call
  // and both flows. Transactions begun on it wrap each write below.
  private final RoomDatabase __db;

  // Backs insertIfNew. Because the SQL uses INSERT OR IGNORE, a row that hits a uniqueness
  // conflict is skipped and the stored row keeps its flags, attempts and times.
  private final EntityInsertionAdapter<MeshQueueEntity> __insertionAdapterOfMeshQueueEntity;

  // Backs replaceAll. INSERT OR REPLACE deletes a conflicting row and writes the new one, so every
  // column, including flags and attempts, comes from the supplied entity.
  private final EntityInsertionAdapter<MeshQueueEntity> __replaceAdapterOfMeshQueueEntity;

  // Prepared UPDATE shared across calls. It is acquired for one use and released afterwards so
  // that concurrent callers do not bind over each other's arguments.
  private final SharedSQLiteStatement __preparedStmtOfMarkTransmittedViaMesh;

  // Shared UPDATE that sets both acked and transmittedViaMesh for one msgIdHex.
  private final SharedSQLiteStatement __preparedStmtOfMarkAcked;

  // Shared UPDATE that increments attempts and sets a new nextTransmitAt in one statement.
  private final SharedSQLiteStatement __preparedStmtOfRecordAttempt;

  // Shared UPDATE that sets only nextTransmitAt and leaves attempts as it is.
  private final SharedSQLiteStatement __preparedStmtOfReschedule;

  // Shared UPDATE that sets the uploadedViaGateway flag for one msgIdHex.
  private final SharedSQLiteStatement __preparedStmtOfMarkUploadedViaGateway;

  // Only builds the adapters and statements and binds them to the database. No SQL runs here; each
  // query string is requested from createQuery when its statement is first used.
  public MeshQueueDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMeshQueueEntity = new EntityInsertionAdapter<MeshQueueEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column list fixes the meaning of placeholders 1 to 14, and bind below must fill them
        // in exactly this order.
        return "INSERT OR IGNORE INTO `mesh_queue` (`msgIdHex`,`rawPacketB64`,`priority`,`ttlHops`,`msgType`,`localMsgId`,`createdAt`,`nextTransmitAt`,`transmittedViaMesh`,`uploadedViaGateway`,`expectsAck`,`acked`,`attempts`,`expiresAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MeshQueueEntity entity) {
        // msgIdHex and rawPacketB64 are bound with no null check, so callers must always supply
        // both. localMsgId is the only column with a NULL branch.
        statement.bindString(1, entity.getMsgIdHex());
        statement.bindString(2, entity.getRawPacketB64());
        statement.bindLong(3, entity.getPriority());
        statement.bindLong(4, entity.getTtlHops());
        statement.bindLong(5, entity.getMsgType());
        // A null localMsgId is written as SQL NULL rather than skipped, so the placeholder count
        // stays at 14.
        if (entity.getLocalMsgId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLocalMsgId());
        }
        statement.bindLong(7, entity.getCreatedAt());
        statement.bindLong(8, entity.getNextTransmitAt());
        // Booleans are stored as 0 or 1 because the queries below test the flags with = 0 and = 1.
        // For example, expectsAck true is written as 1 and is then matched by pollReadyOriginated.
        final int _tmp = entity.getTransmittedViaMesh() ? 1 : 0;
        statement.bindLong(9, _tmp);
        final int _tmp_1 = entity.getUploadedViaGateway() ? 1 : 0;
        statement.bindLong(10, _tmp_1);
        final int _tmp_2 = entity.getExpectsAck() ? 1 : 0;
        statement.bindLong(11, _tmp_2);
        final int _tmp_3 = entity.getAcked() ? 1 : 0;
        statement.bindLong(12, _tmp_3);
        // attempts and expiresAt come straight from the entity. An expiresAt of 0 is treated by
        // both poll queries as never expiring.
        statement.bindLong(13, entity.getAttempts());
        statement.bindLong(14, entity.getExpiresAt());
      }
    };
    // Uses the same binding as the ignore adapter and differs only in conflict handling. Its
    // indices must stay in step with that adapter and with the read side.
    this.__replaceAdapterOfMeshQueueEntity = new EntityInsertionAdapter<MeshQueueEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // On a conflict, REPLACE removes the old row before inserting, so counters and flags
        // stored earlier are not carried over.
        return "INSERT OR REPLACE INTO `mesh_queue` (`msgIdHex`,`rawPacketB64`,`priority`,`ttlHops`,`msgType`,`localMsgId`,`createdAt`,`nextTransmitAt`,`transmittedViaMesh`,`uploadedViaGateway`,`expectsAck`,`acked`,`attempts`,`expiresAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MeshQueueEntity entity) {
        statement.bindString(1, entity.getMsgIdHex());
        statement.bindString(2, entity.getRawPacketB64());
        statement.bindLong(3, entity.getPriority());
        statement.bindLong(4, entity.getTtlHops());
        statement.bindLong(5, entity.getMsgType());
        // Same NULL handling for localMsgId as the ignore adapter, so a restored row keeps its
        // null.
        if (entity.getLocalMsgId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLocalMsgId());
        }
        statement.bindLong(7, entity.getCreatedAt());
        statement.bindLong(8, entity.getNextTransmitAt());
        // Same 0/1 encoding, so that rows written through replaceAll match the flag tests in the
        // poll and count queries.
        final int _tmp = entity.getTransmittedViaMesh() ? 1 : 0;
        statement.bindLong(9, _tmp);
        final int _tmp_1 = entity.getUploadedViaGateway() ? 1 : 0;
        statement.bindLong(10, _tmp_1);
        final int _tmp_2 = entity.getExpectsAck() ? 1 : 0;
        statement.bindLong(11, _tmp_2);
        final int _tmp_3 = entity.getAcked() ? 1 : 0;
        statement.bindLong(12, _tmp_3);
        statement.bindLong(13, entity.getAttempts());
        statement.bindLong(14, entity.getExpiresAt());
      }
    };
    this.__preparedStmtOfMarkTransmittedViaMesh = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // A msgIdHex that matches no row updates zero rows and raises no error.
        final String _query = "UPDATE mesh_queue SET transmittedViaMesh = 1 WHERE msgIdHex = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAcked = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Setting transmittedViaMesh together with acked also removes the row from
        // observePendingMeshCount, which counts transmittedViaMesh = 0 rows.
        final String _query = "UPDATE mesh_queue SET acked = 1, transmittedViaMesh = 1 WHERE msgIdHex = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRecordAttempt = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholder 1 is the new time and placeholder 2 is msgIdHex. The increment happens
        // inside SQLite, so a row with attempts 2 becomes 3 with no read first.
        final String _query = "UPDATE mesh_queue SET attempts = attempts + 1, nextTransmitAt = ? WHERE msgIdHex = ?";
        return _query;
      }
    };
    this.__preparedStmtOfReschedule = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Unlike recordAttempt, this moves the due time without counting an attempt. A row at
        // attempts 3 stays at 3.
        final String _query = "UPDATE mesh_queue SET nextTransmitAt = ? WHERE msgIdHex = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkUploadedViaGateway = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only this flag changes. Mesh and ack flags are left alone, so the row may still be
        // picked by the mesh polls.
        final String _query = "UPDATE mesh_queue SET uploadedViaGateway = 1 WHERE msgIdHex = ?";
        return _query;
      }
    };
  }

  // Completes with the new row id from insertAndReturnId. When the IGNORE conflict skips the row,
  // Android reports -1, which lets a caller tell a new message from one already queued. The true
  // argument asks Room to treat this as a transactional write.
  @Override
  public Object insertIfNew(final MeshQueueEntity entry, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // The insert is committed only if setTransactionSuccessful is reached. An exception skips
        // it, and endTransaction in finally then rolls the insert back.
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfMeshQueueEntity.insertAndReturnId(entry);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes the whole list in one transaction, so one failing row rolls back all of them. An empty
  // list writes nothing. Rows already in the table but absent from the list are kept, because only
  // conflicting rows are replaced.
  @Override
  public Object replaceAll(final List<MeshQueueEntity> rows,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Each row goes through the REPLACE adapter in turn inside the open transaction.
          __replaceAdapterOfMeshQueueEntity.insert(rows);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Completes with Unit after at most one row's transmittedViaMesh becomes 1. An unknown id simply
  // changes nothing.
  @Override
  public Object markTransmittedViaMesh(final String msgIdHex,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is taken from its shared slot and bound before the transaction begins. The
        // outer finally returns it even when the update or the transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkTransmittedViaMesh.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, msgIdHex);
        try {
          __db.beginTransaction();
          try {
            // Runs inside the transaction begun just above, so the change commits only after
            // setTransactionSuccessful.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Release must come after endTransaction, because releasing earlier would let another
          // caller rebind the statement while this one is still using it.
          __preparedStmtOfMarkTransmittedViaMesh.release(_stmt);
        }
      }
    }, $completion);
  }

  // Completes with Unit after the acked and transmittedViaMesh flags are set for the given id. The
  // row then stops matching pollReadyOriginated, which requires acked = 0.
  @Override
  public Object markAcked(final String msgIdHex, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Same acquire, bind, transact, release order as the other shared updates, with msgIdHex
        // as the only argument.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAcked.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, msgIdHex);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkAcked.release(_stmt);
        }
      }
    }, $completion);
  }

  // Records one more send and the time of the next one. Because pollReadyOriginated requires
  // nextTransmitAt <= now, a nextAt in the future keeps the row out of the polls until that time
  // passes.
  @Override
  public Object recordAttempt(final String msgIdHex, final long nextAt,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRecordAttempt.acquire();
        int _argIndex = 1;
        // The bind order follows the SQL: nextAt fills placeholder 1 and msgIdHex fills
        // placeholder 2. Swapping them would bind the time into the WHERE clause.
        _stmt.bindLong(_argIndex, nextAt);
        _argIndex = 2;
        _stmt.bindString(_argIndex, msgIdHex);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfRecordAttempt.release(_stmt);
        }
      }
    }, $completion);
  }

  // Pushes the due time without touching attempts. With now 1000 and nextAt 1500, polls at 1000
  // through 1499 skip the row and a poll at 1500 includes it.
  @Override
  public Object reschedule(final String msgIdHex, final long nextAt,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfReschedule.acquire();
        int _argIndex = 1;
        // Placeholder 1 is the time and placeholder 2 is the id, as in recordAttempt.
        _stmt.bindLong(_argIndex, nextAt);
        _argIndex = 2;
        _stmt.bindString(_argIndex, msgIdHex);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfReschedule.release(_stmt);
        }
      }
    }, $completion);
  }

  // Completes with Unit once uploadedViaGateway is 1. From then on the row leaves
  // pollPendingGatewayUpload and the pending gateway count.
  @Override
  public Object markUploadedViaGateway(final String msgIdHex,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Same statement lifecycle as the other updates: acquire, bind, transact, then release in
        // the outer finally.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkUploadedViaGateway.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, msgIdHex);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkUploadedViaGateway.release(_stmt);
        }
      }
    }, $completion);
  }

  // A plain read with no transaction, shown by the false argument. The cancellation signal lets a
  // cancelled coroutine abort the running query. Completes with null when no row has this id.
  @Override
  public Object findByMsgIdHex(final String msgIdHex,
      final Continuation<? super MeshQueueEntity> $completion) {
    final String _sql = "SELECT * FROM mesh_queue WHERE msgIdHex = ? LIMIT 1";
    // The query object comes from Room's pool sized for one argument. It is returned to the pool
    // in the finally block below, after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, msgIdHex);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MeshQueueEntity>() {
      @Override
      @Nullable
      public MeshQueueEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, and the lookup throws if one is missing, so the column
          // order of SELECT * does not affect the mapping.
          final int _cursorIndexOfMsgIdHex = CursorUtil.getColumnIndexOrThrow(_cursor, "msgIdHex");
          final int _cursorIndexOfRawPacketB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "rawPacketB64");
          final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
          final int _cursorIndexOfTtlHops = CursorUtil.getColumnIndexOrThrow(_cursor, "ttlHops");
          final int _cursorIndexOfMsgType = CursorUtil.getColumnIndexOrThrow(_cursor, "msgType");
          final int _cursorIndexOfLocalMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "localMsgId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfNextTransmitAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextTransmitAt");
          final int _cursorIndexOfTransmittedViaMesh = CursorUtil.getColumnIndexOrThrow(_cursor, "transmittedViaMesh");
          final int _cursorIndexOfUploadedViaGateway = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedViaGateway");
          final int _cursorIndexOfExpectsAck = CursorUtil.getColumnIndexOrThrow(_cursor, "expectsAck");
          final int _cursorIndexOfAcked = CursorUtil.getColumnIndexOrThrow(_cursor, "acked");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
          final MeshQueueEntity _result;
          // LIMIT 1 yields at most one row. When moveToFirst fails the result is null rather than
          // an exception.
          if (_cursor.moveToFirst()) {
            final String _tmpMsgIdHex;
            _tmpMsgIdHex = _cursor.getString(_cursorIndexOfMsgIdHex);
            final String _tmpRawPacketB64;
            _tmpRawPacketB64 = _cursor.getString(_cursorIndexOfRawPacketB64);
            final int _tmpPriority;
            _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
            final int _tmpTtlHops;
            _tmpTtlHops = _cursor.getInt(_cursorIndexOfTtlHops);
            final int _tmpMsgType;
            _tmpMsgType = _cursor.getInt(_cursorIndexOfMsgType);
            final String _tmpLocalMsgId;
            // localMsgId is checked with isNull first, because getString on a NULL column would
            // not tell NULL apart clearly from stored text.
            if (_cursor.isNull(_cursorIndexOfLocalMsgId)) {
              _tmpLocalMsgId = null;
            } else {
              _tmpLocalMsgId = _cursor.getString(_cursorIndexOfLocalMsgId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpNextTransmitAt;
            _tmpNextTransmitAt = _cursor.getLong(_cursorIndexOfNextTransmitAt);
            final boolean _tmpTransmittedViaMesh;
            final int _tmp;
            // Any nonzero integer reads as true, so 1 maps to true and 0 maps to false, mirroring
            // the 0/1 written by bind.
            _tmp = _cursor.getInt(_cursorIndexOfTransmittedViaMesh);
            _tmpTransmittedViaMesh = _tmp != 0;
            final boolean _tmpUploadedViaGateway;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUploadedViaGateway);
            _tmpUploadedViaGateway = _tmp_1 != 0;
            final boolean _tmpExpectsAck;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfExpectsAck);
            _tmpExpectsAck = _tmp_2 != 0;
            final boolean _tmpAcked;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfAcked);
            _tmpAcked = _tmp_3 != 0;
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final long _tmpExpiresAt;
            _tmpExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
            // Arguments follow the constructor's positional order, the same order as the insert
            // column list.
            _result = new MeshQueueEntity(_tmpMsgIdHex,_tmpRawPacketB64,_tmpPriority,_tmpTtlHops,_tmpMsgType,_tmpLocalMsgId,_tmpCreatedAt,_tmpNextTransmitAt,_tmpTransmittedViaMesh,_tmpUploadedViaGateway,_tmpExpectsAck,_tmpAcked,_tmpAttempts,_tmpExpiresAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The pooled query is released only after the cursor is closed, on both the found and
          // the not-found path.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Completes with true when any row has this msgIdHex, whatever its flags or expiry. An expired
  // or already uploaded message still counts as seen.
  @Override
  public Object hasSeen(final String msgIdHex, final Continuation<? super Boolean> $completion) {
    // EXISTS always returns one row holding 0 or 1, so the subquery stops at the first match
    // instead of counting.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM mesh_queue WHERE msgIdHex = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, msgIdHex);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          // The false fallback only covers an empty cursor, which EXISTS does not normally
          // produce.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp != 0;
          } else {
            _result = false;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Picks up to 20 rows that are not yet transmitted, not expecting an ack, due and not expired,
  // oldest createdAt first. With now 1000, a row at nextTransmitAt 900 and expiresAt 0 is picked;
  // the same row with expiresAt 1000 is not, because expiry must be strictly later than now.
  @Override
  public Object pollReadyRelay(final long now,
      final Continuation<? super List<MeshQueueEntity>> $completion) {
    final String _sql = "SELECT * FROM mesh_queue WHERE transmittedViaMesh = 0 AND expectsAck = 0 AND nextTransmitAt <= ? AND (expiresAt = 0 OR expiresAt > ?) ORDER BY createdAt ASC, nextTransmitAt ASC LIMIT 20";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The same now fills both placeholders, one for the due check and one for the expiry check, so
    // both compare against one instant.
    _statement.bindLong(_argIndex, now);
    _argIndex = 2;
    _statement.bindLong(_argIndex, now);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MeshQueueEntity>>() {
      @Override
      @NonNull
      public List<MeshQueueEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfMsgIdHex = CursorUtil.getColumnIndexOrThrow(_cursor, "msgIdHex");
          final int _cursorIndexOfRawPacketB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "rawPacketB64");
          final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
          final int _cursorIndexOfTtlHops = CursorUtil.getColumnIndexOrThrow(_cursor, "ttlHops");
          final int _cursorIndexOfMsgType = CursorUtil.getColumnIndexOrThrow(_cursor, "msgType");
          final int _cursorIndexOfLocalMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "localMsgId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfNextTransmitAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextTransmitAt");
          final int _cursorIndexOfTransmittedViaMesh = CursorUtil.getColumnIndexOrThrow(_cursor, "transmittedViaMesh");
          final int _cursorIndexOfUploadedViaGateway = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedViaGateway");
          final int _cursorIndexOfExpectsAck = CursorUtil.getColumnIndexOrThrow(_cursor, "expectsAck");
          final int _cursorIndexOfAcked = CursorUtil.getColumnIndexOrThrow(_cursor, "acked");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
          // The list is pre-sized from the cursor count. No matching rows give an empty list,
          // never null.
          final List<MeshQueueEntity> _result = new ArrayList<MeshQueueEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MeshQueueEntity _item;
            final String _tmpMsgIdHex;
            _tmpMsgIdHex = _cursor.getString(_cursorIndexOfMsgIdHex);
            final String _tmpRawPacketB64;
            _tmpRawPacketB64 = _cursor.getString(_cursorIndexOfRawPacketB64);
            final int _tmpPriority;
            _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
            final int _tmpTtlHops;
            _tmpTtlHops = _cursor.getInt(_cursorIndexOfTtlHops);
            final int _tmpMsgType;
            _tmpMsgType = _cursor.getInt(_cursorIndexOfMsgType);
            final String _tmpLocalMsgId;
            if (_cursor.isNull(_cursorIndexOfLocalMsgId)) {
              _tmpLocalMsgId = null;
            } else {
              _tmpLocalMsgId = _cursor.getString(_cursorIndexOfLocalMsgId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpNextTransmitAt;
            _tmpNextTransmitAt = _cursor.getLong(_cursorIndexOfNextTransmitAt);
            final boolean _tmpTransmittedViaMesh;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfTransmittedViaMesh);
            _tmpTransmittedViaMesh = _tmp != 0;
            final boolean _tmpUploadedViaGateway;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUploadedViaGateway);
            _tmpUploadedViaGateway = _tmp_1 != 0;
            final boolean _tmpExpectsAck;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfExpectsAck);
            _tmpExpectsAck = _tmp_2 != 0;
            final boolean _tmpAcked;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfAcked);
            _tmpAcked = _tmp_3 != 0;
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final long _tmpExpiresAt;
            _tmpExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
            _item = new MeshQueueEntity(_tmpMsgIdHex,_tmpRawPacketB64,_tmpPriority,_tmpTtlHops,_tmpMsgType,_tmpLocalMsgId,_tmpCreatedAt,_tmpNextTransmitAt,_tmpTransmittedViaMesh,_tmpUploadedViaGateway,_tmpExpectsAck,_tmpAcked,_tmpAttempts,_tmpExpiresAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Picks rows that expect an ack and are not yet acked, under the same due, expiry, order and
  // 20-row limit as the relay poll. transmittedViaMesh is not tested here, so a sent row keeps
  // coming back each time its nextTransmitAt passes until markAcked runs. recordAttempt or
  // reschedule are what space out those repeats.
  @Override
  public Object pollReadyOriginated(final long now,
      final Continuation<? super List<MeshQueueEntity>> $completion) {
    final String _sql = "SELECT * FROM mesh_queue WHERE expectsAck = 1 AND acked = 0 AND nextTransmitAt <= ? AND (expiresAt = 0 OR expiresAt > ?) ORDER BY createdAt ASC, nextTransmitAt ASC LIMIT 20";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Placeholders 1 and 2 both take now, for nextTransmitAt <= now and expiresAt > now.
    _statement.bindLong(_argIndex, now);
    _argIndex = 2;
    _statement.bindLong(_argIndex, now);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MeshQueueEntity>>() {
      @Override
      @NonNull
      public List<MeshQueueEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfMsgIdHex = CursorUtil.getColumnIndexOrThrow(_cursor, "msgIdHex");
          final int _cursorIndexOfRawPacketB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "rawPacketB64");
          final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
          final int _cursorIndexOfTtlHops = CursorUtil.getColumnIndexOrThrow(_cursor, "ttlHops");
          final int _cursorIndexOfMsgType = CursorUtil.getColumnIndexOrThrow(_cursor, "msgType");
          final int _cursorIndexOfLocalMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "localMsgId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfNextTransmitAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextTransmitAt");
          final int _cursorIndexOfTransmittedViaMesh = CursorUtil.getColumnIndexOrThrow(_cursor, "transmittedViaMesh");
          final int _cursorIndexOfUploadedViaGateway = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedViaGateway");
          final int _cursorIndexOfExpectsAck = CursorUtil.getColumnIndexOrThrow(_cursor, "expectsAck");
          final int _cursorIndexOfAcked = CursorUtil.getColumnIndexOrThrow(_cursor, "acked");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
          // Rows are mapped exactly as in the relay poll. Only the WHERE clause differs between
          // the two methods.
          final List<MeshQueueEntity> _result = new ArrayList<MeshQueueEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MeshQueueEntity _item;
            final String _tmpMsgIdHex;
            _tmpMsgIdHex = _cursor.getString(_cursorIndexOfMsgIdHex);
            final String _tmpRawPacketB64;
            _tmpRawPacketB64 = _cursor.getString(_cursorIndexOfRawPacketB64);
            final int _tmpPriority;
            _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
            final int _tmpTtlHops;
            _tmpTtlHops = _cursor.getInt(_cursorIndexOfTtlHops);
            final int _tmpMsgType;
            _tmpMsgType = _cursor.getInt(_cursorIndexOfMsgType);
            final String _tmpLocalMsgId;
            if (_cursor.isNull(_cursorIndexOfLocalMsgId)) {
              _tmpLocalMsgId = null;
            } else {
              _tmpLocalMsgId = _cursor.getString(_cursorIndexOfLocalMsgId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpNextTransmitAt;
            _tmpNextTransmitAt = _cursor.getLong(_cursorIndexOfNextTransmitAt);
            final boolean _tmpTransmittedViaMesh;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfTransmittedViaMesh);
            _tmpTransmittedViaMesh = _tmp != 0;
            final boolean _tmpUploadedViaGateway;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUploadedViaGateway);
            _tmpUploadedViaGateway = _tmp_1 != 0;
            final boolean _tmpExpectsAck;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfExpectsAck);
            _tmpExpectsAck = _tmp_2 != 0;
            final boolean _tmpAcked;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfAcked);
            _tmpAcked = _tmp_3 != 0;
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final long _tmpExpiresAt;
            _tmpExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
            _item = new MeshQueueEntity(_tmpMsgIdHex,_tmpRawPacketB64,_tmpPriority,_tmpTtlHops,_tmpMsgType,_tmpLocalMsgId,_tmpCreatedAt,_tmpNextTransmitAt,_tmpTransmittedViaMesh,_tmpUploadedViaGateway,_tmpExpectsAck,_tmpAcked,_tmpAttempts,_tmpExpiresAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns up to 30 rows with uploadedViaGateway = 0, oldest createdAt first. There is no time or
  // expiry filter, so acked, expired and not-yet-due rows are all included.
  @Override
  public Object pollPendingGatewayUpload(final Continuation<? super List<MeshQueueEntity>> $completion) {
    final String _sql = "SELECT * FROM mesh_queue WHERE uploadedViaGateway = 0 ORDER BY createdAt ASC LIMIT 30";
    // The query has no arguments, so the pooled query is acquired with a count of 0 and nothing is
    // bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MeshQueueEntity>>() {
      @Override
      @NonNull
      public List<MeshQueueEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfMsgIdHex = CursorUtil.getColumnIndexOrThrow(_cursor, "msgIdHex");
          final int _cursorIndexOfRawPacketB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "rawPacketB64");
          final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
          final int _cursorIndexOfTtlHops = CursorUtil.getColumnIndexOrThrow(_cursor, "ttlHops");
          final int _cursorIndexOfMsgType = CursorUtil.getColumnIndexOrThrow(_cursor, "msgType");
          final int _cursorIndexOfLocalMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "localMsgId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfNextTransmitAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextTransmitAt");
          final int _cursorIndexOfTransmittedViaMesh = CursorUtil.getColumnIndexOrThrow(_cursor, "transmittedViaMesh");
          final int _cursorIndexOfUploadedViaGateway = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedViaGateway");
          final int _cursorIndexOfExpectsAck = CursorUtil.getColumnIndexOrThrow(_cursor, "expectsAck");
          final int _cursorIndexOfAcked = CursorUtil.getColumnIndexOrThrow(_cursor, "acked");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
          // Same positional mapping as the other reads. An empty table yields an empty list.
          final List<MeshQueueEntity> _result = new ArrayList<MeshQueueEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MeshQueueEntity _item;
            final String _tmpMsgIdHex;
            _tmpMsgIdHex = _cursor.getString(_cursorIndexOfMsgIdHex);
            final String _tmpRawPacketB64;
            _tmpRawPacketB64 = _cursor.getString(_cursorIndexOfRawPacketB64);
            final int _tmpPriority;
            _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
            final int _tmpTtlHops;
            _tmpTtlHops = _cursor.getInt(_cursorIndexOfTtlHops);
            final int _tmpMsgType;
            _tmpMsgType = _cursor.getInt(_cursorIndexOfMsgType);
            final String _tmpLocalMsgId;
            if (_cursor.isNull(_cursorIndexOfLocalMsgId)) {
              _tmpLocalMsgId = null;
            } else {
              _tmpLocalMsgId = _cursor.getString(_cursorIndexOfLocalMsgId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpNextTransmitAt;
            _tmpNextTransmitAt = _cursor.getLong(_cursorIndexOfNextTransmitAt);
            final boolean _tmpTransmittedViaMesh;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfTransmittedViaMesh);
            _tmpTransmittedViaMesh = _tmp != 0;
            final boolean _tmpUploadedViaGateway;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUploadedViaGateway);
            _tmpUploadedViaGateway = _tmp_1 != 0;
            final boolean _tmpExpectsAck;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfExpectsAck);
            _tmpExpectsAck = _tmp_2 != 0;
            final boolean _tmpAcked;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfAcked);
            _tmpAcked = _tmp_3 != 0;
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final long _tmpExpiresAt;
            _tmpExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
            _item = new MeshQueueEntity(_tmpMsgIdHex,_tmpRawPacketB64,_tmpPriority,_tmpTtlHops,_tmpMsgType,_tmpLocalMsgId,_tmpCreatedAt,_tmpNextTransmitAt,_tmpTransmittedViaMesh,_tmpUploadedViaGateway,_tmpExpectsAck,_tmpAcked,_tmpAttempts,_tmpExpiresAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow that reruns the count whenever Room reports a write to mesh_queue, so inserts
  // and every update method above trigger a fresh value.
  @Override
  public Flow<Integer> observePendingGatewayCount() {
    final String _sql = "SELECT COUNT(*) FROM mesh_queue WHERE uploadedViaGateway = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"mesh_queue"}, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Each run closes its own cursor but keeps the statement, because the same query object is
        // reused on every emission.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // COUNT(*) always returns one row. The 0 fallback is only reached on an empty cursor.
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released only when this Callable is garbage-collected, since releasing
      // it after one run would break later emissions of the same flow.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Counts rows with transmittedViaMesh = 0, including rows that expect an ack and expired rows
  // that neither poll would pick. The count drops when markTransmittedViaMesh or markAcked sets
  // the flag.
  @Override
  public Flow<Integer> observePendingMeshCount() {
    final String _sql = "SELECT COUNT(*) FROM mesh_queue WHERE transmittedViaMesh = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"mesh_queue"}, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Like the gateway count, each run closes its cursor and leaves the statement for the next
        // emission.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is held until the Callable is collected, as in observePendingGatewayCount.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Reads every row with no filter, order or limit, mapped to the same entity shape that
  // replaceAll accepts. The result can therefore be written back with all columns intact.
  @Override
  public Object allForBackup(final Continuation<? super List<MeshQueueEntity>> $completion) {
    final String _sql = "SELECT * FROM mesh_queue";
    // No arguments are bound; the whole table is read in one cursor, so memory grows with the
    // number of queued rows.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MeshQueueEntity>>() {
      @Override
      @NonNull
      public List<MeshQueueEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfMsgIdHex = CursorUtil.getColumnIndexOrThrow(_cursor, "msgIdHex");
          final int _cursorIndexOfRawPacketB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "rawPacketB64");
          final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
          final int _cursorIndexOfTtlHops = CursorUtil.getColumnIndexOrThrow(_cursor, "ttlHops");
          final int _cursorIndexOfMsgType = CursorUtil.getColumnIndexOrThrow(_cursor, "msgType");
          final int _cursorIndexOfLocalMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "localMsgId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfNextTransmitAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextTransmitAt");
          final int _cursorIndexOfTransmittedViaMesh = CursorUtil.getColumnIndexOrThrow(_cursor, "transmittedViaMesh");
          final int _cursorIndexOfUploadedViaGateway = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedViaGateway");
          final int _cursorIndexOfExpectsAck = CursorUtil.getColumnIndexOrThrow(_cursor, "expectsAck");
          final int _cursorIndexOfAcked = CursorUtil.getColumnIndexOrThrow(_cursor, "acked");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
          // The list capacity comes from the cursor's row count. An empty table gives an empty
          // list.
          final List<MeshQueueEntity> _result = new ArrayList<MeshQueueEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MeshQueueEntity _item;
            final String _tmpMsgIdHex;
            _tmpMsgIdHex = _cursor.getString(_cursorIndexOfMsgIdHex);
            final String _tmpRawPacketB64;
            _tmpRawPacketB64 = _cursor.getString(_cursorIndexOfRawPacketB64);
            final int _tmpPriority;
            _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
            final int _tmpTtlHops;
            _tmpTtlHops = _cursor.getInt(_cursorIndexOfTtlHops);
            final int _tmpMsgType;
            _tmpMsgType = _cursor.getInt(_cursorIndexOfMsgType);
            final String _tmpLocalMsgId;
            if (_cursor.isNull(_cursorIndexOfLocalMsgId)) {
              _tmpLocalMsgId = null;
            } else {
              _tmpLocalMsgId = _cursor.getString(_cursorIndexOfLocalMsgId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpNextTransmitAt;
            _tmpNextTransmitAt = _cursor.getLong(_cursorIndexOfNextTransmitAt);
            final boolean _tmpTransmittedViaMesh;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfTransmittedViaMesh);
            _tmpTransmittedViaMesh = _tmp != 0;
            final boolean _tmpUploadedViaGateway;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUploadedViaGateway);
            _tmpUploadedViaGateway = _tmp_1 != 0;
            final boolean _tmpExpectsAck;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfExpectsAck);
            _tmpExpectsAck = _tmp_2 != 0;
            final boolean _tmpAcked;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfAcked);
            _tmpAcked = _tmp_3 != 0;
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final long _tmpExpiresAt;
            _tmpExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
            _item = new MeshQueueEntity(_tmpMsgIdHex,_tmpRawPacketB64,_tmpPriority,_tmpTtlHops,_tmpMsgType,_tmpLocalMsgId,_tmpCreatedAt,_tmpNextTransmitAt,_tmpTransmittedViaMesh,_tmpUploadedViaGateway,_tmpExpectsAck,_tmpAcked,_tmpAttempts,_tmpExpiresAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps to a String, int, long or boolean that Room
  // binds directly, so no type converter class is needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
