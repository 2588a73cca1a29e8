/*
 * Tracks the reminder alarms for received clips that have a future event, and mirrors each event
 * and its reminders into the device calendar. The in-memory alarm map is built lazily by start,
 * which reloads from DatabaseHandler every clip that needs reminders. The synchronized methods
 * set, cancel and execute make sure only one thread changes the map and the request-code counter
 * at a time. Scheduling computes each reminder time, arms an AlarmManager broadcast to
 * NotificationPublisher, and adds a matching calendar reminder when an event was created. execute
 * handles a fired alarm by notifying and removing that entry, while cancel drops all alarms of a
 * clip and deletes its calendar event.
 */
package evnedor.android.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;

import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;

import evnedor.android.R;
import evnedor.android.activities.MainActivity;
import evnedor.android.data.ClipRecebido;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.android.utils.DateUtils;
import evnedor.android.utils.NotificationUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.core.enums.EventoLembreteTipo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.annotation.Nullable;

import timber.log.Timber;

@SuppressWarnings({"TryFinallyCanBeTryWithResources", "resource"})
class SchedulerManager {

    private static final String TAG = "SchedulerManager";

    // createAlarm writes these extra keys and execute reads them back, so both sides must use the
    // same names.
    private static final String NOTIFICATION_CLIP_ID = "clipId";
    private static final String NOTIFICATION_TAG = "tag";
    private static final String NOTIFICATION_TIPO = "tipo";
    private static final String NOTIFICATION_REQUEST_CODE = "requestCode";

    // Maps a clip id to the alarms created for that clip, in creation order. The map stays null
    // until start runs.
    private LongSparseArray<List<AlarmIntent>> alarms;
    // Each reminder with a non-null time takes the next value as its PendingIntent request code,
    // even if addAlarm then rejects it. For example, a clip with three dated reminders uses codes
    // 0, 1 and 2, and the next clip starts at 3.
    private int alarmCount = 0;

    // The PendingIntent is kept so cancel can cancel it, the request code lets execute find the
    // fired entry, and when is used to detect duplicates.
    static class AlarmIntent {

        final PendingIntent pendingIntent;
        final int requestCode;
        final Date when;

        AlarmIntent(PendingIntent intent, int requestCode, Date when) {
            pendingIntent = intent;
            this.requestCode = requestCode;
            this.when = when;
        }

    }

    private void start(Context context) {
        // The map is created fresh, then every clip the database lists for reminders is scheduled
        // again.
        alarms = new LongSparseArray<>();
        DatabaseHandler dbHandler = DatabaseHandler.getInstance(context);
        List<ClipRecebido> list = dbHandler.listClipsParaLembrete();
        for (ClipRecebido clipRecebido : list) internalSet(context, clipRecebido);
    }

    synchronized void cancel(Context context, long clipId) {
        // A clip can only be looked up once the lazily built map exists.
        if (alarms == null) start(context);
        List<AlarmIntent> list = alarms.get(clipId);
        if (list != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                for (AlarmIntent alarmIntent : list) alarmManager.cancel(alarmIntent.pendingIntent);
            }
            alarms.remove(clipId);
        }

        // The calendar event is deleted even when no alarms were tracked for the clip.
        excluiEvento(context, clipId);
    }

    private void excluiEvento(Context context, long clipId) {
        try {
            DatabaseHandler databaseHandler = DatabaseHandler.getInstance(context);
            long calendarEventoId = databaseHandler.getCalendarEvent(clipId);
            // Only a positive stored id counts as an existing calendar event.
            if (calendarEventoId > 0) {
                int result = context.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarEventoId), null, null);
                Timber.tag(TAG).w("Evento excluído com resultado: %s", result);

                // The local clip-to-event link is removed after the delete, whatever row count the
                // delete returned.
                databaseHandler.deleteCalendarEvent(clipId);
            }
        } catch (Throwable t) {
            // Errors, such as a missing calendar permission, are logged and swallowed.
            Timber.tag(TAG).e(t, "Erro excluindo evento: %s", clipId);
        }
    }

    public synchronized void set(Context context, ClipRecebido clipRecebido) {
        // On the first call the whole map is rebuilt from the database, and the given clip is not
        // scheduled separately.
        if (alarms == null) start(context);
        else internalSet(context, clipRecebido);
    }

    private void internalSet(Context context, ClipRecebido clipRecebido) {
        Date now = new Date();
        // Clips that are not event headers, have no event date, or whose date is not strictly
        // after now get no alarms.
        if (!clipRecebido.isCabecalhoEvento() || clipRecebido.getEventoData() == null || !clipRecebido.getEventoData().after(now)) {
            return;
        }
        Calendar eventoData = DateUtils.toCalendar(clipRecebido.getEventoData());

        List<EventoLembreteTipo> lembretes = EventoLembreteTipo.getList(clipRecebido.getLembretes());
        List<AlarmIntent> intents = new ArrayList<>(lembretes.size());

        // The event is created before the reminders so that its id can be attached to each
        // reminder. A value of 0 means there is no event to attach to.
        long calendarEventId = sincronizaEvento(context, clipRecebido);
        // The weekday and weekend reminder hours are read in the America/Sao_Paulo time zone.
        TimeZone timeZone = TimeZone.getTimeZone("America/Sao_Paulo");

        for (EventoLembreteTipo lembreteTipo : lembretes) {
            Calendar when = lembreteTipo.getDataLembrete(eventoData,
                DateUtils.get(clipRecebido.getLembreteHorSemana(), timeZone),
                DateUtils.get(clipRecebido.getLembreteHorFim(), timeZone)
            );
            // alarmCount++ is evaluated only when a reminder time exists, because it sits inside
            // this guarded call.
            if (when != null) addAlarm(context, intents, calendarEventId, clipRecebido, now, when, lembreteTipo, alarmCount++);
        }
        // An empty list is not stored, so a clip whose reminder times have all passed leaves no
        // entry. A non-empty list replaces any earlier list for the same id.
        if (!intents.isEmpty()) alarms.put(clipRecebido.getId(), intents);
    }

    private long sincronizaEvento(Context context, ClipRecebido clipRecebido) {
        try {
            DatabaseHandler databaseHandler = DatabaseHandler.getInstance(context);

            // If the clip already has a calendar event, the method returns 0, so rescheduling adds
            // no new calendar reminders.
            if (databaseHandler.existsCalendarEvent(clipRecebido.getId())) return 0;
            if (!CompatibilityUtils.hasPermissions(context, new String[] {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR})) {
                return 0;
            }
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return 0;
            }

            evnedor.android.utils.Calendar cal = CompatibilityUtils.getDefaultCalendar(context);
            if (cal == null) {
                Timber.tag(TAG).e("Nenhum Calendário Encontrado");
                return 0;
            }
            Timber.tag(TAG).w("Adicionando evento ao Calendário " + cal.getDisplayName() + " <" + cal.getAccountName() +">");

            String timeZone = cal.getTimeZone();
            // When the calendar has no time zone, the device's default time zone is used.
            if (StringUtils.isBlank(timeZone)) timeZone = TimeZone.getDefault().getID();

            String eventDescription = "Adicionado por " + clipRecebido.getEscolaNome() + "\nEvneDor";
            if (!StringUtils.isBlank(clipRecebido.getMensagem())) {
                // For example, message "M" and school "S" give the description "M\n\nAdicionado
                // por S\nEvneDor".
                eventDescription = clipRecebido.getMensagem() + "\n\n" + eventDescription;
            }

            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART, clipRecebido.getEventoData().getTime());
            // The calendar event always lasts one hour from the event time.
            values.put(CalendarContract.Events.DTEND, DateUtils.addHours(clipRecebido.getEventoData(), 1).getTime());
            values.put(CalendarContract.Events.TITLE, clipRecebido.getGrupoNome());
            values.put(CalendarContract.Events.DESCRIPTION, eventDescription);
            values.put(CalendarContract.Events.CALENDAR_ID, cal.getId());
            values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
            values.put(CalendarContract.Events.HAS_ALARM, false);
            values.put(CalendarContract.Events.EVENT_LOCATION, clipRecebido.getEventoLocAddress());

            Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            if (uri != null) {
                // The last path segment of the returned URI is the new event's row id. Storing it
                // makes later calls return 0 and lets cancel delete the event.
                String s = uri.getLastPathSegment();
                if (s != null) {
                    long calendarEventoId = Long.parseLong(s);
                    databaseHandler.insertCalendarEvent(clipRecebido.getId(), calendarEventoId);
                    return calendarEventoId;
                }
            }
        } catch (Throwable t) {
            Timber.tag(TAG).e(t, "Erro criando evento: %s", clipRecebido);
        }

        return 0;
    }

    private void addAlarm(Context context, List<AlarmIntent> intents, long calendarEventId, ClipRecebido clipRecebido,
                          Date now, Calendar when, EventoLembreteTipo tipo, int requestCode) {
        // Converts the Calendar to a Date and delegates.
        addAlarm(context, intents, calendarEventId, clipRecebido, now, when.getTime(), tipo, requestCode);
    }

    private void addAlarm(Context context, List<AlarmIntent> intents, long calendarEventId, ClipRecebido clipRecebido,
                          Date now, Date when, EventoLembreteTipo tipo, int requestCode) {
        // Reminder times that are past or already present in this clip's list are dropped. For
        // example, two reminder types that resolve to the same instant produce a single alarm.
        if (when.after(now) && !exists(intents, when)) {
            intents.add(createAlarm(context, clipRecebido.getId(), when, tipo, requestCode, clipRecebido.getTag()));
            // A calendar reminder is added only when the event was created in this same
            // internalSet call.
            if (calendarEventId > 0) sincronizaLembrete(context, calendarEventId, clipRecebido, when);
        }
    }

    private void sincronizaLembrete(Context context, long calendarEventId, ClipRecebido clipRecebido, Date when) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Whole minutes between the reminder and the event, with any remainder truncated. For
        // example, event at 15:00 and alarm at 14:00 gives 60.
        int minutes = (int) ((clipRecebido.getEventoData().getTime() - when.getTime()) / 60000L);

        // A reminder less than one minute before the event yields 0 minutes, and no calendar
        // reminder is inserted.
        if (minutes > 0) {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Reminders.EVENT_ID, calendarEventId);
            values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            values.put(CalendarContract.Reminders.MINUTES, minutes);

            context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, values);
        }
    }

    private boolean exists(List<AlarmIntent> intents, Date date) {
        // Date.equals compares millisecond values, so only reminder times that are exactly the
        // same count as duplicates.
        for (AlarmIntent intent : intents) if (intent.when.equals(date)) return true;
        return false;
    }

    private AlarmIntent createAlarm(Context context, long clipId, Date when, EventoLembreteTipo tipo, int requestCode, String tag) {
        Intent intent = new Intent(context, NotificationPublisher.class);
        intent.putExtra(NOTIFICATION_CLIP_ID, clipId);
        intent.putExtra(NOTIFICATION_TIPO, tipo.getValue());
        intent.putExtra(NOTIFICATION_REQUEST_CODE, requestCode);
        intent.putExtra(NOTIFICATION_TAG, tag);
        // FLAG_CANCEL_CURRENT replaces any PendingIntent with the same request code and matching
        // intent. FLAG_IMMUTABLE is required on Android 12 and later.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // RTC_WAKEUP wakes the device at the given wall-clock time. From API 19 onward, set()
            // lets the system deliver the alarm later than asked.
            alarmManager.set(AlarmManager.RTC_WAKEUP, when.getTime(), pendingIntent);
        }
        return new AlarmIntent(pendingIntent, requestCode, when);
    }

    synchronized void execute(Context context, Bundle extras) {
        // Reads the extras written by createAlarm. A missing clip id reads as 0.
        long clipId = extras.getLong(NOTIFICATION_CLIP_ID);
        String tag = extras.getString(NOTIFICATION_TAG);
        EventoLembreteTipo tipo = EventoLembreteTipo.get(extras.getInt(NOTIFICATION_TIPO));
        int requestCode = extras.getInt(NOTIFICATION_REQUEST_CODE);

        DatabaseHandler db = DatabaseHandler.getInstance(context);
        // If the clip no longer exists, no notification is posted, but the alarm entry is still
        // cleaned up below.
        ClipRecebido clipRecebido = db.getClipRecebido(clipId);
        if (clipRecebido != null) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("evento", clipRecebido.getGrupo());

            Notification notification = NotificationUtils.createNotificationGeral(context, MainActivity.generateRequestCode(), intent,
                R.drawable.icon_white, context.getString(R.string.app_name),
                createMensagem(context, tipo, clipRecebido.getGrupoNome(), clipRecebido.getEventoData()),
                new Date()
            );
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Every notification uses the clip's tag with id 0, so a later reminder with the same
            // tag replaces the earlier one.
            if (notificationManager != null) notificationManager.notify(tag, 0, notification);
        }

        // When the process was restarted, the map is rebuilt from the database before cleanup.
        if (alarms == null) start(context);
        List<AlarmIntent> list = alarms.get(clipId);
        if (list == null) return;
        // Only the first entry with the fired request code is removed. The break ends the loop
        // right after the removal, so the iterator is not advanced over a modified list.
        for (AlarmIntent intent : list) {
            if (intent.requestCode == requestCode) {
                list.remove(intent);
                break;
            }
        }
        // An empty list is dropped, so the map holds only clips that still have pending alarms.
        if (list.isEmpty()) alarms.remove(clipId);
    }

    // Picks the string resource for the reminder type and formats it with the event name and date.
    // A null type, or a type not handled in the switch, yields null text.
    private String createMensagem(Context context, @Nullable EventoLembreteTipo tipo, String eventoNome, Date eventoData) {
        int res = 0;
        if (tipo != null) {
            switch (tipo) {
                case NO_DIA: {
                    res = R.string.evento_lembrete_mensagem_no_dia;
                    break;
                }
                case UM_DIA: {
                    res = R.string.evento_lembrete_mensagem_um_dia;
                    break;
                }
                case UMA_SEMANA: {
                    res = R.string.evento_lembrete_mensagem_uma_semana;
                    break;
                }
                case UMA_HORA: {
                    res = R.string.evento_lembrete_mensagem_uma_hora;
                    break;
                }
            }
        }
        if (res != 0) return context.getString(res, eventoNome, eventoData);
        return null;
    }

}
