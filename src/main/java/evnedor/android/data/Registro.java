/*
 * Holds one record row read from a database Cursor, taking id, student id, date and direction from
 * fixed columns 0 to 3, with final fields read through getters.
 */
package evnedor.android.data;

import android.database.Cursor;

import evnedor.android.utils.DbUtils;
import evnedor.core.enums.ClipEntradaSaida;

import java.util.Date;

public class Registro {

    private final long id;
    private final long aluno;
    private final Date data;
    private final ClipEntradaSaida sentido;

    /**
     * Construtor
     *
     * @param cursor Cursor
     */
    Registro(Cursor cursor) {

        // Atributos simples
        this.id = cursor.getLong(0);
        // The query must return columns in the order id, aluno, date, direction, or these fields
        // get the wrong values.
        this.aluno = cursor.getLong(1);
        this.data = DbUtils.getDate(cursor, 2);
        // The stored integer is turned into a ClipEntradaSaida through its get lookup.
        this.sentido = ClipEntradaSaida.get(cursor.getInt(3));
    }

    public long getId() {
        return this.id;
    }

    public long getAluno() {
        return this.aluno;
    }

    public Date getData() {
        return this.data;
    }

    public ClipEntradaSaida getSentido() {
        return this.sentido;
    }

}
