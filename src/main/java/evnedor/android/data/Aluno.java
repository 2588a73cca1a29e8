/*
 * Immutable record of an id and three strings (nome, carteirinha, foto), built either from
 * explicit values or from the current row of a database cursor.
 */
package evnedor.android.data;

import android.database.Cursor;

public class Aluno {
	private final long id;
	private final String nome;
	private final String carteirinha;
	private final String foto;
	
	public Aluno(long id, String nome, String carteirinha, String foto) {
		super();
		this.id = id;
		this.nome = nome;
		this.carteirinha = carteirinha;
		this.foto = foto;
	}
	
	/**
	 * Reads the row by position, so the query must select id, nome, carteirinha and foto as
	 * columns 0 to 3 in that order.
	 */
	public Aluno(Cursor c) {
		this.id = c.getLong(0);
		this.nome = c.getString(1);
		this.carteirinha = c.getString(2);
		this.foto = c.getString(3);
	}

	public long getId() {
		return id;
	}

	public String getNome() {
		return nome;
	}

	public String getCarteirinha() {
		return carteirinha;
	}

	public String getFoto() {
		return foto;
	}

}
