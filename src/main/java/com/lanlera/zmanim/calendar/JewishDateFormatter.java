/*
 * Adapts the library's HebrewDateFormatter to the app's method names, mostly by forwarding each
 * call unchanged. It adds formatHebrewDate, which joins parts chosen by four include flags held on
 * the instance. Those flags are read only by formatHebrewDate, so they must be set before it is
 * called. The numeral setters setUseHebrewNumerals, setHebrewNumerals and setHebrewLetters all set
 * the same library switch.
 */
package com.lanlera.zmanim.calendar;

import com.kosherjava.zmanim.hebrewcalendar.Daf;
import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;
import com.kosherjava.zmanim.hebrewcalendar.JewishDate;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Formats Hebrew dates, festivals and portions. formatHebrewDate writes
 * [day of week] day [month] [year] [Gregorian date], with the month and year in by default.
 */
public class JewishDateFormatter extends HebrewDateFormatter {
    private boolean includeDayOfWeek = false;
    private boolean includeMonth = true;
    private boolean includeYear = true;
    /**
     * With the defaults, only the day, month and year are written.
     */
    private boolean includeGregorian = false;

    public void setUseHebrewNumerals(boolean hebrew) { setHebrewFormat(hebrew); }

    public void setHebrewNumerals(boolean hebrew) { setHebrewFormat(hebrew); }

    public void setHebrewLetters(boolean hebrew) { setHebrewFormat(hebrew); }

    public void setUseGeresh(boolean useGeresh) { setUseGershGershayim(useGeresh); }

    public void setUseLongYears(boolean longYears) { setUseLongHebrewYears(longYears); }

    public void setLongFormat(boolean longFormat) { setLongWeekFormat(longFormat); }

    public void setIncludeDayOfWeek(boolean include) { includeDayOfWeek = include; }

    public void setIncludeMonth(boolean include) { includeMonth = include; }

    public void setIncludeYear(boolean include) { includeYear = include; }

    public void setIncludeGregorian(boolean include) { includeGregorian = include; }

    public String formatHebrewDate(JewishDate date) {
        StringBuilder text = new StringBuilder();
        // Each part after the day gets one leading space, so no part is left with a trailing space
        // whatever flags are off.
        if (includeDayOfWeek) text.append(formatDayOfWeek(date)).append(' ');
        text.append(formatDayNumber(date.getJewishDayOfMonth()));
        if (includeMonth) text.append(' ').append(formatMonth(date));
        // The year goes through the same formatDayNumber as the day.
        if (includeYear) text.append(' ').append(formatDayNumber(date.getJewishYear()));
        if (includeGregorian) text.append(' ').append(formatGregorianDate(date));
        return text.toString();
    }

    public String formatGregorianDate(JewishDate date) {
        // Writes the day first, zero-padded, e.g. 11 March 2027 gives 11/03/2027. The English
        // locale keeps the digits Western.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(date.getGregorianCalendar().getTime());
    }

    public String formatDayNumber(int number) { return formatHebrewNumber(number); }

    public String formatMonthName(JewishDate date) { return formatMonth(date); }

    public String formatOmerCount(JewishCalendar date) { return formatOmer(date); }

    public String formatYomTovName(JewishCalendar date) { return formatYomTov(date); }

    /**
     * Forwards to the same library call as formatYomTovName.
     */
    public String formatEvent(JewishCalendar date) { return formatYomTov(date); }

    public String formatParasha(JewishCalendar date) { return formatParsha(date); }

    /** The festival's name, else Rosh Chodesh, else the weekly portion. */
    public String formatTitle(JewishCalendar date) {
        // An empty string means no match, so each fallback is tried only when the one before gave
        // nothing. On a day with none of the three, the result is empty.
        String title = formatYomTov(date);
        if (title.isEmpty()) title = formatRoshChodesh(date);
        if (title.isEmpty()) title = formatParsha(date);
        return title;
    }

    public String formatDafYomi(Daf daf) { return formatDafYomiBavli(daf); }
}
