package evnedor.android.data;

import android.database.sqlite.SQLiteDatabase;

import evnedor.android.EvneDorTeste;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.GrupoTipo;

import org.junit.Test;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Tests of the received-clips table on a database created from scratch, and after an upgrade from
 * version 6.
 */
public class DatabaseHandlerTest extends EvneDorTeste {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DIA = 86400000L;

    /**
     * envio is 50 + id, so clip 1 is read back with 51.
     */
    private static ClipRecebido clip(long id, boolean cabecalhoEvento, long evento) {
        return new ClipRecebido(id, new Date(), 9, GrupoTipo.EVENTOS, "Reunião", cabecalhoEvento, new Date(evento),
                ClipStatus.NORMAL, "Traga o caderno", "Rua A, 1", "Escola", 15, new Date(1000), new Date(2000), "clip" + id, 50 + id);
    }

    private static List<Long> ids(List<ClipRecebido> clips) {
        return clips.stream().map(ClipRecebido::getId).collect(Collectors.toList());
    }

    @Test
    public void regrasDaTabelaDeClips() {
        DatabaseHandler db = DatabaseHandler.getInstance(app);
        long agora = System.currentTimeMillis();
        assertTrue(db.insertClipRecebido(clip(1, true, agora + DIA)));
        ClipRecebido repetido = clip(1, false, agora);
        // A repeated id is rejected. The object passed in comes back with the stored header flag,
        // true, instead of its own false.
        assertFalse(db.insertClipRecebido(repetido));
        assertTrue(repetido.isCabecalhoEvento());

        ClipRecebido lido = db.getClipRecebido(1);
        assertEquals(new Date(agora + DIA), lido.getEventoData());
        assertEquals("Rua A, 1", lido.getEventoLocAddress());
        assertEquals(new Date(2000), lido.getLembreteHorFim());
        assertEquals("clip1", lido.getTag());
        assertEquals(51, lido.getEnvio());

        db.insertClipRecebido(clip(2, true, agora - DIA));
        db.insertClipRecebido(clip(3, false, agora + DIA));
        db.insertClipRecebido(clip(4, true, agora + DIA));
        db.deleteClipRecebido(4);
        assertEquals(ClipStatus.EXCLUIDO, db.getClipRecebido(4).getStatus());
        // Only clip 1 qualifies. Clip 2's event is past, clip 3 is not a header, and clip 4 is
        // marked EXCLUIDO.
        assertEquals(List.of(1L), ids(db.listClipsParaLembrete()));

        db.setEntregaConfirmada(2);
        // A confirmed clip leaves this list, but a deleted one stays.
        assertEquals(List.of(1L, 3L, 4L), ids(db.listParaConfirmacaoEntrega()));
        assertTrue(db.getClipRecebido(2).isStatusProcessado());

        // limpeza: só os criados há mais de 15 dias
        db.getWritableDatabase().execSQL("update ClipsRecebidos set CreationDate = ? where ID = ?", new Object[]{agora - 16 * DIA, 3});
        db.getWritableDatabase().execSQL("update ClipsRecebidos set CreationDate = ? where ID = ?", new Object[]{agora - 14 * DIA, 1});
        db.clearOldClips();
        assertNull(db.getClipRecebido(3));
        assertNotNull(db.getClipRecebido(1));
    }

    @Test
    public void atualizaBancoDaVersao6() {
        File arquivo = app.getDatabasePath("EvneDor");
        arquivo.getParentFile().mkdirs();
        long evento = System.currentTimeMillis() + DIA;
        // Builds a version-6 file with only eight columns. It is closed before DatabaseHandler
        // opens it and runs the upgrade.
        try (SQLiteDatabase antigo = SQLiteDatabase.openOrCreateDatabase(arquivo, null)) {
            antigo.execSQL("CREATE TABLE ClipsRecebidos (ID INTEGER PRIMARY KEY, DataEntrega INTEGER, Grupo INTEGER,"
                    + " GrupoTipo INTEGER, GrupoNome TEXT, CabecalhoEvento INTEGER, EventoData INTEGER, Status INTEGER)");
            antigo.execSQL("INSERT INTO ClipsRecebidos VALUES (7, 1000, 9, 1, 'Reunião', 1, ?, 0)", new Object[]{evento});
            antigo.setVersion(6);
        }

        DatabaseHandler db = DatabaseHandler.getInstance(app);
        ClipRecebido clip = db.getClipRecebido(7);
        assertEquals(new Date(1000), clip.getDataEntrega());
        assertEquals(9, clip.getGrupo());
        assertEquals(GrupoTipo.EVENTOS, clip.getGrupoTipo());
        assertEquals("Reunião", clip.getGrupoNome());
        assertTrue(clip.isCabecalhoEvento());
        assertEquals(new Date(evento), clip.getEventoData());
        assertEquals(ClipStatus.NORMAL, clip.getStatus());
        // Columns added by the upgrade read back as null or 0 for old rows.
        assertNull(clip.getMensagem());
        assertEquals(0, clip.getLembretes());
        assertNull(clip.getLembreteHorSemana());
        assertNull(clip.getTag());
        assertEquals(0, clip.getEnvio());
        assertEquals(List.of(7L), ids(db.listClipsParaLembrete()));
        assertEquals(List.of(7L), ids(db.listParaConfirmacaoEntrega()));

        db.insertCalendarEvent(7, 41);
        assertEquals(41, db.getCalendarEvent(7));
        // An old row with no creation date survives the cleanup.
        db.clearOldClips();
        assertNotNull(db.getClipRecebido(7));
    }
}
