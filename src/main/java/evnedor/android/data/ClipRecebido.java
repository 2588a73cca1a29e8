/*
 * Holds one received clip record, filled either from explicit arguments or from a database cursor
 * row read column by column. The public constructor starts statusProcessado as false, while the
 * cursor path reads it from the row. Fields change only through the package-private
 * loadFromCursor, so classes in this package can refill an instance while outside callers only
 * read through the getters.
 */
package evnedor.android.data;

import android.database.Cursor;

import evnedor.android.utils.DbUtils;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.GrupoTipo;

import java.util.Date;

public class ClipRecebido {
	public ClipRecebido(long id, Date dataEntrega, long grupo,
			GrupoTipo grupoTipo, String grupoNome, boolean cabecalhoEvento,
			Date eventoData, ClipStatus status, String mensagem,
			String eventoLocAddress, String escolaNome, int lembretes,
			Date lembreteHorSemana, Date lembreteHorFim, String tag, long envio) {
		super();
		this.id = id;
		this.dataEntrega = dataEntrega;
		this.grupo = grupo;
		this.grupoTipo = grupoTipo;
		this.grupoNome = grupoNome;
		this.cabecalhoEvento = cabecalhoEvento;
		this.eventoData = eventoData;
		this.status = status;
		this.mensagem = mensagem;
		this.eventoLocAddress = eventoLocAddress;
		this.escolaNome = escolaNome;
		this.lembretes = lembretes;
		this.lembreteHorSemana = lembreteHorSemana;
		this.lembreteHorFim = lembreteHorFim;
		this.tag = tag;
		// No argument supplies statusProcessado, so objects built here begin unprocessed.
		this.statusProcessado = false;
		this.envio = envio;
	}

	ClipRecebido(Cursor c) {
		loadFromCursor(c);
	}

	/**
	 * Reads columns 0 to 17 of the current row in a fixed order and returns 18, the index just
	 * past the last column consumed, so a caller whose query adds further columns can go on
	 * reading from that position. Dates and booleans are decoded through DbUtils, and the two
	 * enums are looked up from stored ints.
	 */
	int loadFromCursor(Cursor c) {
		int i = 0;
		this.id = c.getLong(i++);
		this.dataEntrega = DbUtils.getDate(c, i++);
		this.grupo = c.getLong(i++);
		this.grupoTipo = GrupoTipo.get(c.getInt(i++));
		this.grupoNome = c.getString(i++);
		this.cabecalhoEvento = DbUtils.getBoolean(c, i++);
		this.eventoData = DbUtils.getDate(c, i++);
		this.status = ClipStatus.get(c.getInt(i++));
		this.mensagem = c.getString(i++);
		this.eventoLocAddress = c.getString(i++);
		this.escolaNome = c.getString(i++);
		this.lembretes = c.getInt(i++);
		this.lembreteHorSemana = DbUtils.getDate(c, i++);
		this.lembreteHorFim = DbUtils.getDate(c, i++);
		i++; // column 14 is not read here
		// The skipped index puts tag at column 15; dropping the skip would shift tag,
		// statusProcessado and envio one column to the left.
		this.tag = c.getString(i++);
		this.statusProcessado = DbUtils.getBoolean(c, i++);
		this.envio = c.getLong(i++);
		return i;
	}

	private long id;
	private Date dataEntrega;
	private long grupo;
	private GrupoTipo grupoTipo;
	private String grupoNome;
	private boolean cabecalhoEvento;
	private Date eventoData;
	private ClipStatus status;
	private String mensagem;
	private String eventoLocAddress;
	private String escolaNome;
	private int lembretes;
	private Date lembreteHorSemana;
	private Date lembreteHorFim;
	private String tag;
	private boolean statusProcessado;
	private long envio;

	public long getId() {
		return id;
	}

	public Date getDataEntrega() {
		return dataEntrega;
	}

	public long getGrupo() {
		return grupo;
	}

	public GrupoTipo getGrupoTipo() {
		return grupoTipo;
	}

	public String getGrupoNome() {
		return grupoNome;
	}

	public boolean isCabecalhoEvento() {
		return cabecalhoEvento;
	}

	public Date getEventoData() {
		return eventoData;
	}

	public ClipStatus getStatus() {
		return status;
	}

	public String getMensagem() {
		return mensagem;
	}

	public String getEventoLocAddress() {
		return eventoLocAddress;
	}

	public String getEscolaNome() {
		return escolaNome;
	}

	public int getLembretes() {
		return lembretes;
	}

	public Date getLembreteHorSemana() {
		return lembreteHorSemana;
	}

	public Date getLembreteHorFim() {
		return lembreteHorFim;
	}

	public String getTag() {
		return tag;
	}

	public boolean isStatusProcessado() {
		return statusProcessado;
	}

	public long getEnvio() {
		return envio;
	}

}
