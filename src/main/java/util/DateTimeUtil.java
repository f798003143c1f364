/*
 * Static date helpers on java.util.Date, Calendar and SimpleDateFormat, all working in the JVM's
 * default time zone; the tests build their expected from/to windows with them.
 */
package util;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;

/* Utilidades de fecha y hora para formar los parámetros from/to de la API */
public class DateTimeUtil {

	/* Fecha y hora actual del servidor */
	public static Date getNow() {
		return new Date();
	}

	/* Fecha y hora actual en UTC, como hora local */
	public static Date getNowUTC() {
		// Takes the UTC wall-clock time and reads it as local time, so the Date is shifted by the
		// zone offset: in a UTC-6 zone at 12:00 UTC it yields the instant of 18:00 UTC.
		return Date.from(LocalDateTime.now(ZoneOffset.UTC).atZone(ZoneId.systemDefault()).toInstant());
	}

	/* Desplaza la fecha el número de horas indicado (admite fracciones) */
	public static Date addHoursToDate(Date date, double hours) {
		// Hours are turned into milliseconds and rounded, so -0.25 moves back 900000 ms, fifteen
		// minutes.
		return new Date(date.getTime() + Math.round(hours * 3600000));
	}

	/* Desplaza la fecha el número de días indicado */
	public static Date addDaysToDate(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar rolls the year over when needed; across a daylight-saving change a day may not
		// be 24 hours.
		calendar.add(Calendar.DAY_OF_YEAR, days);
		return calendar.getTime();
	}

	/* Fecha con formato yyyy-MM-dd */
	public static String dateToDayString(Date date) {
		// A new formatter is made on each call, so no formatter is shared between threads.
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/* Hora con formato HH:mm:ss */
	public static String dateToTimeString(Date date) {
		return new SimpleDateFormat("HH:mm:ss").format(date);
	}
}
