/*
 * Stores received clips, their calendar-event links, students and entry/exit records in one SQLite
 * database, reached through a single lazily created helper. A fresh database gets the current
 * schema from the CREATE strings, while an older one is brought forward by the cumulative steps in
 * onUpgrade. Most entry points are synchronized on the shared instance. Each opens a database with
 * try-with-resources, so it is closed when the method returns. Private helpers take the caller's
 * open db so that several steps share one connection. Enums are stored as ordinals, and dates and
 * booleans are stored as integers produced by DbUtils.
 */
package evnedor.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import evnedor.android.utils.DateUtils;
import evnedor.android.utils.DbUtils;
import evnedor.commons.utils.ValueComparator;
import evnedor.core.enums.ClipEntradaSaida;
import evnedor.core.enums.ClipStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import timber.log.Timber;

public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHandler";

    // Database Version
    private static final int DATABASE_VERSION = 27;

    // Database Name
    private static final String DATABASE_NAME = "EvneDor";

    /**
     * ID has no AUTOINCREMENT, so the key is whatever clip.getId() supplies. Status and GrupoTipo
     * hold enum ordinals, so reordering those enum constants would change the meaning of rows
     * already stored.
     */
    private static final String CLIPS_RECEBIDOS_TABLE_NAME = "ClipsRecebidos";
    private static final String CLIPS_RECEBIDOS_ID = "ID";
    private static final String CLIPS_RECEBIDOS_DATA_ENTREGA = "DataEntrega";
    private static final String CLIPS_RECEBIDOS_GRUPO = "Grupo";
    private static final String CLIPS_RECEBIDOS_GRUPO_TIPO = "GrupoTipo";
    private static final String CLIPS_RECEBIDOS_GRUPO_NOME = "GrupoNome";
    private static final String CLIPS_RECEBIDOS_CABECALHO_EVENTO = "CabecalhoEvento";
    private static final String CLIPS_RECEBIDOS_EVENTO_DATA = "EventoData";
    private static final String CLIPS_RECEBIDOS_STATUS = "Status";
    private static final String CLIPS_RECEBIDOS_MENSAGEM = "Mensagem";
    private static final String CLIPS_RECEBIDOS_EVENTO_LOC_ADDRESS = "EventoLocAddress";
    private static final String CLIPS_RECEBIDOS_ESCOLA_NOME = "EscolaNome";
    private static final String CLIPS_RECEBIDOS_LEMBRETES = "Lembretes";
    private static final String CLIPS_RECEBIDOS_LEMBRETE_HORARIO_SEMANA = "HorSemana";
    private static final String CLIPS_RECEBIDOS_LEMBRETE_HORARIO_FIM = "HorFim";
    private static final String CLIPS_RECEBIDOS_CREATION_DATE = "CreationDate";
    private static final String CLIPS_RECEBIDOS_TAG = "Tag";
    private static final String CLIPS_RECEBIDOS_STATUS_PROCESSADO = "StatusProcessado";
    private static final String CLIPS_RECEBIDOS_ENVIO = "Envio";
    /**
     * The column list here must stay equal to what the ALTER TABLE steps in onUpgrade add, so that
     * fresh and upgraded databases end up with the same columns.
     */
    private static final String CLIPS_RECEBIDOS_TABLE_CREATE = "CREATE TABLE " + CLIPS_RECEBIDOS_TABLE_NAME + " (" +
            CLIPS_RECEBIDOS_ID + " INTEGER PRIMARY KEY, " +
            " " + CLIPS_RECEBIDOS_DATA_ENTREGA + " INTEGER, " +
            CLIPS_RECEBIDOS_GRUPO + " INTEGER, " +
            CLIPS_RECEBIDOS_GRUPO_TIPO + " INTEGER, " +
            CLIPS_RECEBIDOS_GRUPO_NOME + " TEXT, " +
            CLIPS_RECEBIDOS_CABECALHO_EVENTO + " INTEGER, " +
            CLIPS_RECEBIDOS_EVENTO_DATA + " INTEGER, " +
            CLIPS_RECEBIDOS_STATUS + " INTEGER, " +
            CLIPS_RECEBIDOS_MENSAGEM + " TEXT, " +
            CLIPS_RECEBIDOS_EVENTO_LOC_ADDRESS + " TEXT, " +
            CLIPS_RECEBIDOS_ESCOLA_NOME + " TEXT, " +
            CLIPS_RECEBIDOS_LEMBRETES + " INTEGER, " +
            CLIPS_RECEBIDOS_LEMBRETE_HORARIO_SEMANA + " INTEGER, " +
            CLIPS_RECEBIDOS_LEMBRETE_HORARIO_FIM + " INTEGER, " +
            CLIPS_RECEBIDOS_CREATION_DATE + " INTEGER, " +
            CLIPS_RECEBIDOS_TAG + " TEXT, " +
            CLIPS_RECEBIDOS_STATUS_PROCESSADO + " INTEGER, " +
            CLIPS_RECEBIDOS_ENVIO + " INTEGER " +
            " ); ";

    /**
     * Clip is the primary key, so each clip maps to at most one calendar event. getCalendarEvent
     * reads the event by column index 1, so Evento must remain the second column.
     */
    private static final String CALENDAR_EVENTS_TABLE_NAME = "CalendarEvents";
    private static final String CALENDAR_EVENTS_CLIP = "Clip";
    private static final String CALENDAR_EVENTS_EVENTO = "Evento";
    private static final String CALENDAR_EVENTS_TABLE_CREATE = "CREATE TABLE " + CALENDAR_EVENTS_TABLE_NAME + " (" +
            CALENDAR_EVENTS_CLIP + " INTEGER PRIMARY KEY, " +
            " " + CALENDAR_EVENTS_EVENTO + " INTEGER" +
            " ); ";


    /**
     * Id has no AUTOINCREMENT; the value comes from the Aluno objects passed to sincAlunos.
     */
    private static final String ALUNOS_TABLE_NAME = "Alunos";
    private static final String ALUNOS_ID = "Id";
    private static final String ALUNOS_NOME = "Nome";
    private static final String ALUNOS_CARTEIRINHA = "Carteirinha";
    private static final String ALUNOS_FOTO = "Foto";
    private static final String ALUNOS_TABLE_CREATE = "CREATE TABLE " + ALUNOS_TABLE_NAME + " (" +
            ALUNOS_ID + " INTEGER NOT NULL PRIMARY KEY, " +
            ALUNOS_NOME + " TEXT NOT NULL, " +
            ALUNOS_CARTEIRINHA + " TEXT, " +
            ALUNOS_FOTO + " TEXT" +
            "); ";

    /**
     * Id is generated here, which is why insertRegistro takes it from db.insert and then rereads
     * the row.
     */
    private static final String REGISTROS_TABLE_NAME = "Registros";
    private static final String REGISTROS_ID = "Id";
    private static final String REGISTROS_ALUNO = "Aluno";
    private static final String REGISTROS_DATA = "Data";
    private static final String REGISTROS_SENTIDO = "Sentido";
    private static final String REGISTROS_STATUS = "Status";
    private static final String REGISTROS_TABLE_CREATE = "CREATE TABLE " + REGISTROS_TABLE_NAME + " (" +
            REGISTROS_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
            REGISTROS_ALUNO + " INTEGER NOT NULL, " +
            REGISTROS_DATA + " INTEGER NOT NULL, " +
            REGISTROS_SENTIDO + " INTEGER NOT NULL, " +
            REGISTROS_STATUS + " INTEGER NOT NULL" +
            "); ";


    /**
     * Holds the single helper, created on the first getInstance call and reused by every later
     * call.
     */
    private static DatabaseHandler instance;

    /**
     * Used by removeOlds to match a stored student id against the incoming Aluno list.
     */
    private final AlunoComparator alunoComparator = new AlunoComparator();

    /**
     * Synchronized so that two threads calling at the same time cannot each construct a helper.
     * Any later context argument is ignored once the instance exists.
     */
    public static synchronized DatabaseHandler getInstance(Context context) {
        if(instance == null) {
            instance = new DatabaseHandler(context);
        }
        return instance;
    }

    /**
     * Private so that construction goes only through getInstance.
     */
    private DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when no database file exists yet. It builds the full current schema, including
        // every index, that the onUpgrade blocks would otherwise produce step by step.
        db.execSQL(CLIPS_RECEBIDOS_TABLE_CREATE);
        db.execSQL(CALENDAR_EVENTS_TABLE_CREATE);
        db.execSQL(ALUNOS_TABLE_CREATE);
        db.execSQL(REGISTROS_TABLE_CREATE);

        db.execSQL("CREATE INDEX Registros_idx_1 ON Registros(Aluno);");
        db.execSQL("CREATE INDEX Registros_idx_2 ON Registros(Status);");
        db.execSQL("CREATE INDEX Registros_idx_3 ON Registros(Data);");

        db.execSQL("CREATE INDEX Alunos_idx_1 ON Alunos(Carteirinha);");

        db.execSQL("CREATE INDEX ClipsRecebidos_idx_1 ON ClipsRecebidos(StatusProcessado);");
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Logged at error level so the version jump shows up in the logs.
        Timber.tag("onUpgrade").e(oldVersion + "=>" + newVersion);

        // The blocks use "<=" without else, so they cascade in order. For example, a database at
        // version 8 runs the 8, 9, 13, 23, 24, 25 and 26 blocks, and one at 25 runs only the 25
        // and 26 blocks.
        if(oldVersion <= 6) {
            db.execSQL(CALENDAR_EVENTS_TABLE_CREATE);
            db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME + " ADD COLUMN " + CLIPS_RECEBIDOS_MENSAGEM + " TEXT ");
            db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME + " ADD COLUMN " + CLIPS_RECEBIDOS_EVENTO_LOC_ADDRESS + " TEXT ");
        }

        if(oldVersion <= 7) {
            db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME +  " ADD COLUMN " + CLIPS_RECEBIDOS_ESCOLA_NOME + " TEXT ");
        }

        if(oldVersion <= 8) {
            db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME +  " ADD COLUMN " + CLIPS_RECEBIDOS_LEMBRETES + " INTEGER ");
            db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME +  " ADD COLUMN " + CLIPS_RECEBIDOS_LEMBRETE_HORARIO_SEMANA + " INTEGER ");
            db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME +  " ADD COLUMN " + CLIPS_RECEBIDOS_LEMBRETE_HORARIO_FIM + " INTEGER ");
        }

        if(oldVersion <= 9) {
            db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME +  " ADD COLUMN " + CLIPS_RECEBIDOS_CREATION_DATE + " INTEGER ");
            // Rows that existed before the upgrade get the upgrade moment as their creation date,
            // so clearOldClips deletes them 15 days after the upgrade rather than right away.
            db.execSQL("UPDATE " + CLIPS_RECEBIDOS_TABLE_NAME +  " SET " + CLIPS_RECEBIDOS_CREATION_DATE + " = " + DbUtils.getLong(new Date()));
        }

        // These use the current CREATE strings and index statements, so later blocks must not
        // re-add columns that those strings already contain.
        if(oldVersion <= 13) {
            db.execSQL(ALUNOS_TABLE_CREATE);
            db.execSQL(REGISTROS_TABLE_CREATE);

            db.execSQL("CREATE INDEX Registros_idx_1 ON Registros(Aluno);");
            db.execSQL("CREATE INDEX Registros_idx_2 ON Registros(Status);");
            db.execSQL("CREATE INDEX Registros_idx_3 ON Registros(Data);");

            db.execSQL("CREATE INDEX Alunos_idx_1 ON Alunos(Carteirinha);");
        }

        // Each DROP sits in its own try. A table that is missing raises SQLiteException, which is
        // only logged, so the remaining drops and later blocks still run.
        if(oldVersion <= 23) {
            try {
                db.execSQL("DROP TABLE ClipAlbum");
            } catch (SQLiteException e) {
                Timber.tag(TAG).w(e, "Ignorando erro de atualização");
            }

            try {
                db.execSQL("DROP TABLE ClipsEnviados");
            } catch (SQLiteException e) {
                Timber.tag(TAG).w(e, "Ignorando erro de atualização");
            }

            try {
                db.execSQL("DROP TABLE VideoController");
            } catch (SQLiteException e) {
                Timber.tag(TAG).w(e, "Ignorando erro de atualização");
            }

            try {
                db.execSQL("DROP TABLE ConfirmPhoneNumber");
            } catch (SQLiteException e) {
                Timber.tag(TAG).w(e, "Ignorando erro de atualização");
            }

            try {
                db.execSQL("DROP TABLE ConfirmPhoneNumberTester");
            } catch (SQLiteException e) {
                Timber.tag(TAG).w(e, "Ignorando erro de atualização");
            }

            try {
                db.execSQL("DROP TABLE ConfirmPhoneNumberBeta");
            } catch (SQLiteException e) {
                Timber.tag(TAG).w(e, "Ignorando erro de atualização");
            }
        }

        // Drops and recreates Alunos, so stored students are lost and return only through a later
        // sincAlunos call. Registros rows still keep their Aluno ids.
        if(oldVersion <= 24) {
            db.execSQL("DROP TABLE " + ALUNOS_TABLE_NAME);
            db.execSQL(ALUNOS_TABLE_CREATE);
            db.execSQL("CREATE INDEX Alunos_idx_1 ON Alunos(Carteirinha);");
        }

        if(oldVersion <= 25) {
            db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME +  " ADD COLUMN " + CLIPS_RECEBIDOS_TAG + " TEXT ");
        }

        if(oldVersion <= 26) {
            db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME +  " ADD COLUMN " + CLIPS_RECEBIDOS_STATUS_PROCESSADO + " INTEGER ");
            db.execSQL("ALTER TABLE " + CLIPS_RECEBIDOS_TABLE_NAME +  " ADD COLUMN " + CLIPS_RECEBIDOS_ENVIO + " INTEGER ");
            // The new column would otherwise be NULL, and "= 0" does not match NULL. Setting it to
            // 0 puts every existing clip into listParaConfirmacaoEntrega.
            db.execSQL("update " + CLIPS_RECEBIDOS_TABLE_NAME +  " set " + CLIPS_RECEBIDOS_STATUS_PROCESSADO + " = 0 ");
            db.execSQL("CREATE INDEX ClipsRecebidos_idx_1 ON ClipsRecebidos(StatusProcessado);");
        }
    }

    /**
     * Overriding stops SQLiteOpenHelper's default downgrade exception; the schema is left as it is
     * and the event is only logged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Timber.tag(TAG).e("onDowngrade " + oldVersion + " " + newVersion);
    }

    /** Adiciona um ClipRecebido */
    public synchronized boolean insertClipRecebido(ClipRecebido clip) {
        // Returns true only when a new row was written. When the id is already stored, the passed
        // clip is refreshed from the saved row through loadFromCursor, so the caller sees the
        // stored state, such as an EXCLUIDO status, and nothing is written.
        try (SQLiteDatabase db = getWritableDatabase()) {
            // Conferir se o clip já existe
            boolean exists = false;
            try (Cursor cursor = db.query(CLIPS_RECEBIDOS_TABLE_NAME,
                    null,
                    CLIPS_RECEBIDOS_ID + " = " + clip.getId(),
                    null, null, null, null)) {
                if (cursor.moveToNext()) {
                    exists = true;
                    clip.loadFromCursor(cursor);
                }
            }

            if (!exists) {
                ContentValues values = new ContentValues();
                values.put(CLIPS_RECEBIDOS_ID, clip.getId());
                values.put(CLIPS_RECEBIDOS_DATA_ENTREGA, DbUtils.getLong(clip.getDataEntrega()));
                values.put(CLIPS_RECEBIDOS_GRUPO, clip.getGrupo());
                // A null GrupoTipo leaves the column NULL. getStatus() has no such check, so the
                // clip must have a status before insertion.
                if (clip.getGrupoTipo() != null) {
                    values.put(CLIPS_RECEBIDOS_GRUPO_TIPO, clip.getGrupoTipo().ordinal());
                }
                values.put(CLIPS_RECEBIDOS_GRUPO_NOME, clip.getGrupoNome());
                values.put(CLIPS_RECEBIDOS_CABECALHO_EVENTO, DbUtils.getInt(clip.isCabecalhoEvento()));
                values.put(CLIPS_RECEBIDOS_EVENTO_DATA, DbUtils.getLong(clip.getEventoData()));
                values.put(CLIPS_RECEBIDOS_STATUS, clip.getStatus().ordinal());
                values.put(CLIPS_RECEBIDOS_MENSAGEM, clip.getMensagem());
                values.put(CLIPS_RECEBIDOS_EVENTO_LOC_ADDRESS, clip.getEventoLocAddress());
                values.put(CLIPS_RECEBIDOS_ESCOLA_NOME, clip.getEscolaNome());
                values.put(CLIPS_RECEBIDOS_LEMBRETES, clip.getLembretes());
                values.put(CLIPS_RECEBIDOS_LEMBRETE_HORARIO_SEMANA, DbUtils.getLong(clip.getLembreteHorSemana()));
                values.put(CLIPS_RECEBIDOS_LEMBRETE_HORARIO_FIM, DbUtils.getLong(clip.getLembreteHorFim()));
                // CreationDate is the moment of insertion, not a value from the clip, and it is
                // what clearOldClips ages rows by.
                values.put(CLIPS_RECEBIDOS_CREATION_DATE, DbUtils.getLong(new Date()));
                values.put(CLIPS_RECEBIDOS_TAG, clip.getTag());
                values.put(CLIPS_RECEBIDOS_STATUS_PROCESSADO, DbUtils.getInt(clip.isStatusProcessado()));
                values.put(CLIPS_RECEBIDOS_ENVIO, clip.getEnvio());
                db.insert(CLIPS_RECEBIDOS_TABLE_NAME, null, values);
            }

            return !exists;
        }
    }

    /** Recupera o clip com o id indicado */
    public synchronized ClipRecebido getClipRecebido(long id) {

        // Returns null when no row has this id. Otherwise the clip is built from the first
        // matching row.
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.query(CLIPS_RECEBIDOS_TABLE_NAME
                            , null
                            , CLIPS_RECEBIDOS_ID + " = " + id
                            , null, null, null, null)) {
            return cursor.moveToNext() ? new ClipRecebido(cursor) : null;
        }
    }

    /** Recupera as mensagens com lembretes que não foram alteradas para exclusão */
    public synchronized List<ClipRecebido> listClipsParaLembrete() {
        // A clip qualifies when it is not marked EXCLUIDO, is flagged as an event header, and has
        // an event date later than the current time. Results are ordered by ID.
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.query(CLIPS_RECEBIDOS_TABLE_NAME
                     , null
                     , CLIPS_RECEBIDOS_STATUS + " != " + ClipStatus.EXCLUIDO.ordinal()
                         + " and " + CLIPS_RECEBIDOS_CABECALHO_EVENTO + " = " + DbUtils.getInt(true)
                         + " and " + CLIPS_RECEBIDOS_EVENTO_DATA + " > " + DbUtils.getLong(new Date())
                     , null, null, null, CLIPS_RECEBIDOS_ID)) {
            Vector<ClipRecebido> vector = new Vector<>();
            while (cursor.moveToNext()) {
                vector.add(new ClipRecebido(cursor));
            }

            return vector;
        }
    }

    /**
     * Lists clips whose StatusProcessado is 0, ordered by ID. Rows with a NULL value do not match.
     * setEntregaConfirmada sets the flag to 1, which removes a clip from this list.
     */
    public synchronized List<ClipRecebido> listParaConfirmacaoEntrega() {
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.query(CLIPS_RECEBIDOS_TABLE_NAME
                     , null
                     , CLIPS_RECEBIDOS_STATUS_PROCESSADO + " = 0"
                     , null, null, null, CLIPS_RECEBIDOS_ID)) {
            Vector<ClipRecebido> vector = new Vector<>();
            while (cursor.moveToNext()) {
                vector.add(new ClipRecebido(cursor));
            }

            return vector;
        }
    }

    /**
     * Uses bound arguments. An unknown id updates nothing and raises no error.
     */
    public synchronized void setEntregaConfirmada(long id) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            String sql = "update " + CLIPS_RECEBIDOS_TABLE_NAME +
                    "  set " + CLIPS_RECEBIDOS_STATUS_PROCESSADO + " = ? " +
                    " where " + CLIPS_RECEBIDOS_ID + " = ?";
            db.execSQL(sql, new Object[]{1, id});
        }
    }

    /** Marca o clip para exclusão */
    public synchronized void deleteClipRecebido(long id) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            String sql = "update " + CLIPS_RECEBIDOS_TABLE_NAME +
                    "  set " + CLIPS_RECEBIDOS_STATUS + " = ? " +
                    " where " + CLIPS_RECEBIDOS_ID + " = ?";
            db.execSQL(sql, new Object[]{ClipStatus.EXCLUIDO.ordinal(), id});
        }
    }

    /**
     * Deletes clips by age alone, whatever their status or processed flag. For example, a row
     * created 16 days before the call is removed, while one created 14 days before is kept.
     */
    public synchronized void clearOldClips() {
        try (SQLiteDatabase db = getWritableDatabase()) {
            String sql = "delete from " + CLIPS_RECEBIDOS_TABLE_NAME +
                    "  where " + CLIPS_RECEBIDOS_CREATION_DATE + " < ? ";
            db.execSQL(sql, new Object[]{DbUtils.getLong(DateUtils.addDays(new Date(), -15))});
        }
    }

    /**
     * Because getCalendarEvent returns 0 for a missing row, a stored event id of 0 or less also
     * reads as absent here.
     */
    public boolean existsCalendarEvent(long clip) {
        return getCalendarEvent(clip) > 0;
    }

    /**
     * The query selects every column in table order, so index 1 is Evento. A missing row gives 0.
     */
    public synchronized long getCalendarEvent(long clip) {
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.query(CALENDAR_EVENTS_TABLE_NAME
                     , null
                     , "Clip = " + clip
                     , null, null, null, null)) {
            return cursor.moveToNext() ? cursor.getLong(1) : 0;
        }
    }

    /**
     * Because Clip is the primary key, a second insert for the same clip is rejected and
     * SQLiteDatabase.insert returns -1 rather than throwing. To replace an event,
     * deleteCalendarEvent must run first.
     */
    public synchronized void insertCalendarEvent(long clip, long evento) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put(CALENDAR_EVENTS_CLIP, clip);
            values.put(CALENDAR_EVENTS_EVENTO, evento);
            db.insert(CALENDAR_EVENTS_TABLE_NAME, null, values);
        }
    }

    public synchronized void deleteCalendarEvent(long clip) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.delete(CALENDAR_EVENTS_TABLE_NAME, "Clip = ?", new String[]{String.valueOf(clip)});
        }
    }


    /**
     * Writes through the caller's open db and keeps the id supplied by the Aluno.
     */
    private void insertAluno(SQLiteDatabase db, Aluno aluno) {
        ContentValues values = new ContentValues();
        values.put(ALUNOS_ID, aluno.getId());
        values.put(ALUNOS_NOME, aluno.getNome());
        values.put(ALUNOS_CARTEIRINHA, aluno.getCarteirinha());
        values.put(ALUNOS_FOTO, aluno.getFoto());
        db.insert(ALUNOS_TABLE_NAME, null, values);
    }

    /**
     * Changes only name, card and photo, matched by Id. It never changes the id, and an unknown id
     * updates nothing.
     */
    private void updateAluno(SQLiteDatabase db, Aluno aluno) {
        ContentValues values = new ContentValues();
        values.put(ALUNOS_NOME, aluno.getNome());
        values.put(ALUNOS_CARTEIRINHA, aluno.getCarteirinha());
        values.put(ALUNOS_FOTO, aluno.getFoto());
        db.update(ALUNOS_TABLE_NAME, values, "Id = ?", new String[]{String.valueOf(aluno.getId())});
    }

    /**
     * Looks up the student by card; an unknown card returns null. The direction starts as ENTRADA
     * and flips only when the student's newest record is from the same day as now. For example, an
     * ENTRADA earlier today gives SAIDA, and a SAIDA yesterday gives ENTRADA. The row is stored as
     * A_ENVIAR and reread, and any exception is printed and turned into a null return.
     */
    public synchronized RegistroWithAluno insertRegistro(String carteirinha) {

        try (SQLiteDatabase db = getWritableDatabase()) {

            Aluno aluno = getAlunoByCarteirinha(db, carteirinha);
            if(aluno != null) {
                ClipEntradaSaida sentido = ClipEntradaSaida.ENTRADA;

                Registro ultimo = getLastRegistro(db, aluno.getId());

                if(ultimo != null) {
                    // Records from earlier days do not count, so the first scan of each day is
                    // always an entry.
                    if(DateUtils.isSameDay(new Date(), ultimo.getData())) {
                        sentido = ultimo.getSentido() == ClipEntradaSaida.ENTRADA ? ClipEntradaSaida.SAIDA : ClipEntradaSaida.ENTRADA;
                    }
                }

                ContentValues values = new ContentValues();
                values.put(REGISTROS_ALUNO, aluno.getId());
                values.put(REGISTROS_DATA, DbUtils.getLong(new Date()));
                values.put(REGISTROS_SENTIDO, sentido.ordinal());
                values.put(REGISTROS_STATUS, RegistroStatus.A_ENVIAR.ordinal());

                // If the insert fails, db.insert returns -1, getRegistro finds no row, and the
                // method falls through to return null.
                long id = db.insert(REGISTROS_TABLE_NAME, null, values);
                Registro registro = getRegistro(db, id);
                if(registro != null) {
                    return new RegistroWithAluno(registro, aluno);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Orders by Data descending and keeps only the first row, giving the student's latest record
     * or null if there is none.
     */
    private Registro getLastRegistro(SQLiteDatabase db, long aluno) {

        Registro registro = null;

        try (Cursor cursor = db.query(REGISTROS_TABLE_NAME
                , null
                , "Aluno = ?"
                , new String[]{ String.valueOf(aluno) }
                , null, null, REGISTROS_DATA + " desc")) {

            if (cursor.moveToNext()) {
                registro = new Registro(cursor);
            }
        }

        return registro;
    }

    /**
     * Reads the row with the given Id, or returns null; this is used to return the record exactly
     * as stored after insertion.
     */
    private Registro getRegistro(SQLiteDatabase db, long id) {

        Registro registro = null;

        try (Cursor cursor = db.query(REGISTROS_TABLE_NAME
                , null
                , "Id = ?"
                , new String[]{ String.valueOf(id) }
                , null, null, null)) {

            if (cursor.moveToNext()) {
                registro = new Registro(cursor);
            }
        }

        return registro;
    }

    /**
     * If several students share a card, the one with the lowest Id wins because of the ALUNOS_ID
     * ordering.
     */
    private Aluno getAlunoByCarteirinha(SQLiteDatabase db, String carteirinha) {

        Aluno aluno = null;

        try (Cursor cursor = db.query(ALUNOS_TABLE_NAME
                , null
                , "Carteirinha = ?"
                , new String[]{ carteirinha }
                , null, null, ALUNOS_ID)) {

            if (cursor.moveToNext()) {
                aluno = new Aluno(cursor);
            }
        }

        return aluno;
    }

    /**
     * Returns only records still A_ENVIAR, oldest Data first. setRegistroEnviado moves a record
     * out of this list.
     */
    synchronized List<Registro> listRegistros() {
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.query(REGISTROS_TABLE_NAME
                     , null
                     , REGISTROS_STATUS + " = ?"
                     , new String[] { String.valueOf(RegistroStatus.A_ENVIAR.ordinal()) }
                     , null, null, REGISTROS_DATA)) {

            Vector<Registro> vector = new Vector<>();
            while(cursor.moveToNext()) {
                vector.add(new Registro(cursor));
            }

            return vector;
        }
    }

    /**
     * Returns the stored Foto value of each student that has one, in Id order. Students with NULL
     * are skipped, though an empty string is not.
     */
    public synchronized List<String> listFotosAlunos() {
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor c = db.query(ALUNOS_TABLE_NAME
                     , new String[]{ALUNOS_FOTO}
                     , ALUNOS_FOTO + " is not null"
                     , null, null, null, ALUNOS_ID)) {

            ArrayList<String> fotos = new ArrayList<>();

            while (c.moveToNext()) {
                String arquivo = c.getString(0);
                fotos.add(arquivo);
            }

            return fotos;
        }
    }

    /**
     * First marks the record ENVIADO, then purges ENVIADO records older than three days, using a
     * cutoff from DateUtils.addDays. A_ENVIAR records are never purged here, however old they are.
     */
    public synchronized void setRegistroEnviado(long id) {
        try (SQLiteDatabase db = getWritableDatabase()) {

            String sql = "update " + REGISTROS_TABLE_NAME +
                    "  set " + REGISTROS_STATUS + " = ? " +
                    " where " + REGISTROS_ID + " = ?";
            db.execSQL(sql, new Object[] { RegistroStatus.ENVIADO.ordinal(), id });

            Long dataDel = DbUtils.getLong(DateUtils.addDays(new Date(), -3));
            sql = "delete from " + REGISTROS_TABLE_NAME +
                    " where " + REGISTROS_STATUS + " = ? and " + REGISTROS_DATA + " < ?";
            db.execSQL(sql, new Object[] { RegistroStatus.ENVIADO.ordinal(), dataDel });
        }
    }

    /**
     * Stored ids are read once before the loop, so each insert-or-update choice is based on the
     * state before the sync. If an id appears twice in the list and is new, the second copy also
     * goes to insertAluno and is rejected by the primary key.
     */
    public synchronized void sincAlunos(List<Aluno> alunos) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // Faz a atualização dos alunos existentes e insere os novos

            ArrayList<Long> current = listAlunos(db);

            for(Aluno aluno : alunos) {
                if(current.contains(aluno.getId())) {
                    updateAluno(db, aluno);
                } else {
                    insertAluno(db, aluno);
                }
            }

            // Runs after the inserts and updates, deleting every previously stored id that is
            // absent from the incoming list. An empty list therefore deletes all students.
            removeOlds(db, current, alunos);
        }
    }

    /**
     * Does a linear scan of the incoming list for each stored id, which is n×m comparisons. Ids
     * inserted during this sync are not in current and are never checked.
     */
    private void removeOlds(SQLiteDatabase db, ArrayList<Long> current, List<Aluno> novos) {
        for(Long id : current) {
            if(!contains(novos, id, alunoComparator)) {
                db.delete(ALUNOS_TABLE_NAME, "Id = ?", new String[]{String.valueOf(id)});
            }
        }
    }

    /**
     * Returns true as soon as the comparator matches any element, and false for an empty list.
     */
    private static <T, V> boolean contains(List<? extends T> lista, V valor, ValueComparator<T, V> comparator) {
        for(T item : lista) {
            if(comparator.equals(item, valor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns every stored student id in ascending order, read through the caller's open db.
     */
    private ArrayList<Long> listAlunos(SQLiteDatabase db) {
        ArrayList<Long> ids = new ArrayList<>();

        try (Cursor c = db.query(ALUNOS_TABLE_NAME
                , new String[]{ALUNOS_ID}
                , null, null, null, null, ALUNOS_ID)) {

            while (c.moveToNext()) {
                long id = c.getLong(0);
                ids.add(id);
            }

            return ids;
        }
    }

    /**
     * Matches an Aluno to a stored id by comparing getId() with the given Long.
     */
    static class AlunoComparator implements ValueComparator<Aluno, Long> {
        @Override
        public boolean equals(Aluno item, Long value) {
            return item.getId() == value;
        }
    }

}
