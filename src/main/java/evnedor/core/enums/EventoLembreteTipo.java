package evnedor.core.enums;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Each value is a distinct bit, so several reminders fit in one int mask.
 */
public enum EventoLembreteTipo {
    NO_DIA(1),
    UM_DIA(2),
    UMA_SEMANA(4),
    UMA_HORA(8);

    private final int value;

    EventoLembreteTipo(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Matches one exact value only, so a combined mask such as 3 gives null.
     */
    public static EventoLembreteTipo get(int value) {
        for (EventoLembreteTipo tipo : values()) {
            if (tipo.value == value) {
                return tipo;
            }
        }
        return null;
    }

    /**
     * Mask 5 gives NO_DIA and UMA_SEMANA in declaration order. Unknown bits are ignored.
     */
    public static List<EventoLembreteTipo> getList(int lembretes) {
        List<EventoLembreteTipo> lista = new ArrayList<>();
        for (EventoLembreteTipo tipo : values()) {
            if ((lembretes & tipo.value) != 0) {
                lista.add(tipo);
            }
        }
        return lista;
    }

    public Calendar getDataLembrete(Calendar eventoData, Date horarioSemana, Date horarioFim) {
        // Works on a copy, so eventoData is left unchanged.
        Calendar data = (Calendar) eventoData.clone();
        switch (this) {
            // One hour before keeps the event's own time and skips the weekend rule.
            case UMA_HORA:
                data.add(Calendar.HOUR_OF_DAY, -1);
                return data;
            case UM_DIA:
                data.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case UMA_SEMANA:
                data.add(Calendar.DAY_OF_MONTH, -7);
                break;
            default:
                break;
        }
        // The weekend is judged on the reminder day, not the event day.
        int diaSemana = data.get(Calendar.DAY_OF_WEEK);
        boolean fimDeSemana = diaSemana == Calendar.SATURDAY || diaSemana == Calendar.SUNDAY;
        Date horario = fimDeSemana ? horarioFim : horarioSemana;
        // With no time set for that kind of day there is no reminder.
        if (horario == null) {
            return null;
        }
        // Hour and minute are read in the event calendar's time zone so they match the fields set
        // below.
        Calendar hora = Calendar.getInstance(data.getTimeZone());
        hora.setTime(horario);
        data.set(Calendar.HOUR_OF_DAY, hora.get(Calendar.HOUR_OF_DAY));
        data.set(Calendar.MINUTE, hora.get(Calendar.MINUTE));
        // Only hour and minute come from the configured time. Seconds and milliseconds are zeroed.
        data.set(Calendar.SECOND, 0);
        data.set(Calendar.MILLISECOND, 0);
        return data;
    }
}
